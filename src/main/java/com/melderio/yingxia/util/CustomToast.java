/*
 * Builds toasts whose view is inflated from a custom layout and placed at the top of the screen
 * across its full width. Both makeToast overloads end in the CharSequence one, which inflates the
 * view, sets its text, and sets gravity, offset and duration on a new CustomToast.
 */
package com.melderio.yingxia.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.yingxia.R;

class CustomToast extends Toast {

	public CustomToast(Context context) {
		super(context);
	}
	
	public static Toast makeToast(Context context, int resid, int duration) {
		return makeToast(context, context.getString(resid), duration);
	}

	public static Toast makeToast(Context context, CharSequence text,
			int duration) {
		LayoutInflater inflate = LayoutInflater.from(context);
		View view = inflate.inflate(R.layout.custom_toast_view, null);
		TextView tv = (TextView) view.findViewById(R.id.custom_toast_view_textview);
		tv.setText(text);
		int bottomOffset = context.getResources()
				.getDimensionPixelSize(R.dimen.navigationbar_layout_height);
		Toast toast = new CustomToast(context);
		toast.setView(view);
		// The vertical offset equals the navigation bar layout height, so with TOP gravity the
		// toast sits just below a bar of that height.
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, bottomOffset);
		toast.setDuration(duration);
		return toast;
	}
}
