/*
 * Lists the users the signed-in account has blocked and lets each be unblocked after a
 * confirmation. onCreate wires the views, reads the uid and shows the loading state before the
 * first ChatService.loadBlockList request. A failure switches the loading layout to its error
 * state, whose retry button calls the same loader again. The adapter is created only when a load
 * returns at least one user, and removals edit it in place through its row positions, so removal
 * always works on a list filled by a successful load.
 */
package com.melderio.yingxia.activity.others;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.BaseListAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;

public class BlockListActivity extends MyBaseActivity implements View.OnClickListener,
NetworkLoadingLayout.OnRetryClickListener {

	private ImageView backImageView;

	private NetworkLoadingLayout loadingLayout;
	private PagingListView listView;
	private TextView emptyTextView;
	/**
	 * Stays null until a load returns a non-empty list; unblock buttons exist only in rows it
	 * binds.
	 */
	private BlockUserAdapter adapter;

	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.others_blocklist_view);

		initViews();
		initData();
		loadingLayout.showLoading();
		loadBlockList();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.others_blocklist_view_back_imageview);
		backImageView.setOnClickListener(this);

		listView = (PagingListView) findViewById(R.id.others_blocklist_view_paginglistview);
		// The whole block list arrives in one response, so the paging list is told there are no
		// further pages to fetch.
		listView.setHasMoreItems(false);

		emptyTextView = (TextView) findViewById(R.id.others_blocklist_view_empty_prompt_textview);
		emptyTextView.setVisibility(View.GONE);

		loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
		loadingLayout.setOnRetryClickListner(this);
	}

	private void initData() {
		userId = AuthStorage.getUid(this);
	}

	/**
	 * Shows the empty prompt or the list depending on the adapter's current count, notifying the
	 * adapter in both branches so its rows are rebound. Example: removing one of three users
	 * leaves two and keeps the list visible; removing the last leaves zero and swaps in the empty
	 * prompt.
	 */
	private void refreshListVisibility() {
		if (adapter.getCount() > 0) {
			emptyTextView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
		} else {
			emptyTextView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.GONE);
		}
	}
	
	private void loadBlockList() {
		ContentValues values = new ContentValues();
		values.put("uid", userId);
		ChatService.loadBlockList(this, values, new ApiCallback() {

			@Override
			public void onSuccess(Object res) {
				loadingLayout.showContent();
				ArrayList<UserInfoSimple> userList = (ArrayList<UserInfoSimple>) res;
				// A result of size zero shows the empty prompt instead and creates no adapter.
				if (CollectionUtils.size(userList) > 0) {
					emptyTextView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					adapter = new BlockUserAdapter(getSelf(), userList);
					listView.setAdapter(adapter);
				} else {
					emptyTextView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onFailure(String res) {
				loadingLayout.showError();
				ToastUtils.show2(getSelf(), res);
			}
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				loadingLayout.showError();
				ToastUtils.show2(getSelf(), errorMessage);
			}
		});
	}

	/**
	 * The remove button of this dialog is the only path to the unblock request; cancel just closes
	 * the dialog.
	 */
	private void confirmRemove(final UserInfoSimple user,
			final int position) {
		ConfirmDialog.show(this, R.string.prompt, R.string.is_sure_remove_this_user_from_blocklist,
				R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, R.string.remove, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						removeFromBlockList(user, position);
					}
				});
	}
	
	/**
	 * Sends the current uid and the target's uid to the same blockUser endpoint used for blocking.
	 * On success the row is dropped locally rather than reloaded, so the list mirrors the server
	 * without another request.
	 */
	private void removeFromBlockList(final UserInfoSimple user,
			final int position) {
		LoadingDialog.show(this, R.string.in_processing);
		ContentValues values = new ContentValues();
		values.put("uid", userId);
		values.put("to_uid", user.getUid());
		// "undo" = 1 lifts the block instead of adding one
		values.put("undo", 1);
		ChatService.blockUser(this, values, new ApiCallback() {
			
			@Override
			public void onSuccess(Object res) {
				LoadingDialog.dismiss();
				adapter.removeAt(position);
				refreshListVisibility();
			}
			
			@Override
			public void onFailure(String res) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), res);
			}
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMessage);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.others_blocklist_view_back_imageview:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRetryClick(View view) {
		// Retrying repeats the full load with the same uid; on success the result replaces the
		// list.
		loadBlockList();
	}

	private class BlockUserAdapter extends BaseListAdapter<UserInfoSimple> {

		public BlockUserAdapter(Context context,
				ArrayList<UserInfoSimple> dataList) {
			super(context, R.layout.listview_item_blocklist, dataList);
		}

		@Override
		public void bindView(ViewHolder holder,
				UserInfoSimple item, int position) {
			ImageLoaderUtils.displayAvatar((ImageView)holder.getView(R.id.listview_item_imageview), item.getHead_img());
			holder.setText(R.id.listview_item_title_textview, item.getName());
			((Button)holder.getView(R.id.listview_item_button)).setOnClickListener(new ItemClickListener(position));
		}
	}
	
	/**
	 * Holds the row position captured when the row was bound; after a removal the refresh rebinds
	 * visible rows, handing their buttons new positions that match the shrunk list.
	 */
	private class ItemClickListener implements View.OnClickListener {
		
		private int position;
		
		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			UserInfoSimple user = adapter.getItem(position);
			confirmRemove(user, position);
		}
	}
}
