/*
 * Touch listener that hides the soft keyboard of the given Activity on every touch it receives.
 */
package com.melderio.yingxia.listener;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.melderio.yingxia.util.KeyboardUtil;

public class HideKeyboardTouchListener implements View.OnTouchListener {
    //点击空白地方键盘消失
    private Activity activity;

    public HideKeyboardTouchListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            KeyboardUtil.hideKeyboard(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false leaves the event unconsumed, so the touched view still handles it; any
        // exception from hiding is only printed.
        return false;
    }
}
