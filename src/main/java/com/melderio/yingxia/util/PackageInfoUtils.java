/*
 * Reads this app's version code and version name from the PackageManager, returning a fixed
 * fallback and logging the message when the lookup throws.
 */
package com.melderio.yingxia.util;

import android.content.Context;

public class PackageInfoUtils {
	private static final String	TAG	= PackageInfoUtils.class.getSimpleName();

	public static int getVersionCode(final Context context) {
		// Fallback version code returned if the package lookup throws.
		int version = 1;
		try {
			String pkName = context.getPackageName();
			version = context.getPackageManager().getPackageInfo(pkName, 0).versionCode;
		} catch (Exception e) {
			Logger.debug(TAG, e.getMessage());
		}
		return version;
	}

	public static String getVersionName(final Context context) {
		// Fallback is the empty string; a successful lookup returns whatever versionName the
		// package reports.
		String version = "";
		try {
			String pkName = context.getPackageName();
			version = context.getPackageManager().getPackageInfo(pkName, 0).versionName;
		} catch (Exception e) {
			Logger.debug(TAG, e.getMessage());
		}
		return version;
	}
}
