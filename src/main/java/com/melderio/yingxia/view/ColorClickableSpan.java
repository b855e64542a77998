/*
 * Text span that paints its text in one fixed color with no underline, and fills the background
 * with a second color only while it is flagged as pressed.
 */
package com.melderio.yingxia.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * 可点击的文字，平时用normalColor显示，按下时背景变为clickedColor，没有下划线。
 * 按下状态由TagMovementMethod设置
 */
public abstract class ColorClickableSpan extends ClickableSpan {
    private int normalColor;
    private int clickedColor;
    private boolean pressed;

    public ColorClickableSpan(int normalColor, int clickedColor) {
        this.normalColor = normalColor;
        this.clickedColor = clickedColor;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(normalColor);
        // A bgColor of 0 is fully transparent, so no highlight is drawn when the span is not
        // pressed.
        ds.bgColor = pressed ? clickedColor : 0;
        ds.setUnderlineText(false);
    }
}
