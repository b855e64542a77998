package com.melderio.yingxia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自己不处理触摸的GridViewForScrollView，点击交给外面可点击的条目
 */
public class TouchInterceptGridViewForScrollView extends GridViewForScrollView {

    public TouchInterceptGridViewForScrollView(Context context) {
        super(context);
    }

    public TouchInterceptGridViewForScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
