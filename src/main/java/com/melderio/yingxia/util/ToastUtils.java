/*
 * Shows toasts through CustomToast; every public method resolves its text and duration and then
 * calls showWithDuration, which is the one call to CustomToast.
 */
package com.melderio.yingxia.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	/**
	 * Same values as Toast's constants, so callers can pass either.
	 */
	public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
	public static final int LENGTH_LONG = Toast.LENGTH_LONG;
	
	public static void show2(final Context ctx, final CharSequence msg) {
		showWithDuration(ctx, msg, LENGTH_SHORT);
	}
	
	public static void showResource(final Context ctx, final int resId) {
		// The string resource is resolved through ctx before display, so an unknown id throws
		// there.
		showWithDuration(ctx, ctx.getString(resId), LENGTH_SHORT);
	}
	
	public static void showResourceWithDuration(final Context ctx, final int resId, final int duration) {
		showWithDuration(ctx, ctx.getString(resId), duration);
	}
	
	public static void showWithDuration(final Context ctx, final CharSequence msg, final int duration) {
		// Shows at once; a toast that is still on screen is not cancelled first.
		CustomToast.makeToast(ctx, msg, duration).show();
	}
}
