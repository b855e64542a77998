/*
 * Shows one community's details, looked up by the id passed in the launching intent, and lets the
 * current user join or leave it. onCreate binds the views, reads the user id and community id,
 * shows the loading state and requests the info. The success callback stores the community, the
 * membership flag and the member list, then fills the screen through showCommunity. Join and quit
 * update the stored member count, the flag and the button in place instead of reloading, then
 * broadcast the changed community. The member grid shows at most five avatars from the shared
 * list, and tapping the members row opens the full member screen.
 */
package com.melderio.yingxia.activity.info;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.listener.GridItemClickListener;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.ViewUtils;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.view.ThreeGridLayout;
import com.melderio.yingxia.view.TouchInterceptGridViewForScrollView;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadCommunityInfoActivity extends MyBaseActivity implements View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener{
	
	/**
	 * Intent extra key for the community id as a long; initData falls back to -1 when the extra is
	 * absent.
	 */
	public static final String EXTRA_CID = "cid";
	
	private ImageView backImageView;
	private ScrollView scrollView;
	private ImageView logoImageView;
	private TextView nameTextView, noteTextView, introTextView;
	private ThreeGridLayout introImageLayout; //图片介绍布局
	private View membersLayout;
	private TextView membersPromptTextView;
	private TouchInterceptGridViewForScrollView membersGridView;
	private Button joinButton;
	private TextView reportTextView;
	private NetworkLoadingLayout loadingLayout;
	
	private String userId;
	
	/**
	 * Read once in initData and sent as "cid" with every load, join and quit request, and passed
	 * on to the members and report screens.
	 */
	private long communityId;
	/**
	 * Set from the "is_member" value of the load response and flipped by successful join or quit;
	 * onClick reads it to choose between joining directly and asking to quit.
	 */
	private boolean isMember;
	/**
	 * Null until the first successful load; showCommunity does nothing while it is null, and the
	 * join and quit callbacks and the logo click read fields from it.
	 */
	private CommunityInfo community;
	/**
	 * Backing list for MemberLogoAdapter; the load callback appends to it rather than replacing
	 * it.
	 */
	private ArrayList<UserInfoSimple> members = new ArrayList<UserInfoSimple>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_read_communityinfo_view);
		// initViews must run first because it assigns loadingLayout, which is used two lines
		// later, and initData must run before loadCommunity so the request carries both ids.
		initViews();
		initData();
		loadingLayout.showLoading();
		loadCommunity();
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
		backImageView = (ImageView) findViewById(R.id.info_read_communityinfo_view_back_imageview);
		backImageView.setOnClickListener(this);
		scrollView = (ScrollView) findViewById(R.id.info_read_communityinfo_view_scrollview);
		logoImageView = (ImageView) findViewById(R.id.info_read_communityinfo_view_logo_imageview);
		nameTextView = (TextView) findViewById(R.id.info_read_communityinfo_view_name_textview);
		noteTextView = (TextView) findViewById(R.id.info_read_communityinfo_view_note_textview);
		introTextView = (TextView) findViewById(R.id.info_read_communityinfo_view_intro_textview);
		introImageLayout = (ThreeGridLayout) findViewById(R.id.info_read_communityinfo_view_intro_image_gridlayout);
		// Stays hidden until a loaded community turns out to have at least one intro image.
		introImageLayout.setVisibility(View.GONE);
		membersLayout = findViewById(R.id.info_read_communityinfo_view_members_layout_ll);
		membersLayout.setOnClickListener(this);
		membersPromptTextView = (TextView) findViewById(R.id.info_read_communityinfo_view_members_prompt_textview);
		membersGridView = (TouchInterceptGridViewForScrollView) findViewById(R.id.info_read_communityinfo_view_members_gridview);
		joinButton = (Button) findViewById(R.id.info_read_community_info_view_join_button);
		joinButton.setOnClickListener(this);
		reportTextView = (TextView) findViewById(R.id.info_read_communityinfo_view_report_textview);
		reportTextView.setOnClickListener(this);
		loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
		loadingLayout.setOnRetryClickListner(this);
	}
	
	private void initData(){
		userId = AuthStorage.getUid(this);
		communityId = getIntent().getLongExtra(EXTRA_CID, -1);
	}
	
	/**
	 * Copies the loaded community into the views; the logo click listener is attached only here,
	 * so the logo cannot be tapped before data exists.
	 */
	private void showCommunity(){
		if(community != null){
			ImageLoaderUtils.displayAvatar(logoImageView, community.getHead_img());
			logoImageView.setOnClickListener(this);
			nameTextView.setText(community.getName());
			noteTextView.setText(community.getNote());
			introTextView.setText(community.getIntro());
			if(CollectionUtils.size(community.getIntroimgs()) > 0){
				introImageLayout.setVisibility(View.VISIBLE);
				introImageLayout.setImagesData(community.getIntroimgs());
				introImageLayout.setOnChildrenClickListener(new GridItemClickListener());
			}else{
				introImageLayout.setVisibility(View.GONE);
			}
			// The label uses the server's count_member, not the size of members, so it can show a
			// larger number than the five-avatar grid.
			membersPromptTextView.setText(String.format("圈子成员(%d)", community.getCount_member()));
			// A fresh adapter binds the grid to the members list as it stands after the load.
			membersGridView.setAdapter(new MemberLogoAdapter(this));
			updateJoinButton(isMember);
		}
	}
	
	/**
	 * The parameter shadows the field: true shows the quit text on the danger background, false
	 * shows the join text on the success background.
	 */
	private void updateJoinButton(boolean isMember){
		joinButton.setText(isMember?R.string.quit_community : R.string.join_community);
		joinButton.setBackgroundResource(isMember? R.drawable.button_danger_bg_selector : R.drawable.button_success_bg_selector);
	}
	
	/**
	 * Called from onCreate and from the retry button; the request carries the user id so the
	 * response can say whether this user is a member.
	 */
	private void loadCommunity(){
		ContentValues values = new ContentValues();
		values.put("uid", userId);
		values.put("cid", communityId);
		CommunityService.loadInfo(this, values, new ApiCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				// The content is revealed before the views are filled, so the fields show their
				// bound values in the same pass.
				loadingLayout.showContent();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) obj;
				community = (CommunityInfo) map.get("community");
				// The response map is expected to hold a Boolean under "is_member"; unboxing it
				// requires a non-null value.
				isMember = (Boolean) map.get("is_member");
				@SuppressWarnings("unchecked")
				ArrayList<UserInfoSimple> users = (ArrayList<UserInfoSimple>) map.get("members");
				// Only a non-empty list is appended, and showCommunity builds the grid adapter
				// right after, so the grid sees the new members.
				if(CollectionUtils.size(users) > 0){
					members.addAll(users);
				}
				showCommunity();
				// Scrolls back to the header once the content has been laid out.
				ViewUtils.scrollToTop(scrollView);
			}
			
			@Override
			public void onFailure(String result) {
				loadingLayout.showError();
			}
			
			@Override
			public void onError(int errcode, String message) {
				loadingLayout.showError();
				ToastUtils.show2(getSelf(), message);
				// Error code 10202 also closes the screen after the toast; any other code leaves
				// the error layout up so the user can retry.
				if(errcode == 10202){
					finish();
				}
			}
		});
	}
	
	/**
	 * Only quitting asks for confirmation; cancel just closes the dialog, while the quit button
	 * closes it and then sends the quit request.
	 */
	private void confirmQuit(){
		ConfirmDialog.show(this, R.string.prompt, R.string.is_sure_quit_this_community, 
				R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, R.string.quit, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						quitCommunity();
					}
				});
	}
	
	/**
	 * A modal loading dialog covers the request; success adjusts the count locally instead of
	 * reloading, for example 12 becomes 13, and then refreshes the label and button.
	 */
	private void joinCommunity(){
		LoadingDialog.show(this, R.string.in_processing);
		ContentValues values = new ContentValues();
		values.put("uid", userId);
		values.put("cid", communityId);
		CommunityService.joinCommunity(this, values, new ApiCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				LoadingDialog.dismiss();
				isMember = true;
				community.setCount_member(community.getCount_member() + 1);
				membersPromptTextView.setText(String.format("圈子成员(%d)", community.getCount_member()));
				updateJoinButton(isMember);
				// The updated community object is broadcast so listeners can react to the join
				// without reloading.
				AppBroadcasts.sendJoinCommunity(getSelf(), community);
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
	 * Mirrors joinCommunity: on success the flag becomes false, the count drops by one, for
	 * example 13 becomes 12, and the quit broadcast carries the updated community.
	 */
	private void quitCommunity(){
		LoadingDialog.show(this, R.string.in_processing);
		ContentValues values = new ContentValues();
		values.put("uid", userId);
		values.put("cid", communityId);
		CommunityService.quitCommunity(this, values, new ApiCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				LoadingDialog.dismiss();
				isMember = false;
				community.setCount_member(community.getCount_member() - 1);
				membersPromptTextView.setText(String.format("圈子成员(%d)", community.getCount_member()));
				updateJoinButton(isMember);
				AppBroadcasts.sendQuitCommunity(getSelf(), community);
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
	 * The id is sent under the member screen's own extra key, which that screen reads back with a
	 * default of -1.
	 */
	private void openMembers(){
		Intent intent = new Intent(this, ReadCommunityMembersActivity.class);
		intent.putExtra(ReadCommunityMembersActivity.EXTRA_CID, communityId);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches by view id, since every clickable view in the layout shares this one
		// listener.
		switch (v.getId()) {
		case R.id.info_read_communityinfo_view_back_imageview:{
			finish();
			break;
		}
		case R.id.info_read_communityinfo_view_logo_imageview:{
			ArrayList<String> images = new ArrayList<String>();
			// The single head image is wrapped in a one-item list and the viewer opens at index 0.
			images.add(community.getHead_img());
			ImagePicker.showImages(getSelf(), images, 0);
			break;
		}
		case R.id.info_read_communityinfo_view_members_layout_ll:{
			AnalyticsEvents.onEvent(getSelf(), "communityinfo_members_cli");
			openMembers();
			break;
		}
		case R.id.info_read_community_info_view_join_button:{
			// Members go through the confirmation dialog first; non-members join immediately.
			if(isMember){
				AnalyticsEvents.onEvent(getSelf(), "communityinfo_quit_cli");
				confirmQuit();
			}else{
				AnalyticsEvents.onEvent(getSelf(), "communityinfo_join_cli");
				joinCommunity();
			}
			break;
		}
		case R.id.info_read_communityinfo_view_report_textview:{
			AnalyticsEvents.onEvent(getSelf(), "communityinfo_report_cli");
			// Sends the fixed value 1 together with the community id to the report screen.
			ActivityNavigator.openReport(getSelf(), 1, communityId);
			break;
		}
		default:
			break;
		}
	}


	/**
	 * Reruns the same load request that onCreate started.
	 */
	@Override
	public void onRetryClick(View view) {
		loadCommunity();
	}
	
	/**
	 * Reads the outer members list directly, so it reflects whatever the load callback appended
	 * before the adapter was set.
	 */
	private class MemberLogoAdapter extends BaseAdapter{

		private Context context;
		
		public MemberLogoAdapter(Context context){
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// Caps the grid at five cells: eight members give five avatars, three members give
			// three.
			return Math.min(members.size(), 5);
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final UserInfoSimple simple = (UserInfoSimple) getItem(position);
			// The holder is obtained for the recycled view with the grid avatar layout, and only
			// the avatar image is bound per cell.
			ViewHolder holder = ViewHolder.get(context, convertView, 
					parent, R.layout.gridview_item_user_logo, position);
			ImageView logoImageView = (ImageView) holder.getView(R.id.gridview_item_logo_imageview);
			ImageLoaderUtils.displayAvatar(logoImageView, simple.getHead_img());
			return holder.getConvertView();
		}
	}

}
