/*
 * Lists a community's members page by page and lets the community owner remove members. onCreate
 * requests page 1; each successful response records the next page number, recomputes whether the
 * current user owns the community, and passes the users to the PagingListView's onFinishLoading.
 * When the list needs more rows it calls pagingListener, which requests nextPage. The remove
 * button is bound only for the owner on rows other than their own; it leads through a confirmation
 * dialog to a kick request, and success drops the row from the adapter and shows the empty state
 * when no rows remain.
 */
package com.melderio.yingxia.activity.info;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingBaseAdapter;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadCommunityMembersActivity extends MyBaseActivity implements View.OnClickListener, 
		NetworkLoadingLayout.OnRetryClickListener{
	
	/**
	 * Intent extra key for the community id as a long; initData falls back to -1 when the extra is
	 * absent.
	 */
	public static final String EXTRA_CID = "cid";

	private ImageView backImageView;
	private PagingListView listView;
	private NetworkLoadingLayout loadingLayout;
	
	private MemberListAdapter adapter;
	
	private String userId;
	
	private long communityId;
	/**
	 * Recomputed on every successful page load by comparing the response community's uid with the
	 * current user id; getView reads it to decide whether remove buttons appear.
	 */
	private boolean isOwner;
	
	/**
	 * Backing list handed to MemberListAdapter, which works on it as its items.
	 */
	private ArrayList<UserInfoSimple> members = new ArrayList<UserInfoSimple>();
	
	/**
	 * Set to page + 1 only on success, so a failed page is requested again the next time the list
	 * asks for more.
	 */
	private int nextPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_read_community_members_view);
		initViews();
		initData();
		loadingLayout.showLoading();
		loadMembers(1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	
	private void initViews(){
		backImageView = (ImageView) findViewById(R.id.info_read_community_members_view_back_imageview);
		backImageView.setOnClickListener(this);
		listView = (PagingListView) findViewById(R.id.info_read_community_members_view_paginglistview);
		adapter = new MemberListAdapter(this, members);
		listView.setAdapter(adapter);
		// Paging stays off until a response reports has_more.
		listView.setHasMoreItems(false);
		listView.setOnItemClickListener(itemClickListener);
		listView.setPagingableListener(pagingListener);
		loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
		loadingLayout.setOnRetryClickListner(this);
	}
	
	private void initData(){
		userId = AuthStorage.getUid(this);
		communityId = getIntent().getLongExtra(EXTRA_CID, -1);
	}
	
	/**
	 * Requests 20 members per page, counting pages from 1; page 1 and later pages differ in how
	 * results and failures are shown.
	 */
	private void loadMembers(final int page){
		ContentValues values = new ContentValues();
		values.put("uid", userId);
		values.put("cid", communityId);
		values.put("count", 20);
		values.put("page", page);
		CommunityService.loadMembers(this, values, new ApiCallback() {
			
			@Override
			@SuppressWarnings("unchecked")
			public void onSuccess(Object obj) {
				nextPage = page + 1;
				HashMap<String, Object> map = (HashMap<String, Object>) obj;
				ArrayList<UserInfoSimple> users =  (ArrayList<UserInfoSimple>) map.get("members");
				CommunityInfo community = (CommunityInfo) map.get("community");
				boolean hasmore = (Boolean) map.get("has_more");
				// userId is parsed with Long.valueOf and compared with the community's uid after
				// unboxing.
				isOwner = community.getUid() == Long.valueOf(userId);
				// Later pages go straight to the list, while page 1 chooses between content and
				// the empty state; for example, page 1 with zero users shows the empty layout and
				// never calls onFinishLoading.
				if(page > 1){
					listView.onFinishLoading(hasmore, users);
				}else{
					if(CollectionUtils.size(users) > 0){
						loadingLayout.showContent();
						listView.onFinishLoading(hasmore, users);
					}else{
						loadingLayout.showEmpty();
					}
				}
			}
			
			@Override
			public void onFailure(String result) {
				if(page > 1){
					// A failed later page reports that more items remain, with no new items, so
					// the list can ask again and nextPage repeats the same page.
					listView.onFinishLoading(true, null);
				}else{
					loadingLayout.showError();
				}
			}
			
			@Override
			public void onError(int errcode, String message) {
				ToastUtils.show2(getSelf(), message);
				if(page > 1){
					listView.onFinishLoading(true, null);
				}else{
					loadingLayout.showError();
				}
			}
		});
	}
	
	/**
	 * The position was captured when the row's button was bound; on success that row is removed,
	 * and if none remain the list is hidden behind the empty state.
	 */
	private void removeMember(final UserInfoSimple member, final int position){
		LoadingDialog.show(this, R.string.in_processing);
		ContentValues values = new ContentValues();
		values.put("uid", userId);
		values.put("cid", communityId);
		values.put("member_uid", member.getUid());
		CommunityService.kickMember(this, values, new ApiCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				LoadingDialog.dismiss();
				adapter.removeItem(position);
				if(adapter.getCount() == 0){
					listView.setVisibility(View.GONE);
					loadingLayout.showEmpty();
				}
			}
			
			@Override
			public void onFailure(String result) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), result);
			}
			
			@Override
			public void onError(int errcode, String message) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), message);
			}
		});
	}
	
	/**
	 * Cancel only closes the dialog; the kick-out button closes it and then sends the removal
	 * request for the captured member and position.
	 */
	private void confirmRemove(final UserInfoSimple member, final int position){
		ConfirmDialog.show(this, R.string.prompt, R.string.is_sure_remove_this_user_from_your_community, 
				R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, R.string.kick_out, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						removeMember(member, position);
					}
				});
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item comes from the parent's own adapter, and its uid opens that user's profile.
			Adapter adapter = parent.getAdapter();
			UserInfoSimple simple = (UserInfoSimple) adapter.getItem(position);
			ActivityNavigator.openUserInfo(getSelf(), simple.getUid());
		}
	};
	
	private PagingListView.Pagingable pagingListener = new PagingListView.Pagingable() {

		@Override
		public void onLoadMoreItems() {
			// Requests the page recorded by the last successful load.
			loadMembers(nextPage);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_read_community_members_view_back_imageview:{
			finish();
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public void onRetryClick(View view) {
		// Retry always starts again from page 1, matching the first load.
		loadMembers(1);
	}

	/**
	 * items is the list given to the super constructor, which here is the activity's members list.
	 */
	private class MemberListAdapter extends PagingBaseAdapter<UserInfoSimple>{

		private Context context;
		
		public MemberListAdapter(Context context, ArrayList<UserInfoSimple> simples) {
			super(simples);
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
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserInfoSimple simple = (UserInfoSimple) getItem(position);
			// The holder is obtained with a null parent and the member row layout.
			ViewHolder holder = ViewHolder.get(context, convertView, null, R.layout.listview_item_community_members, position);
			ImageView logoImageView = (ImageView) holder.getView(R.id.listview_item_imageview);
			ImageLoaderUtils.displayAvatar(logoImageView, simple.getHead_img());
			holder.setText(R.id.listview_item_title_textview, simple.getName());
			holder.setText(R.id.listview_item_subtitle_textview, simple.getNote());
			Button button = (Button) holder.getView(R.id.listview_item_button);
			// The button appears only when the current user owns the community and the row is
			// someone else; an owner sees no button on their own row, and a non-owner sees none at
			// all.
			if(isOwner && simple.getUid() != Long.valueOf(userId)){
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new RemoveClickListener(position));
			}else{
				button.setVisibility(View.GONE);
			}
			return holder.getConvertView();
		}
	}
	
	/**
	 * Holds the row position from bind time and looks the member up at that position when clicked.
	 */
	private class RemoveClickListener implements View.OnClickListener{

		private int position;
		
		public RemoveClickListener(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			UserInfoSimple simple = (UserInfoSimple) adapter.getItem(position);
			confirmRemove(simple, position);
		}
	}
	
}
