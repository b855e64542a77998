/*
 * Hides the soft keyboard for an activity's window, and shows it for a given view after a short
 * delay.
 */
package com.melderio.yingxia.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

	/**
	 * 隐藏软键盘，没有焦点时用窗口的token
	 */
	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			// Without a focused view the decor view still supplies the window token, so hiding
			// works even when nothing has focus.
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 让view获得焦点并弹出软键盘；在onCreate里调用时窗口还没准备好，所以稍后再弹
	 */
	public static void showKeyboard(final View view) {
		view.requestFocus();
		// The 200 ms delay runs on the view's message queue, so focus is requested first and the
		// keyboard appears afterwards.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 200);
	}
}
