/*
 * Overlay frame holding three centered children: a spinner with text, an error text and an empty
 * text. show() makes exactly one of them visible and makes the frame itself visible, while
 * showContent() hides the whole frame. Clicks anywhere on the frame go to onClick, which acts only
 * while the error child is showing: it switches to loading and notifies the retry listener.
 */
package com.melderio.yingxia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 盖在内容区域上的加载状态：加载中、加载失败（点击重试）、没有数据；showContent()时自己隐藏
 */
public class NetworkLoadingLayout extends FrameLayout implements View.OnClickListener {
    private View loadingView;
    private TextView errorView;
    private TextView emptyView;
    private OnRetryClickListener retryClickListener;

    public NetworkLoadingLayout(Context context) {
        this(context, null);
    }

    public NetworkLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout loadingLayout = new LinearLayout(context);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.addView(new ProgressBar(context));
        TextView loadingText = new TextView(context);
        loadingText.setText("加载中...");
        loadingLayout.addView(loadingText);
        // The layout is kept in loadingView so that show() can compare children by identity.
        loadingView = loadingLayout;

        errorView = new TextView(context);
        errorView.setText("加载失败，点击重试");
        emptyView = new TextView(context);
        emptyView.setText("暂无内容");

        // All three children share the 16dp padding and are centered at their wrap size inside the
        // frame.
        for (View child : new View[]{loadingView, errorView, emptyView}) {
            child.setPadding(padding, padding, padding, padding);
            addView(child, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // The listener is on the whole frame, so a tap anywhere on the overlay counts, not just a
        // tap on the error text. Being clickable, the visible overlay also takes touches instead
        // of passing them to the views below.
        setOnClickListener(this);
        // The initial state shows only the loading child.
        errorView.setVisibility(GONE);
        emptyView.setVisibility(GONE);
    }

    public void setOnRetryClickListner(OnRetryClickListener listener) {
        retryClickListener = listener;
    }

    public void showLoading() {
        show(loadingView);
    }

    public void showError() {
        show(errorView);
    }

    public void showEmpty() {
        show(emptyView);
    }

    public void showContent() {
        setVisibility(GONE);
    }

    /**
     * Only the given child is left visible. Making the frame visible also undoes an earlier
     * showContent().
     */
    private void show(View view) {
        loadingView.setVisibility(view == loadingView ? VISIBLE : GONE);
        errorView.setVisibility(view == errorView ? VISIBLE : GONE);
        emptyView.setVisibility(view == emptyView ? VISIBLE : GONE);
        setVisibility(VISIBLE);
    }

    /**
     * 只在加载失败时点击才重试
     */
    @Override
    public void onClick(View v) {
        if (errorView.getVisibility() == VISIBLE) {
            // showLoading runs before the listener, so the loading view is already up when the
            // retry starts. Further taps do nothing until showError is called again.
            showLoading();
            if (retryClickListener != null) {
                retryClickListener.onRetryClick(this);
            }
        }
    }

    public interface OnRetryClickListener {
        void onRetryClick(View v);
    }
}
