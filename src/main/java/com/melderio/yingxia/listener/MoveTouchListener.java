/*
 * Consumes only ACTION_MOVE events; down, up and all other actions return false and pass on.
 */
package com.melderio.yingxia.listener;

import android.view.MotionEvent;
import android.view.View;

/**
 * 消费滑动（ACTION_MOVE）事件，其余事件不处理
 */
public class MoveTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }
}
