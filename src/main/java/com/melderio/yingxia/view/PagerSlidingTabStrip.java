/*
 * Horizontal tab bar tied to a ViewPager. setViewPager registers a page listener and builds one
 * equal-width tab per page from the adapter's titles. When the adapter is the notice-aware kind
 * and reports a positive notice, a tab also gets a count badge or a small dot. The inner listener
 * stores the scroll position that onDraw uses to slide an underline between the current and next
 * tab, recolors titles on selection, and forwards each callback to an optional delegate.
 * setViewPager must come before notifyDataSetChanged, which reads the pager's adapter.
 */
package com.melderio.yingxia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.viewadapter.TabStripWithNoticeFragmentPagerAdapter;

/**
 * 与ViewPager联动的标签栏，标题取自adapter的getPageTitle；
 * adapter是TabStripWithNoticeFragmentPagerAdapter时在标签上显示提示（数字或小红点）
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * Each child of tabsContainer is a FrameLayout whose first child is the title TextView, and
     * updateTabStyles depends on that order.
     */
    private LinearLayout tabsContainer;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private TabClickListener tabClickListener;
    /**
     * Both values come from onPageScrolled: the index of the left page and the fraction, from 0 to
     * 1, scrolled toward the next page.
     */
    private int currentPosition;
    private float currentPositionOffset;
    private int selectedColor;
    private Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int indicatorHeight;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the container to the strip's width so the weighted tabs share
        // it. setWillNotDraw(false) lets onDraw run so it can paint the indicator.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        selectedColor = getResources().getColor(R.color.theme);
        indicatorPaint.setColor(selectedColor);
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // A new listener is added on every call, so calling setViewPager again adds another one.
        pager.addOnPageChangeListener(new PageListener());
        currentPosition = pager.getCurrentItem();
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    public void setOnTabViewClickListener(TabClickListener listener) {
        tabClickListener = listener;
    }

    /**
     * 按adapter重建所有标签（标题、提示）
     */
    public void notifyDataSetChanged() {
        // Every tab is rebuilt from scratch, so calling this again after titles or notices change
        // replaces the old badges.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            FrameLayout tab = new FrameLayout(getContext());
            TextView titleView = new TextView(getContext());
            titleView.setText(adapter.getPageTitle(i));
            titleView.setGravity(Gravity.CENTER);
            tab.addView(titleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            if (adapter instanceof TabStripWithNoticeFragmentPagerAdapter) {
                TabStripWithNoticeFragmentPagerAdapter noticeAdapter = (TabStripWithNoticeFragmentPagerAdapter) adapter;
                long notice = noticeAdapter.getNotice(i);
                // A notice of 0 or less gets no badge.
                if (notice > 0) {
                    BadgeView badgeView = new BadgeView(getContext());
                    FrameLayout.LayoutParams params;
                    // isDisplayNotice picks between a number badge, 18dp tall and as wide as its
                    // text, and an 8dp dot with no text.
                    if (noticeAdapter.isDisplayNotice(i)) {
                        badgeView.setText(String.valueOf(notice));
                        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                (int) (18 * density), Gravity.TOP | Gravity.RIGHT);
                    } else {
                        // 只显示小红点
                        badgeView.setMinWidth(0);
                        badgeView.setPadding(0, 0, 0, 0);
                        params = new FrameLayout.LayoutParams((int) (8 * density), (int) (8 * density),
                                Gravity.TOP | Gravity.RIGHT);
                    }
                    // Both kinds of badge are offset 4dp from the top and 8dp from the right of
                    // the tab.
                    params.topMargin = (int) (4 * density);
                    params.rightMargin = (int) (8 * density);
                    badgeView.show();
                    tab.addView(badgeView, params);
                }
            }

            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page is switched before the click listener runs.
                    pager.setCurrentItem(position);
                    if (tabClickListener != null) {
                        tabClickListener.onTabClick(position);
                    }
                }
            });
            // A width of 0 with weight 1 gives every tab an equal share of the container.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        }
        // Title colors come from the pager's current item, not from currentPosition.
        updateTabStyles(pager.getCurrentItem());
    }

    private void updateTabStyles(int selected) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView titleView = (TextView) ((FrameLayout) tabsContainer.getChildAt(i)).getChildAt(0);
            // Unselected titles use the opaque grey 0xff666666.
            titleView.setTextColor(i == selected ? selectedColor : 0xff666666);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This skips drawing when there are no tabs or currentPosition is past the end, for
        // example after the adapter shrinks while currentPosition still holds an older page.
        if (tabsContainer.getChildCount() == 0 || currentPosition >= tabsContainer.getChildCount()) {
            return;
        }
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float left = currentTab.getLeft();
        float right = currentTab.getRight();
        // Example: an offset of 0.25 between tabs spanning 0–100 and 100–200 draws the bar from 25
        // to 125.
        if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            left = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * left;
            right = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * right;
        }
        // The bar is indicatorHeight, 3dp, tall along the bottom edge.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The position is stored on every scroll frame and the strip is redrawn, so the
            // underline follows the finger.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Titles are recolored only here, so their colors change when a page is selected, not
            // while the user is scrolling.
            updateTabStyles(position);
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }
    }

    public interface TabClickListener {
        void onTabClick(int position);
    }
}
