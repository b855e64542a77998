/*
 * An ImageView that, while its filter is enabled, darkens its drawable with a gray multiply filter
 * on press and removes the filter on release or cancel.
 */
package com.melderio.yingxia.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 带灰色滤镜的ImageView
 *
 */
public class ColorFilterImageView extends ImageView {
    private boolean colorFilterEnabled = true;

    public ColorFilterImageView(Context context) {
        super(context);
    }

    public ColorFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        // When disabled, the event skips both the filter and super.onTouchEvent and false is
        // returned, so this view does not handle the touch.
        if (colorFilterEnabled){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Drawable drawable = getDrawable();
                    if (drawable != null) {
                        // mutate keeps the filter off other drawables loaded from the same
                        // resource, which would otherwise share this state.
                        drawable.mutate().setColorFilter(Color.GRAY,PorterDuff.Mode.MULTIPLY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Drawable d = getDrawable();
                    if (d != null) {
                        d.mutate().clearColorFilter();
                    }
                    break;
            }
            ret = super.onTouchEvent(event);
        }
        return ret;
    }

    public void setEnableColorFilter(boolean enabled) {
        colorFilterEnabled=enabled;
    }
}
