package com.melderio.yingxia.view.autoscrollviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.melderio.yingxia.viewadapter.DisplayPicturePagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * 无限循环ViewPager的圆点指示器：页码按图片的真实数量取模
 */
public class InfiniteCirclePageIndicator extends CirclePageIndicator {
    private ViewPager viewPager;
    private int currentPage;
    private Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InfiniteCirclePageIndicator(Context context) {
        super(context);
    }

    public InfiniteCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        viewPager = view;
        super.setViewPager(view, initialPosition);
        currentPage = initialPosition;
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        super.onPageSelected(position);
    }

    private int getRealCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof DisplayPicturePagerAdapter) {
            return ((DisplayPicturePagerAdapter) adapter).getRealCount();
        }
        return adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getRealCount();
        if (count == 0) {
            return;
        }
        float radius = getRadius();
        float threeRadius = radius * 3;
        float left = getPaddingLeft() + radius;
        if (isCentered()) {
            left += (getWidth() - getPaddingLeft() - getPaddingRight()) / 2.0f - count * threeRadius / 2.0f;
        }
        float y = getPaddingTop() + radius;
        pagePaint.setColor(getPageColor());
        fillPaint.setColor(getFillColor());
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(getStrokeColor());
        strokePaint.setStrokeWidth(getStrokeWidth());
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * threeRadius, y, radius, pagePaint);
            if (getStrokeWidth() > 0) {
                canvas.drawCircle(left + i * threeRadius, y, radius - getStrokeWidth() / 2, strokePaint);
            }
        }
        canvas.drawCircle(left + (currentPage % count) * threeRadius, y, radius, fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getRealCount();
        float radius = getRadius();
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(count - 1, 0) * radius + 1);
        int height = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
