/*
 * A friend picker: it reads the signed-in user's id, requests that user's friend list from
 * ChatService, and returns the tapped friend to the caller. The loading layout shows until the
 * response arrives. Success then shows either the list or an empty prompt, and failure shows the
 * error state. The retry button in the error state runs the same request again. Tapping a row puts
 * that UserInfoSimple into the result Intent under EXTRA_CHOOSED_USER with RESULT_OK and closes
 * the screen. Pressing back closes it with no result set.
 */
package com.melderio.yingxia.activity.selector;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.BaseListAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;

public class ChooseFriendActivity extends MyBaseActivity implements View.OnClickListener,NetworkLoadingLayout.OnRetryClickListener{

	/**
	 * Key of the result extra that holds the chosen UserInfoSimple; the caller should read it only
	 * when the result code is RESULT_OK.
	 */
	public static final String EXTRA_CHOOSED_USER = "choosed_user";

	private ImageView backImageView;
	private PagingListView listView;
	private TextView emptyPromptView;
	private NetworkLoadingLayout loadingLayout;
	private FriendAdapter adapter;
	private String uid;

	/**
	 * Reads the friend from the list's own adapter at the tapped position, so the row and the
	 * returned user always match.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			UserInfoSimple user = (UserInfoSimple) ((Adapter) parent.getAdapter()).getItem(position);
			Intent intent = new Intent();
			intent.putExtra(EXTRA_CHOOSED_USER, user);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
			// Views are bound before loadFriends, because its callbacks touch loadingLayout,
			// listView and emptyPromptView; the uid is read first because the request carries it.
			setContentView(R.layout.selector_choose_friend_view);
			initViews();
			initUserId();
			loadingLayout.showLoading();
			loadFriends();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	/**
	 * 初始化界面。
	 */
	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.selector_choose_friend_view_back_imageview);
		backImageView.setOnClickListener(this);

		listView = (PagingListView) findViewById(R.id.selector_choose_friend_view_paginglistview);
		// One response holds the whole friend list, so the paging list is told there is nothing
		// more to load.
		listView.setHasMoreItems(false);
		listView.setOnItemClickListener(itemClickListener);

		emptyPromptView = (TextView) findViewById(R.id.selector_choose_friend_view_empty_prompt_textview);
		emptyPromptView.setVisibility(View.GONE);
		
		loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
		loadingLayout.setOnRetryClickListner(this);
	}

	/**
	 * 初始化用户id。
	 */
	private void initUserId() {
		uid = AuthStorage.getUid(this);
	}

	/**
	 * 加载好友列表。
	 */
	private void loadFriends() {
		// The only parameter is "uid"; ChatService calls back with one of three outcomes, and each
		// of them updates the same views.
		ContentValues params = new ContentValues();
		params.put("uid", uid);
		ChatService.loadFriendList(this, params, new ApiCallback() {
			@Override
			public void onSuccess(Object responseObject) {
				loadingLayout.showContent();
				ArrayList<UserInfoSimple> friends = (ArrayList<UserInfoSimple>) responseObject;
				// With at least one friend, a fresh adapter replaces any earlier one; with zero
				// friends, only the empty prompt is shown.
				if (CollectionUtils.size(friends) > 0) {
					emptyPromptView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					adapter = new FriendAdapter(getSelf(), friends);
					listView.setAdapter(adapter);
				} else {
					emptyPromptView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(String errorMessage) {
				// Both failure paths end in the error state, where the retry button leads back to
				// loadFriends.
				loadingLayout.showError();
				ToastUtils.show2(getSelf(), errorMessage);
			}

			@Override
			public void onError(int errorNo, String strRes) {
				loadingLayout.showError();
				ToastUtils.show2(getSelf(), strRes);
			}
		});
	}

	/** 内部类 listview adapter */
	private class FriendAdapter extends BaseListAdapter<UserInfoSimple> {

		/**
		 * Each row uses the listview_item_friend layout and shows the friend's avatar and name.
		 */
		public FriendAdapter(Context context, ArrayList<UserInfoSimple> dataSet) {
			super(context, R.layout.listview_item_friend, dataSet);
		}

		@Override
		public void bindView(ViewHolder holder, UserInfoSimple item, int position) {
			ImageView iconView = (ImageView) holder.getView(R.id.listview_item_imageview);
			ImageLoaderUtils.displayAvatar(iconView, item.getHead_img());
			holder.setText(R.id.listview_item_title_textview, item.getName());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selector_choose_friend_view_back_imageview:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRetryClick(View view) {
		// Sends the request again with the uid read in onCreate.
		loadFriends();
	}
}
