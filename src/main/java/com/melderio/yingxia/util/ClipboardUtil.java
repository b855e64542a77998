/*
 * Wraps small system-service calls: copying plain text to the clipboard, checking whether a
 * package is installed, opening a market page for a package, and testing whether this app's
 * process is in the foreground or the screen is locked. Each method fetches its service or manager
 * from the given Context on every call and keeps no state.
 */
package com.melderio.yingxia.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

/**
 * 剪贴板及应用状态相关的系统操作
 */
public class ClipboardUtil {

	public static void copyText(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip has no label, only the text.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Looking up the name throws NameNotFoundException when the package is absent, so that
			// exception is the false answer.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 打开应用市场中该应用的页面
	 */
	public static void downloadApp(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		// Throws ActivityNotFoundException if no installed app handles market: links; the call is
		// not guarded here.
		context.startActivity(intent);
	}

	public static boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		// The running-process list can be null, and that counts as not in the foreground.
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Matches only a process whose name equals the package name, so only the app's default
			// process counts; a separately named process is not checked.
			if (process.processName.equals(packageName)
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	public static boolean isScreenLocked(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.inKeyguardRestrictedInputMode();
	}
}
