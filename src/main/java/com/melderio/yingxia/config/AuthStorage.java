/*
 * Persists login state in one shared-preferences file: the uid as a string, the access token with
 * an int expiry, and an upload token with a long expiry. Every accessor reopens the file through
 * the application context, and every write commits synchronously before returning.
 */
package com.melderio.yingxia.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录状态：uid、access_token及其过期时间、七牛上传凭证及其过期时间。
 * 通过application context打开，调用方可传入任意Context（推送服务也读取uid）。
 */
public class AuthStorage {

	private static final String PREFS_NAME = "auth_config";
	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_TOKEN_EXPIRE = "t_expire";
	private static final String KEY_QINIU_TOKEN = "qiniu_token";
	private static final String KEY_QINIU_EXPIRE_TIME = "qiniu_expire_time";

	private static SharedPreferences getPrefs(Context context) {
		// Multi-process mode asks Android to reload the file when another process has written it
		// since this process loaded it.
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME,
				Context.MODE_MULTI_PROCESS);
	}

	/**
	 * 未登录时返回null
	 */
	public static String getUid(Context context) {
		return getPrefs(context).getString(KEY_UID, null);
	}

	/**
	 * 传入null即清除
	 */
	public static void setUid(Context context, String uid) {
		// commit writes to disk on the calling thread and returns only when the write is done, so
		// a read that follows sees the new value.
		getPrefs(context).edit().putString(KEY_UID, uid).commit();
	}

	public static void setUidFromLong(Context context, long uid) {
		// Stores the long as decimal text, so 1024 becomes "1024" and getUid returns it in that
		// form.
		setUid(context, String.valueOf(uid));
	}

	public static String getAccessToken(Context context, String defValue) {
		return getPrefs(context).getString(KEY_ACCESS_TOKEN, defValue);
	}

	public static void setAccessToken(Context context, String accessToken) {
		getPrefs(context).edit().putString(KEY_ACCESS_TOKEN, accessToken).commit();
	}

	/**
	 * 过期时间戳，单位s
	 */
	public static void setTokenExpire(Context context, int tExpire) {
		getPrefs(context).edit().putInt(KEY_TOKEN_EXPIRE, tExpire).commit();
	}

	public static void saveToken(Context context, String accessToken, int tExpire) {
		// Both values go into one editor and one commit, so the token and its expiry are written
		// together rather than in two separate commits.
		getPrefs(context).edit().putString(KEY_ACCESS_TOKEN, accessToken)
				.putInt(KEY_TOKEN_EXPIRE, tExpire).commit();
	}

	/**
	 * 未保存时返回null
	 */
	public static String getQiniuToken(Context context) {
		return getPrefs(context).getString(KEY_QINIU_TOKEN, null);
	}

	public static void setQiniuToken(Context context, String token) {
		getPrefs(context).edit().putString(KEY_QINIU_TOKEN, token).commit();
	}

	/**
	 * 七牛上传凭证的过期时间戳，单位s，0表示没有
	 */
	public static long getQiniuExpireTime(Context context) {
		return getPrefs(context).getLong(KEY_QINIU_EXPIRE_TIME, 0);
	}

	public static void setQiniuExpireTime(Context context, long expireTime) {
		getPrefs(context).edit().putLong(KEY_QINIU_EXPIRE_TIME, expireTime).commit();
	}
}
