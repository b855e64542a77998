/*
 * A TextView that its constructor styles as a red rounded badge with small, white, centred text,
 * and that starts hidden. show and hide only switch visibility between VISIBLE and GONE, so
 * setting the text does not change whether the badge appears.
 */
package com.melderio.yingxia.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.melderio.yingxia.R;

/**
 * 未读数的小红点，setText后show()显示，hide()隐藏
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The sizes below are dp values converted by density: on a 2.0 density screen the 10 dp
        // corner is 20 px, the 20 dp minimum width is 40 px and each side's padding is 10 px.
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(getResources().getColor(R.color.red));
        background.setCornerRadius(10 * density);
        setBackgroundDrawable(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        // The minimum width stops a one-character badge from shrinking below 20 dp, and the
        // horizontal padding gives longer counts room at the rounded ends.
        setMinWidth((int) (20 * density));
        setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        // 默认不显示
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
