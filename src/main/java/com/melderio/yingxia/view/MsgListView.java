/*
 * ListView with a pull-down header at the top. While the first row is visible, downward drags grow
 * a header that starts at zero height, by the drag distance divided by headerMoveRate. Releasing
 * past refreshHeight calls onRefresh and holds the header at refreshHeight until stopRefresh()
 * collapses it; releasing short of that collapses it at once. An optional tappable footer calls
 * onLoadMore. lastY holds the previous raw screen Y and is reset to -1 whenever the drag ends or
 * the pointer count changes.
 */
package com.melderio.yingxia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 聊天列表：在顶部下拉松开后加载更早的消息（RefreshListener.onRefresh），
 * 加载完由调用者stopRefresh()收起头部
 */
public class MsgListView extends ListView {
    private LinearLayout headerView;
    private ProgressBar headerProgressBar;
    private TextView headerTextView;
    private TextView footerView;
    /**
     * headerHeight is the current header height in pixels and is never negative. refreshHeight is
     * the 50dp trigger threshold and also the height held while loading.
     */
    private int headerHeight;
    private int refreshHeight;
    /**
     * A drag moves the header by deltaY / 1.8, so a 90 px drag adds 50 px.
     */
    private float headerMoveRate = 1.8f;
    /**
     * -1 means there is no previous position. The next move then measures from its own position,
     * which gives a delta of 0.
     */
    private float lastY = -1;
    private boolean refreshing;
    private boolean bottomStyle;
    private RefreshListener refreshListener;

    public MsgListView(Context context) {
        this(context, null);
    }

    public MsgListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshHeight = (int) (50 * getResources().getDisplayMetrics().density);

        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.HORIZONTAL);
        headerView.setGravity(Gravity.CENTER);
        headerProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgressBar.setVisibility(View.GONE);
        headerView.addView(headerProgressBar);
        headerTextView = new TextView(context);
        // The text sits refreshHeight / 5, which is 10dp, to the right of the spinner.
        headerTextView.setPadding(refreshHeight / 5, 0, 0, 0);
        headerView.addView(headerTextView);
        // ListView不按0高度量头部，所以高度设在外层容器里的这一层
        LinearLayout headerContainer = new LinearLayout(context);
        // Because of this container, headerView's layout params are LinearLayout.LayoutParams,
        // which setHeaderHeight relies on when it casts them.
        headerContainer.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        // The container is not selectable and sits at position 0, which is what
        // getFirstVisiblePosition is compared against in onTouchEvent.
        addHeaderView(headerContainer, null, false);
    }

    public void setHeaderMoveRate(float rate) {
        headerMoveRate = rate;
    }

    /**
     * 是否在底部显示“加载更多”
     */
    public void setOnBottomStyle(boolean bottomStyle) {
        // A call with the current value returns early, so the footer is never added twice.
        if (this.bottomStyle == bottomStyle) {
            return;
        }
        this.bottomStyle = bottomStyle;
        if (bottomStyle) {
            footerView = new TextView(getContext());
            footerView.setGravity(Gravity.CENTER);
            footerView.setHeight(refreshHeight);
            footerView.setText("加载更多");
            footerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (refreshListener != null) {
                        refreshListener.onLoadMore();
                    }
                }
            });
            addFooterView(footerView);
        } else if (footerView != null) {
            removeFooterView(footerView);
            footerView = null;
        }
    }

    public void setOnRefreshLoadingMoreListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public void stopRefresh() {
        refreshing = false;
        headerProgressBar.setVisibility(View.GONE);
        // Clearing refreshing lets the next pull start. Calling this when no load is running just
        // keeps the header collapsed.
        setHeaderHeight(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // This runs only while nothing is loading and the top row is visible. Once the
                // header is open, upward drags also pass through here to shrink it. Returning true
                // keeps the list from scrolling at the same time.
                if (!refreshing && getFirstVisiblePosition() == 0 && (headerHeight > 0 || deltaY > 0)) {
                    setHeaderHeight((int) (headerHeight + deltaY / headerMoveRate));
                    // The text reflects the height after this move. At density 2 the threshold is
                    // 100 px, so a 120 px header shows the release prompt.
                    headerTextView.setText(headerHeight > refreshHeight ? "松开加载更多" : "下拉加载更多");
                    // setSelection(0) pins the list to its first row while the header changes
                    // height.
                    setSelection(0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // After a second finger goes down or up, the next move restarts from its own
                // position instead of jumping.
                lastY = -1;
                break;
            // default covers ACTION_UP, ACTION_CANCEL and every other action, and each of them
            // ends the drag.
            default:
                lastY = -1;
                if (!refreshing && headerHeight > 0) {
                    // With no listener set, even a pull past the threshold collapses, so the
                    // header never stays in the loading state.
                    if (headerHeight > refreshHeight && refreshListener != null) {
                        refreshing = true;
                        headerProgressBar.setVisibility(View.VISIBLE);
                        headerTextView.setText("正在加载...");
                        setHeaderHeight(refreshHeight);
                        refreshListener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        // Negative heights are clamped to 0, for example when the user drags up past the closed
        // position.
        headerHeight = Math.max(height, 0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
        params.height = headerHeight;
        headerView.setLayoutParams(params);
    }

    public interface RefreshListener {
        void onRefresh();

        void onLoadMore();
    }
}
