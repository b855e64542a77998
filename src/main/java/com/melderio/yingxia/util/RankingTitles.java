/*
 * Maps a ranking tab position to its Chinese title; positions 0 to 3 have titles and any other
 * position gives an empty string.
 */
package com.melderio.yingxia.util;

public class RankingTitles {

	public static String getRankingTitle(int position) {
		String title;
		switch (position) {
		case 0:
			title = "活跃圈子榜";
			break;
		case 1:
			title = "人气圈子榜";
			break;
		case 2:
			title = "新鲜圈子榜";
			break;
		case 3:
			title = "人气圈子帖";
			break;
		default:
			title = "";
			break;
		}
		return title;
	}
}
