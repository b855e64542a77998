/*
 * Shows one answer, fetched from the server by the id in the launching intent, with its question
 * title, author, text, images, attachments, comment count and praise state. onCreate finds the
 * views, reads the current uid and the answer id, registers a receiver for answer update and
 * delete broadcasts, then loads the answer. The load callback stores answerInfo, which the menu
 * setup, data binding and click handlers all read. Favorite, delete, report and praise actions
 * call the API and broadcast the result through AppBroadcasts. Update-answer intents rebind the
 * screen, and a delete-answer intent for the same id closes it.
 */
package com.melderio.yingxia.activity.info;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.BeanHelper;
import com.melderio.yingxia.bean.FileInfo;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.listener.GridItemClickListener;
import com.melderio.yingxia.receiver.YXBroadcastReceiver;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.service.database.UserInfoDao;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.DownloadUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.util.LevelTitles;
import com.melderio.yingxia.util.ScreenUtil;
import com.melderio.yingxia.util.StorageUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ListViewForScrollView;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.view.ThreeGridLayout;
import com.melderio.yingxia.viewadapter.AlbumAdapter;
import com.melderio.yingxia.viewadapter.BaseListAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 查看回答的详细内容
 */
public class ReadAnswerInfoActivity extends MyBaseActivity implements
		View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {

	/**
	 * 回答ID
	 */
	public static final String ANSWER_ID_EXTRA = "answer_id";

	/**
	 * Menu positions double as indexes into the label array in setupMenu and as the cases in
	 * menuItemClickListener, so the two constants must stay in step with both.
	 */
	private static final int MENU_ITEM_FAVORITE = 0;
	private static final int MENU_ITEM_DELETE = 1;

	/**
	 * The current user's id as a string; each ownership check converts it with Long.valueOf before
	 * comparing it with a uid from the answer.
	 */
	private String currentUid;
	/**
	 * Id of the answer to show, read from ANSWER_ID_EXTRA; it is 0 when the intent lacks the
	 * extra.
	 */
	private long answerId;

	/**
	 * Null until loadAnswer succeeds; setupMenu and bindAnswerData do nothing useful while it is
	 * null.
	 */
	private AnswerInfo answerInfo;

	/**
	 * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private YXBroadcastReceiver receiver;

	private ImageView backImageView;
	private ImageView moreImageView;

	private View questionTitleLayout;
	private TextView questionTitleView;

	private View userInfoLayout;
	private ImageView userLogoView;
	private TextView userNameView;
	private TextView userNoteView;
	private Button privateLetterButton;

	private TextView oldVersionPromptView;
	private TextView contentView;
	private ThreeGridLayout imagesLayout;

	private View fileLayout;
	private TextView fileCountView;
	private ListViewForScrollView fileListView;

	private PopupWindow popupMenu;
	private ViewGroup popupView;
	private ListView popupListView;

	private View commentLayout;
	private TextView commentCountView;

	private View praiseLayout;
	private ImageView praiseImageView;
	private TextView praiseCountView;

	private NetworkLoadingLayout loadingLayout;

	/**
	 * Popup width in pixels, read in setupMenu and reused in onClick to place the popup against
	 * the right edge.
	 */
	private int shareMenuWidth;
	private View navigationLayout;

	/**
	 * Ownership and favorite state are read at click time, so the action matches the answer as it
	 * is now, even if the labels were built earlier.
	 */
	private AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			popupMenu.dismiss();

			boolean isMyAnswer = answerInfo.getUid() == Long
					.valueOf(currentUid);
			boolean myFavorite = answerInfo.getMy_favorite();

			switch (position) {
			case MENU_ITEM_FAVORITE:
				// Passes the current state; setFavorite sends the opposite, so a favorited answer
				// gets unfavorited.
				setFavorite(myFavorite);
				break;
			case MENU_ITEM_DELETE:
				if (isMyAnswer) {
					AnalyticsEvents.onEvent(getSelf(), "answerinfo_del_cli");
					deleteAnswer();
				} else {
					// 打开举报页面
					AnalyticsEvents
							.onEvent(getSelf(), "answerinfo_report_cli");
					// The same item position means delete for the author and report for anyone
					// else, matching the labels chosen in setupMenu.
					ActivityNavigator.openReport(getSelf(), 6, answerId);
				}
				break;
			}
		}
	};

	/**
	 * Set on the attachment list only when the viewer asked the question or wrote the answer; it
	 * fetches the FileInfo for the tapped row from the list's adapter.
	 */
	private AdapterView.OnItemClickListener fileItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			FileInfo fileInfo = (FileInfo) parent.getAdapter().getItem(position);
			openAttachment(fileInfo);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_read_answerinfo_view);

		// Views must exist before the receiver or the load callbacks touch them, and initData must
		// run before loadAnswer because the request sends currentUid and answerId.
		initViews();
		initData();
		registerAnswerReceiver();
		// The loading state stays until a callback in loadAnswer switches it to content or error.
		loadingLayout.showLoading();
		loadAnswer();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImagePicker.unregisterReceiver(this, receiver);
	}

	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.info_read_answerinfo_view_back_imageview);
		backImageView.setOnClickListener(this);
		moreImageView = (ImageView) findViewById(R.id.info_read_answerinfo_view_more_imageview);
		moreImageView.setOnClickListener(this);
		navigationLayout = findViewById(R.id.info_read_answerinfo_view_navigation_layout_rl);
		// Inflated once with no parent; every setupMenu call fills its list again and wraps it in
		// a new PopupWindow.
		popupView = (ViewGroup) View.inflate(this,
				R.layout.popup_window_view, null);
		popupListView = (ListView) popupView
				.findViewById(R.id.popup_window_view_listview);

		questionTitleLayout = findViewById(R.id.info_read_answerinfo_view_questiontitle_layout_ll);
		questionTitleLayout.setOnClickListener(this);
		questionTitleView = (TextView) findViewById(R.id.info_read_answerinfo_view_question_title_textview);

		userInfoLayout = findViewById(R.id.content_view_userinfosimple_layout_ll);
		userInfoLayout.setOnClickListener(this);
		userLogoView = (ImageView) findViewById(R.id.content_view_userinfosimple_logo_imageview);
		userNameView = (TextView) findViewById(R.id.content_view_userinfosimple_name_textview);
		userNoteView = (TextView) findViewById(R.id.content_view_userinfosimple_note_textview);
		privateLetterButton = (Button) findViewById(R.id.content_view_userinfosimple_button);
		privateLetterButton.setOnClickListener(this);
		// Stays hidden until bindAnswerData knows whether the answer belongs to someone else.
		privateLetterButton.setVisibility(View.GONE); // 默认不显示私信按钮

		oldVersionPromptView = (TextView) findViewById(R.id.info_read_answerinfo_view_oldversion_prompt_textview);
		oldVersionPromptView.setVisibility(View.GONE);
		contentView = (TextView) findViewById(R.id.info_read_answerinfo_view_content_textview);
		imagesLayout = (ThreeGridLayout) findViewById(R.id.info_read_answerinfo_view_images_gridlayout);

		fileLayout = findViewById(R.id.info_read_answerinfo_view_file_layout_ll);
		fileLayout.setVisibility(View.GONE); // 附件默认缺省
		fileCountView = (TextView) findViewById(R.id.info_read_answerinfo_view_count_file_textview);
		fileListView = (ListViewForScrollView) findViewById(R.id.info_read_answerinfo_view_file_listview);

		commentLayout = findViewById(R.id.content_view_answerinfo_tabmenu_comment_layout_ll);
		commentLayout.setOnClickListener(this);
		commentCountView = (TextView) findViewById(R.id.content_view_answerinfo_tabmenu_count_comment_textview);

		praiseLayout = findViewById(R.id.content_view_answerinfo_tabmenu_praise_layout_ll);
		praiseLayout.setOnClickListener(this);
		praiseImageView = (ImageView) findViewById(R.id.content_view_answerinfo_tabmenu_praise_imageview);
		praiseCountView = (TextView) findViewById(R.id.content_view_answerinfo_tabmenu_count_praise_textview);

		loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
		loadingLayout.setOnRetryClickListner(this);
	}

	private void initData() {
		currentUid = AuthStorage.getUid(this);
		answerId = getIntent().getLongExtra(ANSWER_ID_EXTRA, 0);
	}

	/**
	 * Called after the first load and again after each update broadcast, because both labels
	 * depend on answer state. Example: the viewer's own favorited answer gives "cancel favorite"
	 * and "delete"; someone else's unfavorited answer gives "favorite" and "report". When
	 * answerInfo is null the more button is hidden instead.
	 */
	private void setupMenu() {
		if (answerInfo != null) {
			moreImageView.setVisibility(View.VISIBLE);
			shareMenuWidth = getResources().getDimensionPixelSize(
					R.dimen.popup_window_share_menu_width);
			String[] values = new String[2];
			boolean isMyAnswer = answerInfo.getUid() == Long
					.valueOf(currentUid);
			values[MENU_ITEM_FAVORITE] = this.getString(answerInfo
					.getMy_favorite() ? R.string.cancel_favorite
					: R.string.favorite);
			values[MENU_ITEM_DELETE] = this.getString(isMyAnswer ? R.string.delete
					: R.string.report);
			ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < values.length; i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("text", values[i]);
				data.add(item);
			}
			popupListView.setAdapter(new AlbumAdapter(this, data));
			popupListView.setOnItemClickListener(menuItemClickListener);
			// The last argument makes the popup focusable; together with the transparent
			// background and outside-touchable flag, a tap outside the window closes it.
			popupMenu = new PopupWindow(popupView, shareMenuWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popupMenu.setBackgroundDrawable(new ColorDrawable(0));
			popupMenu.setOutsideTouchable(true);
		} else {
			moreImageView.setVisibility(View.GONE);
		}
	}

	private void bindAnswerData() {
		// Nothing is bound unless the answer carries its question; the author object from getUser
		// is then read without a null check.
		if (answerInfo != null && answerInfo.getQuestion() != null) {
			questionTitleView.setText(answerInfo.getQuestion().getTitle());

			ImageLoaderUtils.displayAvatar(userLogoView, answerInfo.getUser()
					.getHead_img());
			userNameView.setText(answerInfo.getUser().getName());
			userNoteView.setText(answerInfo.getUser().getNote());
			privateLetterButton
					.setVisibility(answerInfo.getUid() == Long
							.valueOf(currentUid) ? View.GONE : View.VISIBLE);

			// Only an is_old value of exactly 1 shows the old-version prompt; any other value
			// hides it.
			oldVersionPromptView.setVisibility(answerInfo.getIs_old() == 1 ?
					View.VISIBLE : View.GONE);

			contentView.setText(answerInfo.getContent());

			ArrayList<String> imgs = answerInfo.getImgs();
			// The image grid shows only when there is at least one image URL.
			imagesLayout.setVisibility(CollectionUtils.size(imgs) > 0 ? View.VISIBLE
					: View.GONE);
			imagesLayout.setImagesData(imgs);
			imagesLayout
					.setOnChildrenClickListener(new GridItemClickListener());

			// Attachments arrive as a JSON string on the answer and are parsed into FileInfo
			// objects here.
			ArrayList<FileInfo> files = JsonUtils.readBeanList(
					answerInfo.getFiles(), FileInfo.class);
			if (CollectionUtils.size(files) > 0) {
				fileLayout.setVisibility(View.VISIBLE);
				// For example, three attachments give "共3个文件".
				fileCountView.setText(String.format("共%d个文件", files.size()));
				fileListView.setAdapter(new FileInfoAdapter(this, files));
				// 只有提问者与回答者可以打开附件
				if (answerInfo.getQuestion().getUid() == Long
						.valueOf(currentUid)
						|| answerInfo.getUid() == Long.valueOf(currentUid)) {
					// Other viewers see the file list with no click handler, so tapping a row does
					// nothing.
					fileListView.setOnItemClickListener(fileItemClickListener);
				}
			} else {
				fileLayout.setVisibility(View.GONE);
			}

			// Counts are bound last, and these two helpers are also safe to rerun on their own
			// once answerInfo is set.
			bindCommentCount();

			bindPraiseCount();
		}
	}

	private void bindCommentCount() {
		// A zero count shows the label "评论" instead of a number; 5 comments show "5".
		long countComment = answerInfo.getCount_comment();
		commentCountView.setText(countComment > 0 ? String
				.valueOf(countComment) : "评论");
	}

	private void bindPraiseCount() {
		long countPraise = answerInfo.getCount_praise();
		praiseCountView.setText(countPraise > 0 ? String
				.valueOf(countPraise) : "赞");
		// The icon follows my_praise, so it changes after a praise once the update broadcast
		// rebinds the screen.
		praiseImageView.setImageResource(answerInfo.getMy_praise() ? R.drawable.icon_like
				: R.drawable.icon_unlike);
	}

	private void registerAnswerReceiver() {
		// The receiver is given an ActivityHandler, which forwards each Intent it carries to
		// handleBroadcast.
		receiver = new YXBroadcastReceiver(new ActivityHandler(this));
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melderio.yingxia.ACTION_UPDATE_ANSWER");
		filter.addAction("com.melderio.yingxia.ACTION_DELETE_ANSWER");
		AppBroadcasts.registerReceiver(this, receiver, filter);
	}

	private void handleBroadcast(Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.melderio.yingxia.ACTION_UPDATE_ANSWER")) {
			AnswerInfo answerInfo = (AnswerInfo) intent
					.getSerializableExtra("answer_info");
			if (answerInfo != null) {
				// The local variable shadows the field, so this.answerInfo is needed to copy the
				// new values into the answer the screen already holds.
				BeanHelper.syncAnswerInfo(this.answerInfo, answerInfo);
				// 同步完更新信息后，需要重新设置菜单与其它信息
				setupMenu();
				bindAnswerData();
			}
		} else if (action.equals("com.melderio.yingxia.ACTION_DELETE_ANSWER")) {
			// -1 stands for a missing extra; the screen only closes when the deleted id matches
			// the one it shows.
			long answerId = intent.getLongExtra("answer_id", -1);
			if (answerId != -1 && answerId == this.answerId) {
				finish();
			}
		}
	}

	/**
	 * Used both on create and on retry; the success result is a map whose "answer" entry is the
	 * AnswerInfo to show.
	 */
	private void loadAnswer() {
		ContentValues options = new ContentValues();
		options.put("uid", currentUid);
		options.put("id", answerId);
		QuestionService.getAnswerDetail(this, options, new ApiCallback() {

			@Override
			public void onSuccess(Object result) {
				loadingLayout.showContent();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> dataMap = (HashMap<String, Object>) result;
				answerInfo = (AnswerInfo) dataMap.get("answer");
				setupMenu();
				bindAnswerData();
			}

			@Override
			public void onFailure(String errorMsg) {
				loadingLayout.showError();
			}

			@Override
			public void onError(int code, String errorMsg) {
				loadingLayout.showError();
				ToastUtils.show2(getSelf(), errorMsg);
				// Only these two codes close the screen; any other code leaves the error layout up
				// so the user can retry.
				if (code == 10802 || code == 10803) {
					finish();
				}
			}

		});
	}

	/**
	 * The loading dialog is dismissed in every callback. On success the deleted id is broadcast
	 * before finish, so other screens can react to the delete.
	 */
	private void deleteAnswer() {
		LoadingDialog.show(this, R.string.in_deleting);
		ContentValues options = new ContentValues();
		options.put("uid", currentUid);
		options.put("id", answerId);
		QuestionService.deleteAnswer(this, options, new ApiCallback() {

			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				AppBroadcasts.sendDeleteAnswer(getSelf(), answerId);
				finish();
			}

			@Override
			public void onFailure(String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}

			@Override
			public void onError(int code, String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}

		});
	}

	// favorite 为当前是否已收藏，已收藏时取消收藏，否则添加收藏
	private void setFavorite(final boolean favorite) {
		LoadingDialog.show(this, R.string.in_processing);
		ContentValues options = new ContentValues();
		options.put("uid", currentUid);
		options.put("id", answerId);
		options.put("favorite_type", "favorite:answer");
		// Sends the target state: an answer that is favorited now sends 0 to remove it, one that
		// is not sends 1 to add it.
		options.put("favorite", (favorite ? 0 : 1));
		UserApi.addFavorite(this, options, new ApiCallback() {

			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				ToastUtils.showResource(getSelf(),
						favorite ? R.string.have_been_cancel_favorite
								: R.string.favorite_success);
				// Local state flips only after the server succeeds; the menu labels change when
				// setupMenu runs again, which handleBroadcast does for an update-answer intent.
				answerInfo.setMy_favorite(!favorite);
				// 发送一个消息，通知有收藏的内容改变了
				AppBroadcasts.sendUpdateAnswer(getSelf(), answerInfo);
			}

			@Override
			public void onFailure(String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}

			@Override
			public void onError(int code, String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}

		});
	}

	/**
	 * Praise only goes one way: onClick calls this only when the answer is not yet praised, and
	 * success sets my_praise to true.
	 */
	private void praiseAnswer() {
		LoadingDialog.show(this, R.string.in_processing);
		ContentValues options = new ContentValues();
		options.put("uid", currentUid);
		options.put("id", answerId);
		QuestionService.praiseAnswer(this, options, new ApiCallback() {

			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				// The server result is the new total praise count, stored on the answer before it
				// is broadcast.
				long total_praise = (Long) result;
				answerInfo.setMy_praise(true);
				answerInfo.setCount_praise(total_praise);
				AppBroadcasts.sendUpdateAnswer(getSelf(), answerInfo);
			}

			@Override
			public void onFailure(String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}

			@Override
			public void onError(int code, String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}

		});
	}

	private void openComments() {
		Intent intent = new Intent(this, ReadAnswerCommentsActivity.class);
		// The key "answer_id" is the same string as ANSWER_ID_EXTRA.
		intent.putExtra("answer_id", answerId);
		startActivity(intent);
	}

	/**
	 * Finds where the attachment would be stored locally; a null path means storage is not
	 * available. A file with the expected size is opened in place, and any other file with that
	 * name is deleted before the download is queued to the same path.
	 */
	private void openAttachment(FileInfo fileInfo) {
		String fileName = attachmentFileName(fileInfo.getName());
		if (fileName == null) {
			ToastUtils.showResource(this,
					R.string.open_file_failure_prompt);
			return;
		}
		String localFile = StorageUtil.getDownloadFilePath(fileName);
		if (localFile == null) {
			ToastUtils.showResource(this,
					R.string.unavailable_sdcard_status);
		} else {
			File file = new File(localFile);
			// 本地已有完整文件则直接打开，否则重新下载
			if (file.exists() && file.length() == fileInfo.getSize()) {
				try {
					ImagePicker.openFile(this, file);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.showResource(this,
							R.string.open_file_failure_prompt);
				}
			} else {
				if (file.exists()) {
					file.delete();
				}
				ToastUtils.showResource(this, R.string.in_downloading);
				DownloadUtils.enqueueDownload(this,
						Uri.parse(fileInfo.getUrl()), Uri.fromFile(file));
			}
		}
	}

	/**
	 * Keeps only the last path part of the server-given name, so an attachment cannot be written
	 * outside the download folder. Examples: "docs/report.pdf" gives "report.pdf"; "a/.." gives
	 * ".." and so null; an empty name gives null.
	 */
	private static String attachmentFileName(String name) {
		if (name == null) {
			return null;
		}
		String baseName = new File(name).getName();
		if (baseName.length() == 0 || baseName.equals(".")
				|| baseName.equals("..")) {
			return null;
		}
		return baseName;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.info_read_answerinfo_view_back_imageview: // 返回按钮
			finish();
			break;
		case R.id.info_read_answerinfo_view_more_imageview: // 更多操作
			// The x offset pushes the popup toward the right edge: on a 1080-pixel screen with a
			// 400-pixel menu it is 1080 - 400 - 10 = 670.
			popupMenu.showAsDropDown(navigationLayout, ScreenUtil.getScreenWidth(getSelf())
					- shareMenuWidth - 10, 0);
			break;
		case R.id.info_read_answerinfo_view_questiontitle_layout_ll: // 打开问题
			AnalyticsEvents.onEvent(getSelf(), "answerinfo_questiontitle_cli");
			ActivityNavigator.openQuestionDetail(getSelf(), answerInfo.getQuestion_id());
			break;
		case R.id.content_view_userinfosimple_layout_ll: // 打开用户详细信息
			AnalyticsEvents.onEvent(getSelf(), "answerinfo_creatorinfo_cli");
			ActivityNavigator.openUserInfo(getSelf(), answerInfo.getUid());
			break;
		case R.id.content_view_userinfosimple_button: // 打开私信
			AnalyticsEvents.onEvent(getSelf(), "answerinfo_privateletter_cli");
			UserInfoDao userInfoDao = UserInfoDao.getInstance(getSelf());
			// The current user's level is read from the local user table; chat opens only when
			// LevelTitles allows it for this level.
			long myLevel = userInfoDao.findLevel(Long.valueOf(currentUid));
			if (LevelTitles.isLevelUnlocked(0, myLevel)) {
				ActivityNavigator.openChat(getSelf(), answerInfo.getUser());
			} else {
				ToastUtils.showResource(getSelf(),
						R.string.privateletter_function_unavailable_prompt);
			}
			break;
		case R.id.content_view_answerinfo_tabmenu_comment_layout_ll: // 打开评论
			AnalyticsEvents.onEvent(getSelf(), "answerinfo_comment_cli");
			openComments();
			break;
		case R.id.content_view_answerinfo_tabmenu_praise_layout_ll: // 点赞
			AnalyticsEvents.onEvent(getSelf(), "answerinfo_praise_cli");
			// A second tap on an already praised answer does nothing but log the event.
			if (!answerInfo.getMy_praise()) {
				praiseAnswer();
			}
			break;
		}
	}

	@Override
	public void onRetryClick(View view) {
		// Retry reruns the same request; its callbacks then switch the layout to content or error
		// again.
		loadAnswer();
	}

	/**
	 * Each row shows the file name and its size formatted by StorageUtil.
	 */
	private class FileInfoAdapter extends BaseListAdapter<FileInfo> {

		public FileInfoAdapter(Context context, ArrayList<FileInfo> items) {
			super(context, R.layout.listview_item_answer_fileinfo, items);
		}

		@Override
		public void bindView(ViewHolder holder, FileInfo item, int position) {
			holder.setText(R.id.listview_item_name_textview, item.getName());
			holder.setText(R.id.listview_item_size_textview,
					StorageUtil.formatFileSize(item.getSize()));
		}

	}

	/**
	 * Static and holding only a weak reference, so pending messages do not keep a closed activity
	 * alive; a message that arrives after the activity is collected is dropped.
	 */
	private static class ActivityHandler extends Handler {

		WeakReference<ReadAnswerInfoActivity> activityRef;

		ActivityHandler(ReadAnswerInfoActivity activity) {
			activityRef = new WeakReference<ReadAnswerInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only messages whose payload is an Intent are forwarded; anything else is ignored.
			if (msg.obj != null && msg.obj instanceof Intent) {
				ReadAnswerInfoActivity activity = activityRef.get();
				if (activity != null) {
					activity.handleBroadcast((Intent) msg.obj);
				}
			}
		}

	}
}
