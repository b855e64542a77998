/*
 * Keeps at most one progress dialog in static fields. showMessage reuses the current dialog when
 * it is showing for the same activity and only swaps its text; otherwise it dismisses the old one
 * and builds a new, non-cancelable one. show() wraps showMessage with a string resource and then
 * applies the cancel flags. dismiss() closes the dialog if it is showing and clears both fields.
 */
package com.melderio.yingxia.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 全局唯一的模态进度对话框，只通过静态方法使用
 */
public class LoadingDialog {
    /**
     * Both fields are set together in showMessage and cleared together in dismiss().
     */
    private static Dialog dialog;
    private static TextView messageView;

    public static void show(Activity activity, int messageRes) {
        show(activity, messageRes, false, false);
    }

    public static void show(Activity activity, int messageRes, boolean cancelable, boolean canceledOnTouchOutside) {
        showMessage(activity, activity.getString(messageRes));
        // The flags are applied after showMessage, so a reused dialog also takes the new cancel
        // settings instead of keeping the earlier ones.
        if (dialog != null) {
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
    }

    /**
     * 显示对话框并显示文字；已经显示时只更新文字
     */
    public static void showMessage(Activity activity, String message) {
        // The owner check stops a dialog that belongs to another activity from being reused; such
        // a dialog is dismissed below instead.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            messageView.setText(message);
            return;
        }
        dismiss();
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(activity));
        messageView = new TextView(activity);
        messageView.setPadding(padding, 0, 0, 0);
        messageView.setText(message);
        layout.addView(messageView);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOwnerActivity(activity);
        dialog.setContentView(layout);
        // New dialogs start non-cancelable. The four-argument show() can relax this right
        // afterwards.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
            messageView = null;
        }
    }
}
