/*
 * Wraps the single SharedPreferences file "settings_config", opened in MODE_MULTI_PROCESS, with
 * typed get, put and remove helpers. The KEY_ constants name entries stored in it.
 */
package com.melderio.yingxia.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefs {

	private static final String PREFS_NAME = "settings_config";
	public static final String KEY_ABOUTME_NOTICE = "message_aboutme_notice";
	public static final String KEY_PRIVATE_NOTICE = "message_private_notice";
	public static final String KEY_HAVE_NEW_ABOUTME = "have_new_aboutme_message";
	public static final String KEY_CURRENT_CHAT_UID = "current_chat_uid";

	/**
	 * Opening through the application context gives every caller the same preferences file
	 * whatever Context it passes in.
	 */
	private static SharedPreferences getPrefs(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME,
				Context.MODE_MULTI_PROCESS);
		return prefs;
	}

	public static String getString2(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	/**
	 * defValue is a Boolean that gets unboxed, so passing null throws NullPointerException.
	 */
	public static boolean getBoolean2(Context context, String key, Boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static int getInt2(Context context, String key, int defValue) {
		return getPrefs(context).getInt(key, defValue);
	}

	public static long getLong2(Context context, String key, long defValue) {
		return getPrefs(context).getLong(key, defValue);
	}

	public static void putString2(Context context, String key, String value) {
		// Each put or remove calls commit(), which writes synchronously on the calling thread. The
		// returned success flag is dropped.
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static void putInt2(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static void putBoolean2(Context context, String key, Boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static void putLong2(Context context, String key, Long value) {
		// value is unboxed to a long, so a null Long throws NullPointerException.
		getPrefs(context).edit().putLong(key, value).commit();
	}

	public static void remove2(Context context, String key) {
		getPrefs(context).edit().remove(key).commit();
	}
}
