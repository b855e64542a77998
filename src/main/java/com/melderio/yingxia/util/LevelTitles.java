/*
 * Maps a numeric level to one of six title strings, and decides whether a level mode is open at a
 * given level.
 */
package com.melderio.yingxia.util;

public class LevelTitles {

	public static final int LEVEL_MODE_FIRST = 0;
	public static final int LEVEL_MODE_SECOND = 1;

	/**
	 * 获取等级名称
	 */
	public static String getLevelTitle(long level) {

		// The tests run upward, so levels below 2 (including 0 and negatives) get the first title,
		// levels 2 to 5 get one title each, and 6 and above get the last.
		if (level < 2) {
			return "江湖小虾";
		} else if (level < 3) {
			return "明日之星";
		} else if (level < 4) {
			return "顶尖高手";
		} else if (level < 5) {
			return "绝世奇才";
		} else if (level < 6) {
			return "威震天下";
		} else
			return "盖世传奇";
	}

	/**
	 * 根据等级模式和等级判断关卡是否解锁了
	 */
	public static boolean isLevelUnlocked(int levelMode,
			long level) {
		boolean ret = true;

		// Mode FIRST opens at level 2 and SECOND at 3; any other mode stays locked.
		switch (levelMode) {
		case LEVEL_MODE_FIRST:
			if (level < 2) {
				ret = false;
			}
			break;
		case LEVEL_MODE_SECOND:
			if (level < 3) {
				ret = false;
			}
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}

}
