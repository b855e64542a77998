package com.melderio.yingxia.view;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 把点击交给ColorClickableSpan并切换它的按下颜色；点在span以外时不消费事件，列表条目仍可点击
 */
public class TagMovementMethod extends LinkMovementMethod {
    private static TagMovementMethod instance;
    private ColorClickableSpan pressedSpan;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new TagMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            pressedSpan = findSpan(widget, buffer, event);
            if (pressedSpan != null) {
                pressedSpan.setPressed(true);
                widget.invalidate();
                return true;
            }
            return false;
        }
        if (pressedSpan == null) {
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (findSpan(widget, buffer, event) != pressedSpan) {
                pressedSpan.setPressed(false);
                pressedSpan = null;
                widget.invalidate();
            }
            return true;
        }
        ColorClickableSpan span = pressedSpan;
        span.setPressed(false);
        pressedSpan = null;
        widget.invalidate();
        if (action == MotionEvent.ACTION_UP) {
            span.onClick(widget);
        }
        return true;
    }

    private ColorClickableSpan findSpan(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ColorClickableSpan[] spans = buffer.getSpans(offset, offset, ColorClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
