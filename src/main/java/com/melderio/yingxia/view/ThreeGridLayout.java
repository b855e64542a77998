package com.melderio.yingxia.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 最多3张图片，排成一行
 */
public class ThreeGridLayout extends NineGridLayout {

    public ThreeGridLayout(Context context) {
        super(context);
    }

    public ThreeGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLimitSize() {
        return 3;
    }
}
