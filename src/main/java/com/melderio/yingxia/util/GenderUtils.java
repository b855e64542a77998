/*
 * Maps numeric gender codes to display text and builds the option list for a gender picker; the
 * picker offers only codes 1 and 2, while any other code displays as the unknown label.
 */
package com.melderio.yingxia.util;

import java.util.ArrayList;
import java.util.HashMap;

public class GenderUtils {
	public static String getGenderText(int gender) {
		String str;
		switch (gender) {
		case 1:
			str = "男";
			break;
		case 2:
			str = "女";
			break;
		// Code 0 and any unlisted value share the unknown label.
		case 0:
		default:
			str = "未知";
			break;
		}
		return str;
	}

	/**
	 * Each option map has a "text" key and an integer "value" key; the unknown code 0 is not
	 * offered.
	 */
	public static ArrayList<HashMap<String, Object>> getGenderOptions() {
		ArrayList<HashMap<String, Object>> options = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("text", "男");
		map.put("value", 1);
		options.add(map);

		map = new HashMap<String, Object>();
		map.put("text", "女");
		map.put("value", 2);
		options.add(map);

		return options;
	}

	/**
	 * Prepends the fixed base path with a slash, so "abc" becomes ".../user/level/abc".
	 */
	public static String getUserLevelUrl(String url) {
		return String.format("%s/%s", "http://app.example/user/level", url);
	}
}
