/*
 * Pager whose touch-intercept step catches an IllegalArgumentException from the base class instead
 * of letting it propagate.
 */
package com.melderio.yingxia.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 浏览可缩放图片的ViewPager，吞掉多点触摸时ViewPager抛出的IllegalArgumentException
 */
public class ImageBrowserPager extends ViewPager {

    public ImageBrowserPager(Context context) {
        super(context);
    }

    public ImageBrowserPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false means the pager does not intercept this event, so the event
            // continues to the child view and the pager does not start paging on it.
            return false;
        }
    }
}
