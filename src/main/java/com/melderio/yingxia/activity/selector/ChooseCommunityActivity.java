/*
 * Lets the user pick one of their communities as a target for shared content. It reads text or an
 * image URI from an ACTION_SEND intent. It then loads the user's communities 20 per page, and a
 * tap opens the article editor with the community's cid and name plus the shared text or image
 * file path. Without a stored uid it clears login state, broadcasts a logout and opens the login
 * screen instead. The first page is shown through the loading layout's loading, content and error
 * states, with retry. Later pages go through the paging list's onFinishLoading, and nextPage is
 * shared between the load callback and the paging listener.
 */
package com.melderio.yingxia.activity.selector;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.account.LoginActivity;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.activity.create.CreateArticleActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.service.LogoutCleaner;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.UriPathUtil;
import com.melderio.yingxia.view.BadgeView;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingBaseAdapter;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择社区页
 * 
 */
public class ChooseCommunityActivity extends MyBaseActivity implements View.OnClickListener,
		NetworkLoadingLayout.OnRetryClickListener {
	/** 用户ID */
	private String uid;
	
	
	/** 关闭当前项 */
	private ImageView closeImageView;
	/** 社区列表 */
	private PagingListView communityListView;
	/** 适配器 */
	private ChooseCommunityAdapter communityAdapter;
	/** 下一页 */
	private int nextPage;
	/** 列表数据 */
	private ArrayList<CommunityInfo> communities=new ArrayList<CommunityInfo>();
	/** 加载页面布局 */
	private NetworkLoadingLayout loadingLayout;
	
	/** 分享的文本 */
	private String shareText;
	/** 当前正在分享的图像uri */
	private Uri sharedImageUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selector_choose_community_view);
		
		initViews();
		// initData must run before the uid check below because it sets uid. initViews must run
		// first too, because the else branch uses loadingLayout.
		initData();
		
		// 如果用户ID为空则清理登录状态并跳转登录
		if (TextUtils.isEmpty(uid)) {
			LogoutCleaner.performLogoutCleanup(getSelf());
			// With no user id, no community request is sent; the screen sends the logout
			// broadcast, opens login and finishes.
			redirectToLogin();
		} else {
			// 显示加载数据
			loadingLayout.showLoading();
			// 加载社区数据
			loadCommunities(1);
		}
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
	 * 初始化
	 */
	private void initViews(){
		closeImageView=(ImageView)findViewById(R.id.selector_choose_community_view_close_imageview);
		closeImageView.setOnClickListener(this);
		
		// 初始化分页控件
		communityListView=(PagingListView)findViewById(R.id.selector_choose_community_view_paginglistview);
		communityListView.setFocusable(false);
		// 初始化数据适配器
		communityAdapter=new ChooseCommunityAdapter(this, communities);
		communityListView.setAdapter(communityAdapter);
		// Paging stays off until the first page's total_page shows that more pages exist.
		communityListView.setHasMoreItems(false);
		communityListView.setPagingableListener(pagingListener);
		communityListView.setOnItemClickListener(communityClickListener);
		
		loadingLayout=(NetworkLoadingLayout)findViewById(R.id.networkloadinglayout);
		// The retry button in the error state calls onRetryClick, which reloads page 1.
		loadingLayout.setOnRetryClickListner(this);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData(){
		// 访问用户ID
		uid = AuthStorage.getUid(this);
		
		// 得到其他页面的数据
		Intent intent=getIntent();
		
		// 判断分享的是文本还是图片
		if (Intent.ACTION_SEND.equals(intent.getAction())
				&& intent.getType() != null) {
			// Only "text/plain" fills shareText and only an "image/" type fills sharedImageUri.
			// Any other type, or a launch without ACTION_SEND, leaves both null.
			if (intent.getType().equals("text/plain")) {
				shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
			} else if (intent.getType().startsWith("image/")) {

				sharedImageUri = (Uri) intent
						.getParcelableExtra(Intent.EXTRA_STREAM);
			}
		}
	}

	private void redirectToLogin() {
		// The logout broadcast goes out before LoginActivity starts. CLEAR_TOP brings back an
		// existing login screen if one is in the stack.
		Intent logoutIntent = new Intent(
				"com.melderio.yingxia.ACTION_LOGOUT_SUCCESS");
		sendBroadcast(logoutIntent);

		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);

		// Finishing removes the picker, so back from login does not return to a screen without a
		// user.
		finish();
	}
	/**
	 * 加载社区列表数据
	 */
	private void loadCommunities(final int page){
		ContentValues params=new ContentValues();
		params.put("uid", uid);
		// Pages hold 20 communities; page numbers start at 1.
		params.put("count", 20);
		params.put("page", page);
		
		
		CommunityService.loadMyList(this, params, new ApiCallback() {
			public void onSuccess(Object response) {
				// nextPage advances only on success. After a failed page the next load-more asks
				// for the same page number again.
				nextPage=page + 1;
				HashMap<String ,Object> resultMap=(HashMap<String, Object>) response;
				ArrayList<CommunityInfo> communities=(ArrayList<CommunityInfo>)resultMap.get("communities");
				int totalPage=(Integer)resultMap.get("total_page");
				// For example, with total_page 3, a reply for page 2 keeps paging on and a reply
				// for page 3 turns it off.
				boolean hasMoreItems=(totalPage>page);
				
				//已经不是首页了
				if(page>1){
					// Later pages are passed to the list's onFinishLoading with the more-items
					// flag; the first page goes through the shared list below.
					communityListView.onFinishLoading(hasMoreItems, communities);
				}else{
					//如果是首页
					// 更新列表数据
					loadingLayout.showContent();
					// 清空列表数据
					ChooseCommunityActivity.this.communities.clear();
					// A null or empty first page leaves the list cleared, so the content state
					// shows no rows.
					if (CollectionUtils.size(communities) > 0) {
						ChooseCommunityActivity.this.communities.addAll(communities);
					}
					communityAdapter.notifyDataSetChanged();
					communityListView.setHasMoreItems(hasMoreItems);
				}
			}

			@Override
			public void onFailure(String errorMessage) {
				if (page > 1) {
					// Passing true with no items keeps paging on, so scrolling can retry the same
					// page.
					communityListView.onFinishLoading(true, null);
				} else {
					loadingLayout.showError();
				}
			}

			@Override
			public void onError(int errorNo, String errorMessage) {
				if (page > 1) {
					//分页对错误的处理
					communityListView.onFinishLoading(true, null);
				} else {
					//首页对错误的处理
					loadingLayout.showError();
				}
				// Only onError shows a toast; onFailure changes the list or error state without a
				// message.
				ToastUtils.show2(getSelf(), errorMessage);
			}
			
		});
		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/** 关闭按钮 */
		case R.id.selector_choose_community_view_close_imageview:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onRetryClick(View view) {
		// 重新加载首页数据
		loadCommunities(1);
	}

	
	/**
	 * 分页监听
	 */
	private PagingListView.Pagingable pagingListener=new PagingListView.Pagingable() {
		
		@Override
		public void onLoadMoreItems() {
			// 加载下一页数据
			loadCommunities(nextPage);
		}
	};
	
	/**
	 * 选择社区
	 */
	private AdapterView.OnItemClickListener communityClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Adapter adapter=parent.getAdapter();
			
			CommunityInfo community=(CommunityInfo)adapter.getItem(position);
			
			// The image path is worked out on every tap, even when only text or nothing was
			// shared.
			String sharedImageFilePath = UriPathUtil.getPath(
					getSelf(), sharedImageUri);
			Intent intent=new Intent(getSelf(), CreateArticleActivity.class);

			intent.putExtra("cid", community.getCid());
			intent.putExtra("cname", community.getName());
			// Text takes precedence: if both were somehow set, only the text is passed. With
			// neither, the editor gets only cid and cname.
			if(!TextUtils.isEmpty(shareText)){
				intent.putExtra("text", shareText);
			}else if(!TextUtils.isEmpty(sharedImageFilePath)){
				intent.putExtra("image_file_path", sharedImageFilePath);
			}
			startActivity(intent);
			// The picker finishes after opening the editor, so back from the editor does not
			// return here.
			finish();
		}
	};
	
	/**
	 * 社区适配器
	 */
	private class ChooseCommunityAdapter extends
			PagingBaseAdapter<CommunityInfo> {
		// 上下文
		private Context context;

		public ChooseCommunityAdapter(Context context,
				ArrayList<CommunityInfo> communities) {
			// The passed list becomes the base adapter's items, the same list the activity clears
			// and refills.
			super(communities);
			this.context = context;
		}
		@Override
		public int getCount() {
			return CollectionUtils.size(items);
		}
		@Override
		public Object getItem(int arg0) {
			return items.get(arg0);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View contentView,
				ViewGroup parentViewGroup) {
			CommunityInfo communityInfo = (CommunityInfo) getItem(position);
			// A null parent is passed to ViewHolder.get here, unlike the search adapter, which
			// passes its parent.
			ViewHolder viewHolder = ViewHolder.get(context, contentView, null,
					R.layout.listview_item_community, position);
			// 社区头像
			ImageView headImageView = (ImageView) viewHolder
					.getView(R.id.listview_item_imageview);
			// 社区标题
			TextView titleTextView = (TextView) viewHolder
					.getView(R.id.listview_item_title_textview);
			// 社区说明
			TextView subtitleTextView = (TextView) viewHolder
					.getView(R.id.listview_item_subtitle_textview);
			
			BadgeView badgeView=(BadgeView) viewHolder.getView(R.id.listview_item_badgeview);
			
			ImageLoaderUtils.displayAvatar(headImageView, communityInfo.getHead_img());
			titleTextView.setText(communityInfo.getName());
			subtitleTextView.setText(communityInfo.getNote());
			
			//处理未读信息
			badgeView.hide();
			
			return viewHolder.getConvertView();
		}

	}
}
