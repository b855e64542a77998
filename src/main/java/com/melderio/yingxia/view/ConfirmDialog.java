/*
 * Builds a title-less dialog in code from top to bottom: an optional title, then either a custom
 * content view or a message, then a right-aligned row of up to two buttons. The static show
 * overloads resolve any string resources through the activity, build the dialog through Builder,
 * show it and return it. Builder only collects values; create() lays out the views in a fixed
 * order. Each button either forwards the click with its BUTTON_NEGATIVE or BUTTON_POSITIVE code
 * or, when its listener is null, dismisses the dialog.
 */
package com.melderio.yingxia.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 两个按钮的确认对话框：第一个是取消（左），第二个是确认（右）。
 * 按钮的listener自己调用dialog.dismiss()；没有listener的按钮直接关闭对话框
 */
public class ConfirmDialog extends Dialog {

    public ConfirmDialog(Context context) {
        super(context);
        // requestWindowFeature has to run before any content is set, and create() sets the content
        // later; without this call the platform title area would show above the custom title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Both ids go through activity.getString, so an id of 0 or an unknown id throws here. With the
     * String overloads, a null title simply leaves the title view out.
     */
    public static ConfirmDialog show(Activity activity, int title, int message,
            int negativeText, DialogInterface.OnClickListener negativeListener,
            int positiveText, DialogInterface.OnClickListener positiveListener) {
        return show(activity, activity.getString(title), activity.getString(message),
                negativeText, negativeListener, positiveText, positiveListener);
    }

    public static ConfirmDialog show(Activity activity, int title, String message,
            int negativeText, DialogInterface.OnClickListener negativeListener,
            int positiveText, DialogInterface.OnClickListener positiveListener) {
        return show(activity, activity.getString(title), message,
                negativeText, negativeListener, positiveText, positiveListener);
    }

    /**
     * The dialog is already showing when it is returned, and callers keep the reference if they
     * need to dismiss it from their own listeners.
     */
    public static ConfirmDialog show(Activity activity, String title, String message,
            int negativeText, DialogInterface.OnClickListener negativeListener,
            int positiveText, DialogInterface.OnClickListener positiveListener) {
        ConfirmDialog dialog = new Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton(negativeText, negativeListener)
                .setPositiveButton(positiveText, positiveListener).create();
        dialog.show();
        return dialog;
    }

    /**
     * Unset fields keep their defaults. A null title, message or content view skips that view, and
     * a button text id of 0 leaves that button out.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private View contentView;
        private int contentGravity;
        private int positiveText;
        private int negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = context.getString(message);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * A content view takes the place of the message in create(). The gravity goes into its
         * layout params inside the vertical root, and the view is stretched to the full width.
         */
        public Builder setContentView(View contentView, int gravity) {
            this.contentView = contentView;
            this.contentGravity = gravity;
            return this;
        }

        /**
         * text is a string resource id. Passing 0 leaves the button out, and a null listener makes
         * the button only dismiss the dialog.
         */
        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public ConfirmDialog create() {
            final ConfirmDialog dialog = new ConfirmDialog(context);
            // This is 16dp in pixels, for example 32 px at density 2.0. Half of it spaces the
            // title from the body, the buttons from the body, and the bottom edge.
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(padding, padding, padding, padding / 2);

            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                titleView.setPadding(0, 0, 0, padding / 2);
                root.addView(titleView);
            }
            // When both a content view and a message are set, the content view is used and the
            // message is ignored.
            if (contentView != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = contentGravity;
                root.addView(contentView, params);
            } else if (message != null) {
                TextView messageView = new TextView(context);
                messageView.setText(message);
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                root.addView(messageView);
            }

            // Negative is added before positive, and with right gravity the row is pushed to the
            // right edge, so the confirm button ends up rightmost.
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.RIGHT);
            buttons.setPadding(0, padding / 2, 0, 0);
            if (negativeText != 0) {
                buttons.addView(createButton(dialog, negativeText, negativeListener,
                        DialogInterface.BUTTON_NEGATIVE));
            }
            if (positiveText != 0) {
                buttons.addView(createButton(dialog, positiveText, positiveListener,
                        DialogInterface.BUTTON_POSITIVE));
            }
            root.addView(buttons);

            dialog.setContentView(root);
            return dialog;
        }

        private Button createButton(final ConfirmDialog dialog, int text,
                final DialogInterface.OnClickListener listener, final int which) {
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The which code lets a single listener tell the two buttons apart. A listener
                    // that does not dismiss leaves the dialog open.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return button;
        }
    }
}
