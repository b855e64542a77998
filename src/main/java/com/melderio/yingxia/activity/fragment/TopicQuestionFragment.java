/*
 * Shows the questions of one topic as a paged list, fetching 20 per page from TopicService and
 * opening a question's detail screen when a row is tapped. onCreate reads the current uid and the
 * topic id, and onCreateView builds the view once and starts the first load only on its first
 * call. loadPage switches NetworkLoadingLayout between loading, content, empty and error states
 * for page 1, and hands later pages to the PagingListView. The list view asks for those later
 * pages through pagingListener, which uses nextPage. The adapter is built on the fragment's
 * questions list.
 */
package com.melderio.yingxia.activity.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseFragment;
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.service.api.TopicService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingBaseAdapter;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicQuestionFragment extends MyBaseFragment implements
		NetworkLoadingLayout.OnRetryClickListener {

	/**
	 * Kept across onCreateView calls so a recreated view hierarchy reuses the same inflated list
	 * instead of inflating it again.
	 */
	private View fragmentView;
	
	private String userId;
	
	private long topicId;
	
	// 网络加载界面
	private NetworkLoadingLayout loadingLayout;

	// 问题列表
	private PagingListView pagingListView;
	
	private QuestionAdapter adapter;

	/**
	 * Set to page + 1 only after a successful load, so a failed page keeps the same number and is
	 * requested again on the next scroll.
	 */
	private int nextPage;

	private ArrayList<QuestionInfo> questions = new ArrayList<QuestionInfo>();

	/**
	 * Cleared on the first onCreateView, so later calls return the cached view without reloading
	 * page 1.
	 */
	private boolean needsInitialLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(getSelf(), "onCreate");
		loadArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Logger.debug(getSelf(), "onCreateView");
		// A cached view can still be attached to its old container; it must be detached before it
		// is returned, because a view cannot have two parents.
		if (fragmentView != null) {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null)
				parent.removeView(fragmentView);
		} else {
			fragmentView = inflater.inflate(
					R.layout.fragment_topic_question_view, container, false);
			initViews(fragmentView);
		}
		if (needsInitialLoad) {
			needsInitialLoad = false;
			loadingLayout.showLoading();
			loadPage(1);
		}
		return fragmentView;
	}
	
	private void loadArguments() {
		userId = AuthStorage.getUid(getActivity());
		// The fragment must be created with an arguments bundle; without one, getArguments()
		// returns null and this line throws.
		topicId = getArguments().getLong("topic_id");
	}
	
	private void initViews(View fragmentView) {
		pagingListView = (PagingListView) fragmentView
				.findViewById(R.id.fragment_topic_question_view_paginglistview);
		adapter = new QuestionAdapter(getActivity(), questions);
		pagingListView.setAdapter(adapter);
		// Paging stays off until a full first page arrives and onFinishLoading turns it on.
		pagingListView.setHasMoreItems(false);
		pagingListView.setOnItemClickListener(itemClickListener);
		pagingListView.setPagingableListener(pagingListener);
		// 网络显示部分
		loadingLayout = (NetworkLoadingLayout) fragmentView
				.findViewById(R.id.networkloadinglayout);
		loadingLayout.setOnRetryClickListner(this);
	}
	
	/**
	 * 加载一页数据
	 * 
	 * @param page 页码
	 */
	private void loadPage(final int page) {
		ContentValues params = new ContentValues();
		params.put("uid", userId);
		params.put("topic_id", topicId);
		// This 20 must match the 20 in the hasMoreItems check below, or paging stops early or
		// never stops.
		params.put("count", 20);
		params.put("page", page);
		TopicService.getTopicQuestions(getActivity(), params,
				new ApiCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(Object object) {
						nextPage = page + 1;
						HashMap<String, Object> map = (HashMap<String, Object>) object;
						ArrayList<QuestionInfo> items = (ArrayList<QuestionInfo>) map
								.get("questions");
						int itemSize = CollectionUtils.size(items);
						// A full page means more may follow: 20 items gives true, 13 gives false
						// and ends paging. A last page of exactly 20 leads to one more request
						// that returns nothing.
						boolean hasMoreItems = (itemSize >= 20);
						// Later pages always go to the list, even when empty. On page 1 an empty
						// result shows the empty state and leaves the list hidden.
						if (page > 1) {
							pagingListView.onFinishLoading(hasMoreItems, items);
						} else {
							if (itemSize > 0) {
								loadingLayout.showContent();
								pagingListView.onFinishLoading(hasMoreItems, items);
							} else {
								loadingLayout.showEmpty();
							}
						}
					}

					@Override
					public void onFailure(String errorCode) {
						if (page > 1) {
							// Passing true keeps the list pageable, so scrolling to the end again
							// retries the same nextPage.
							pagingListView.onFinishLoading(true, null);
						} else {
							loadingLayout.showError();
						}
					}

					@Override
					public void onError(int code, String msg) {
						// Shows the server's message, then handles the page the same way as
						// onFailure.
						ToastUtils.show2(getActivity(), msg);
						if (page > 1) {
							pagingListView.onFinishLoading(true, null);
						} else {
							loadingLayout.showError();
						}
					}
				});
	}

	@Override
	public void onRetryClick(View view) {
		// Retry restarts from page 1, because errors on later pages never reach showError.
		loadPage(1);
	}

	private PagingListView.Pagingable pagingListener = new PagingListView.Pagingable() {
		@Override
		public void onLoadMoreItems() {
			// 加载更多记录
			loadPage(nextPage);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			QuestionInfo info = (QuestionInfo) ((Adapter) parent.getAdapter())
					.getItem(position);
			ActivityNavigator.openQuestionDetail(getActivity(), info.getId());
		}
	};

	/**
	 * 话题问题列表适配器
	 * 
	 */
	private class QuestionAdapter extends PagingBaseAdapter<QuestionInfo> {

		private Context context;

		public QuestionAdapter(Context context, ArrayList<QuestionInfo> items) {
			super(items);
			this.context = context;
		}

		@Override
		public int getCount() {
			return CollectionUtils.size(items);
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id; rows carry no separate stable id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			QuestionInfo info = (QuestionInfo) getItem(position);
			ViewHolder holder = ViewHolder.get(context, convertView, null,
					R.layout.listview_item_question, position);
			holder.setText(R.id.listview_item_title_textview, info.getTitle());
			holder.setText(R.id.listview_item_subtitle_textview,
					String.format("%d个方案", info.getCount_answer()));
			holder.setText(R.id.listview_item_create_time_textview,
					DateUtils2.formatRelativeSeconds(info.getT_create()));
			return holder.getConvertView();
		}
	}
}
