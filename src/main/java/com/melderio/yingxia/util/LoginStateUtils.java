/*
 * Tracks one-time flags in SettingsPrefs: whether this app version has run before and whether a
 * user has logged in before. Each check reads a flag that defaults to true and then writes false,
 * so only the first call per key returns true and every later call returns false.
 */
package com.melderio.yingxia.util;

import android.content.Context;
import android.text.TextUtils;

public class LoginStateUtils {
	

	/**
	 * app new version and first run
	 */
	public static boolean isFirstRunForVersion(final Context context) {
		int versionCode = VersionUtils.getVersionCode(context);
		String versionName = VersionUtils.getVersionName(context);
		// Concatenates without a separator, so code 12 with name "1.2" gives key "121.2".
		String key = versionCode + versionName;

		// Read before the write; reversing the two calls would make the method always return
		// false.
		boolean isFirstRun = SettingsPrefs.getBoolean2(context, key, true);

		SettingsPrefs.putBoolean2(context, key, false);

		return isFirstRun;
	}

	public static boolean isFirstLoginForUser(final Context context, final String userId) {
		boolean isFirstLogin = false;
		// An empty or null userId returns false without reading or writing any preference.
		if (!TextUtils.isEmpty(userId)) {
			String key = "ever_login_" + userId;
			isFirstLogin = SettingsPrefs.getBoolean2(context, key, true);
			SettingsPrefs.putBoolean2(context, key, false);
		}
		return isFirstLogin;
	}
}
