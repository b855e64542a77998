/*
 * Maps a sort-option index from 0 to 3 to a sort field name and a matching analytics event name.
 * Any other index falls back to the index-0 values.
 */
package com.melderio.yingxia.util;

public class SortParams {

	public static String getSortField(int index) {
		// The initial value makes an out-of-range index sort by "t_create".
		String field = "t_create";
		switch (index) {
		case 0:
			field = "t_create";
			break;
		case 1:
			field = "count_follow";//count_follow            关注数
			break;
		case 2:
			field = "count_answer";//count_answer            回答数
			break;
		case 3:
			field = "t_latest_answer";
			break;
		}
		return field;
	}

	public static String getSortLogEvent(int index) {
		String event = "homepage_sort_tcreate_cli";
		switch (index) {
		case 0:
			event = "homepage_sort_tcreate_cli";
			break;
		case 1:
			event = "homepage_sort_countfollow_cli";
			break;
		case 2:
			event = "homepage_sort_countanswer_cli";
			break;
		case 3:
			event = "homepage_sort_tlatestanswer_cli";
			break;
		}
		return event;
	}

}
