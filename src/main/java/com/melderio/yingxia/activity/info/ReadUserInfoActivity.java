/*
 * Shows another user's profile, fetched from the server, and lets the viewer report that user,
 * open the lists of what they follow, or start a private chat. onCreate first wires the views. It
 * then reads the viewer's own id from auth storage and the target id from the intent, shows the
 * loading state and sends the request. The success callback keeps the result in userInfo and binds
 * it to the views, and the retry button sends the same request again. Report and follow-list
 * actions need only userId; the chat button also needs userInfo and the viewer's level from the
 * local user table.
 */
package com.melderio.yingxia.activity.info;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.UserInfoOther;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.listener.GridItemClickListener;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.service.database.UserInfoDao;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.GenderUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.LevelTitles;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.view.ThreeGridLayout;

/**
 * 查看其他用户的个人资料
 */
public class ReadUserInfoActivity extends MyBaseActivity implements
		View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {

	/**
	 * 用户ID
	 */
	public static final String UID_EXTRA = "uid";

	/**
	 * 举报类型：用户
	 */
	private static final int REPORT_TYPE_USER = 4;

	/**
	 * Signed-in viewer's id as a string. It is sent as "uid" with the profile request and parsed
	 * to a long to look up the viewer's level before chat.
	 */
	private String currentUid;
	/**
	 * Id of the profile being viewed, taken from UID_EXTRA and 0 when that extra is absent. It is
	 * sent as "user_id" and passed on to report and follow-list screens.
	 */
	private long userId;

	/**
	 * Null until the first successful load. Both bindUserData and the private-letter button read
	 * it.
	 */
	private UserInfoOther userInfo;

	private ImageView logoView;
	private TextView nameView;
	private TextView levelView;
	private TextView noteView;
	private TextView sexView;
	private TextView companyView;
	private TextView introView;
	private ThreeGridLayout introImagesLayout;
	private TextView followQuestionsView;
	private TextView followTopicsView;
	private TextView followCommunitiesView;

	private NetworkLoadingLayout loadingLayout;

	/**
	 * Order matters: initViews must set loadingLayout before showLoading, and initData must fill
	 * currentUid and userId before loadUserInfo puts them into the request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_read_userinfo_view);

		initViews();
		initData();
		loadingLayout.showLoading();
		loadUserInfo();
	}

	private void initViews() {
		findViewById(R.id.info_read_userinfo_view_back_imageview).setOnClickListener(this);
		findViewById(R.id.info_read_userinfo_view_report_textview).setOnClickListener(this);

		logoView = (ImageView) findViewById(R.id.info_read_userinfo_view_logo_imageview);
		nameView = (TextView) findViewById(R.id.info_read_userinfo_view_name_textview);
		levelView = (TextView) findViewById(R.id.info_read_userinfo_view_level_textview);
		noteView = (TextView) findViewById(R.id.info_read_userinfo_view_note_textview);
		sexView = (TextView) findViewById(R.id.info_read_userinfo_view_sex_textview);
		companyView = (TextView) findViewById(R.id.info_read_userinfo_view_company_textview);
		introView = (TextView) findViewById(R.id.info_read_userinfo_view_intro_textview);
		introImagesLayout = (ThreeGridLayout) findViewById(R.id.info_read_userinfo_view_intro_images_gridlayout);
		// Taps on the intro image cells are handled by the shared grid item listener, not by
		// onClick.
		introImagesLayout.setOnChildrenClickListener(new GridItemClickListener());

		followQuestionsView = (TextView) findViewById(R.id.info_read_userinfo_view_follow_questions_textview);
		followQuestionsView.setOnClickListener(this);
		followTopicsView = (TextView) findViewById(R.id.info_read_userinfo_view_follow_topics_textview);
		followTopicsView.setOnClickListener(this);
		followCommunitiesView = (TextView) findViewById(R.id.info_read_userinfo_view_follow_communities_textview);
		followCommunitiesView.setOnClickListener(this);
		findViewById(R.id.info_read_userinfo_view_privateletter_button).setOnClickListener(this);

		loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
		// A tap on retry in the error state comes back through onRetryClick.
		loadingLayout.setOnRetryClickListner(this);
	}

	private void initData() {
		currentUid = AuthStorage.getUid(this);
		// A missing extra gives 0, which is then sent as user_id unchanged.
		userId = getIntent().getLongExtra(UID_EXTRA, 0);
	}

	/**
	 * Requires userInfo to be non-null; it is only called from the success callback, after the
	 * result has been stored.
	 */
	private void bindUserData() {
		ImageLoaderUtils.displayAvatar(logoView, userInfo.getHead_img());
		nameView.setText(userInfo.getName());
		levelView.setText(LevelTitles.getLevelTitle(userInfo.getLevel()));
		noteView.setText(userInfo.getNote());
		// Gender code is turned into text by GenderUtils and shown after a fixed label.
		sexView.setText("性别：" + GenderUtils.getGenderText(userInfo.getSex()));
		// Company and position share one line, separated by a space; e.g. company "A" and position
		// "B" give "公司：A B".
		companyView.setText("公司：" + userInfo.getCompany() + " " + userInfo.getPosition());
		introView.setText(userInfo.getIntro());
		// The image grid is hidden when the intro image list has size 0 and shown otherwise; the
		// images are set either way.
		introImagesLayout.setVisibility(CollectionUtils.size(userInfo.getIntro_imgs()) > 0 ? View.VISIBLE
				: View.GONE);
		introImagesLayout.setImagesData(userInfo.getIntro_imgs());
		// Each follow count is shown in parentheses after its label; e.g. a question count of 5
		// gives "关注的问题(5)".
		followQuestionsView.setText("关注的问题(" + userInfo.getCount_question() + ")");
		followTopicsView.setText("关注的话题(" + userInfo.getCount_topic() + ")");
		followCommunitiesView.setText("加入的圈子(" + userInfo.getCount_community() + ")");
	}

	private void loadUserInfo() {
		// Request params: the viewer's id as a string under "uid" and the target's id as a long
		// under "user_id".
		ContentValues options = new ContentValues();
		options.put("uid", currentUid);
		options.put("user_id", userId);
		UserApi.getUserInfo(this, options, new ApiCallback() {

			@Override
			public void onSuccess(Object result) {
				// The content area is shown before the data is bound, so views briefly hold their
				// layout defaults.
				loadingLayout.showContent();
				userInfo = (UserInfoOther) result;
				bindUserData();
			}

			@Override
			public void onFailure(String errorMsg) {
				// Plain failure only switches to the error state, whose retry button calls
				// loadUserInfo again; no toast is shown.
				loadingLayout.showError();
			}

			@Override
			public void onError(int code, String errorMsg) {
				// Server errors show the error state and the server's message. Error code 10101
				// additionally closes this screen.
				loadingLayout.showError();
				ToastUtils.show2(getSelf(), errorMsg);
				if (code == 10101) {
					finish();
				}
			}

		});
	}

	// 打开该用户关注的问题/话题/圈子列表
	private void openFollowList(Class<?> activityClass) {
		Intent intent = new Intent(this, activityClass);
		// The follow-list screens get the viewed user's id, as a long, under the key "uid", not
		// the viewer's id.
		intent.putExtra("uid", userId);
		startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.info_read_userinfo_view_back_imageview: // 返回按钮
			finish();
			break;
		case R.id.info_read_userinfo_view_report_textview: // 举报
			// Report uses the fixed user report type (4) with the viewed user's id.
			ActivityNavigator.openReport(getSelf(), REPORT_TYPE_USER, userId);
			break;
		case R.id.info_read_userinfo_view_follow_questions_textview:
			// Each follow-list tap records an analytics event before opening the list screen.
			AnalyticsEvents.onEvent(getSelf(), "userinfo_followquestion_cli");
			openFollowList(ReadFollowQuestionsActivity.class);
			break;
		case R.id.info_read_userinfo_view_follow_topics_textview:
			AnalyticsEvents.onEvent(getSelf(), "userinfo_followtopic_cli");
			openFollowList(ReadFollowTopicsActivity.class);
			break;
		case R.id.info_read_userinfo_view_follow_communities_textview:
			AnalyticsEvents.onEvent(getSelf(), "userinfo_followcommunity_cli");
			openFollowList(ReadFollowCommunitesActivity.class);
			break;
		case R.id.info_read_userinfo_view_privateletter_button: // 打开私信
			AnalyticsEvents.onEvent(getSelf(), "userinfo_privateletter_cli");
			// Viewer's level comes from the local user table, keyed by the viewer's id parsed to a
			// long.
			long myLevel = UserInfoDao.getInstance(getSelf()).findLevel(Long.valueOf(currentUid));
			// Chat opens only when LevelTitles reports level 0's feature unlocked for this level;
			// otherwise a prompt from resources is shown.
			if (LevelTitles.isLevelUnlocked(0, myLevel)) {
				// Chat is opened with the viewed user's simplified info taken from the loaded
				// profile.
				ActivityNavigator.openChat(getSelf(), userInfo.getUserInfoSimple());
			} else {
				ToastUtils.showResource(getSelf(),
						R.string.privateletter_function_unavailable_prompt);
			}
			break;
		}
	}

	@Override
	public void onRetryClick(View view) {
		loadUserInfo();
	}
}
