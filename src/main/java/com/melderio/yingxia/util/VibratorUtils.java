/*
 * Starts device vibration through the system Vibrator service, either for one duration or as a
 * timing pattern.
 */
package com.melderio.yingxia.util;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtils {
	public static void vibrate2(Context ctx, long last) {
		Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		// The duration is in milliseconds.
		v.vibrate(last);
	}

	/**
	 * Repeating restarts from index 1, so the first entry of the pattern is played only once.
	 */
	public static void vibratePattern(Context ctx, long[] pattern, boolean isRepeat) {
		Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		
		// -1不循环，1从pattern下标1处开始循环
		v.vibrate(pattern, isRepeat ? 1 : -1);
	}
}
