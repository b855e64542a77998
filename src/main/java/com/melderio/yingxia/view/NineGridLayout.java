/*
 * Image grid of up to nine equally sized square cells. The row and column counts follow the image
 * count, every child is measured at exactly itemSize, and each child is placed using the position
 * it gets from getGridPosition, with margin between cells.
 */
package com.melderio.yingxia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.melderio.yingxia.util.ImageLoaderUtils;

/**
 * 最多9张图片的网格：1张1x1，4张2x2，其他每行3张
 */
public class NineGridLayout extends AbsGridLayout {

    public NineGridLayout(Context context) {
        super(context);
    }

    public NineGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLimitSize() {
        return 9;
    }

    @Override
    protected void onImageCountChanged(int count) {
        // Examples: 1 image gives 1x1, 2 give one row of 2, 4 give 2x2, 5 give 3 columns over 2
        // rows, 9 give 3x3, and 0 gives 0x0.
        if (count == 4) {
            rowCount = 2;
            columnCount = 2;
        } else {
            columnCount = Math.min(count, 3);
            rowCount = (count + 2) / 3;
        }
    }

    @Override
    protected void onImagesChanged() {
        for (int i = 0; i < dataList.size(); i++) {
            // Child i shows dataList entry i, so the grid must have at least as many children as
            // dataList has entries.
            ImageLoaderUtils.displayImage((ImageView) getChildAt(i), dataList.get(i));
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemSpec = MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(itemSpec, itemSpec);
        }
        // Example: 3 columns of 100 px with a 10 px margin give a width of 320 px. The incoming
        // specs are not used at all.
        int width = columnCount > 0 ? columnCount * itemSize + (columnCount - 1) * margin : 0;
        int height = rowCount > 0 ? rowCount * itemSize + (rowCount - 1) * margin : 0;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int[] position = getGridPosition(i);
            // position[0] is used as the row and position[1] as the column. Cell (1,2) with 100 px
            // items and a 10 px margin starts at left 220 and top 110.
            int left = position[1] * (itemSize + margin);
            int top = position[0] * (itemSize + margin);
            View child = getChildAt(i);
            child.layout(left, top, left + itemSize, top + itemSize);
        }
    }
}
