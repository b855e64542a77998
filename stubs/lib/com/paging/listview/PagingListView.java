// Stand-in for the PagingListView library (nicolasjafelle/PagingListView): a ListView that shows a
// loading footer while more items exist and asks its Pagingable for them when the last row shows.
package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class PagingListView extends ListView {

	public interface Pagingable {
		void onLoadMoreItems();
	}

	private boolean isLoading;
	private boolean hasMoreItems;
	private Pagingable pagingableListener;
	private View loadingView;

	public PagingListView(Context context) {
		super(context);
		init();
	}

	public PagingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PagingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setPagingableListener(Pagingable pagingableListener) {
		this.pagingableListener = pagingableListener;
	}

	// 有更多数据时显示"加载中…"底部行，否则移除
	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
		if (!hasMoreItems) {
			removeFooterView(loadingView);
		} else if (getFooterViewsCount() == 0) {
			addFooterView(loadingView, null, false);
		}
	}

	public void onFinishLoading(boolean hasMoreItems, List<? extends Object> newItems) {
		setHasMoreItems(hasMoreItems);
		isLoading = false;
		// 空页也通知适配器，先清空再加载第一页时列表随之刷新
		if (newItems != null) {
			ListAdapter adapter = getAdapter();
			if (adapter instanceof HeaderViewListAdapter) {
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			if (adapter instanceof PagingBaseAdapter) {
				((PagingBaseAdapter) adapter).addMoreItems(newItems);
			}
		}
	}

	private void init() {
		isLoading = false;
		loadingView = createLoadingView(getContext());
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 最后一行可见时加载下一页
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount
						&& !isLoading && hasMoreItems && pagingableListener != null) {
					isLoading = true;
					pagingableListener.onLoadMoreItems();
				}
			}
		});
	}

	private static View createLoadingView(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (12 * density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		layout.addView(progressBar);
		TextView textView = new TextView(context);
		textView.setText("加载中…");
		textView.setPadding(padding / 2, 0, 0, 0);
		layout.addView(textView);
		return layout;
	}
}
