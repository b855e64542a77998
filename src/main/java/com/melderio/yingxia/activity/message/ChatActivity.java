/*
 * Runs a one-to-one chat screen: it checks friendship and block state with the server, pages
 * messages into a list, and sends text, image, photo and project messages to one peer. onCreate
 * builds the views and panels, reads the peer from the intent, registers a broadcast receiver and
 * calls loadChatInfo; only after that check succeeds does loadLatestMessages fill the list and
 * build the block menu. The messages list and the parallel messageTimes array are shared by the
 * loaders, the senders and MessageAdapter, and refreshMessages must rebuild messageTimes after
 * every change to messages. Image sending runs in stages: optional compression on a worker thread,
 * upload, then one sendFile call per uploaded file.
 */
package com.melderio.yingxia.activity.message;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.activity.create.CreateProjectActivity;
import com.melderio.yingxia.activity.selector.ChooseImageActivity;
import com.melderio.yingxia.bean.ChatMessage;
import com.melderio.yingxia.bean.ExtraInfo;
import com.melderio.yingxia.bean.ProjectInfo;
import com.melderio.yingxia.bean.UserFeed;
import com.melderio.yingxia.bean.UserFriend;
import com.melderio.yingxia.bean.UserInfo;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.callback.UploadCallback;
import com.melderio.yingxia.callback.UploadCallback2;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.receiver.YXBroadcastReceiver;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.service.api.ProjectApi;
import com.melderio.yingxia.service.database.UserInfoDao;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.AnimFactory;
import com.melderio.yingxia.util.BitmapUtils;
import com.melderio.yingxia.util.ClipboardUtil;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.EmotionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.QiniuUploader;
import com.melderio.yingxia.util.ScreenUtil;
import com.melderio.yingxia.util.StorageUtil;
import com.melderio.yingxia.util.ThreadUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.ViewUtils;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.MsgListView;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.AlbumAdapter;
import com.melderio.yingxia.viewadapter.EmotionPageAdapter;
import com.melderio.yingxia.viewadapter.InputMoreAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The emoji panel and the input-more panel both sit under the input bar. The isEmotionPanelShown
 * and isInputMoreShown flags track them, and the hide methods only animate a panel whose flag is
 * set.
 */
public class ChatActivity extends MyBaseActivity implements View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {
	/**
	 * Intent extra key for the peer's UserInfoSimple. It is required, because loadIntentData reads
	 * its name and uid right away.
	 */
	public final static String EXTRA_USER_INFO_SIMPLE = "user_info_simple";
	/**
	 * Optional intent extra key for an existing conversation. When it is present, message loads
	 * query by channel_id instead of to_uid.
	 */
	public final static String EXTRA_CHANNEL_ID = "channel_id";

	/**
	 * Created on the main thread in initReceiver, so the Runnable that uploadPickedImages posts to
	 * it runs back on the UI thread.
	 */
	private MessageHandler messageHandler;
	private YXBroadcastReceiver newMessageReceiver;

	private ImageView backImageView;
	private TextView titleTextView;
	private ImageView moreImageView;

	private MsgListView messageListView;
	private TextView emptyPromptTextView;
	private NetworkLoadingLayout loadingLayout;

	private EditText inputEditText;
	private TextView sendTextView;
	private ImageView emotionImageView;
	private View emotionPanel;
	private ViewPager emotionViewPager;
	private ImageButton moreButton;
	private View inputMorePanel;
	private ViewPager inputMoreViewPager;
	private boolean isEmotionPanelShown = false;
	private boolean isInputMoreShown = false;
	/**
	 * The emoji page now shown, kept up to date by emotionPageListener. EmotionItemClickListener
	 * turns a grid position into a global emoji index with it.
	 */
	private int emotionPage = 0;
	private InputMethodManager inputMethodManager;
	/**
	 * Read once in initEmotionPanel. dispatchKeyEvent checks its softInputMode to decide whether
	 * back should only close panels.
	 */
	private WindowManager.LayoutParams windowParams;

	private PopupWindow moreMenuPopup;
	private ViewGroup popupView;
	private ListView popupListView;
	/**
	 * The popup width in pixels, set in initMoreMenu. onClick uses it to right-align the
	 * drop-down.
	 */
	private int popupWidth;
	private View navigationLayout;

	private String currentUid;
	private UserInfo myInfo;
	private UserInfoSimple peerInfo;
	private String channelId;
	/**
	 * 1 when the server reports the peer as a friend, set by loadChatInfo and refreshed after each
	 * send. It picks how inputTextWatcher lays out the send and more buttons.
	 */
	private int isFriend;
	/**
	 * 1 when the peer is blocked. It selects which menu array initMoreMenu shows, and setBlocked
	 * flips it after a successful request.
	 */
	private int isBlocked;
	/**
	 * One entry per message, in the same order as messages. A value above zero is a time label to
	 * show above that row; see bindTime.
	 */
	private long[] messageTimes;
	private ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
	private MessageAdapter messageAdapter;

	private static final int REQUEST_PICK_IMAGE = 0;
	private static final int MENU_PICK_IMAGE = 0;
	private static final int MENU_CAPTURE = 0;
	private static final int REQUEST_CAPTURE = 1;
	private static final int REQUEST_PROJECT = 2;
	/**
	 * The target file for a camera capture. It is saved in onSaveInstanceState and restored in
	 * onCreate, so REQUEST_CAPTURE can still find the photo if the activity is recreated while the
	 * camera is open.
	 */
	private File captureFile;

	private MsgListView.RefreshListener refreshListener = new MsgListView.RefreshListener() {
		@Override
		public void onRefresh() {
			// Pull-down paging uses the id of the oldest loaded message as the before_id cursor.
			// With nothing loaded there is no cursor, so the spinner is just stopped.
			if (messages.size() > 0) {
				long beforeId = messages.get(0).getId();
				loadOlderMessages(beforeId);
			} else {
				messageListView.stopRefresh();
			}
		}

		@Override
		public void onLoadMore() {}
	};

	private AdapterView.OnItemClickListener moreMenuItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is the block or unblock entry. setBlocked gets true when the peer is
			// blocked now, which sends an undo request.
			moreMenuPopup.dismiss();
			switch (position) {
				case 0:
					setBlocked(isBlocked == 1);
					break;
				default:
					break;
			}
		}
	};

	private AdapterView.OnItemClickListener inputMoreItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The positions match the order of drawables in initInputMorePanel: 0 picks up to 3
			// images from the gallery, 1 opens the camera, 2 starts a project proposal to the
			// peer.
			switch (position) {
				case 0:
					AnalyticsEvents.onEvent(getSelf(), "chat_inputmore_image_cli");
					Intent intent = new Intent(getSelf(), ChooseImageActivity.class);
					intent.putExtra("max_num", 3);
					startActivityForResult(intent, REQUEST_PICK_IMAGE);
					break;
				case 1:
					AnalyticsEvents.onEvent(getSelf(), "chat_inputmore_capture_cli");
					String status = StorageUtil.createImagePath(currentUid);
					// A null path means no image file could be created, which is reported as an
					// unavailable storage card, and captureFile is left unchanged.
					if (status == null) {
						ToastUtils.showResource(getSelf(), R.string.unavailable_sdcard_status);
					} else {
						captureFile = new File(status);
						Uri imageUri = Uri.fromFile(captureFile);
						ImagePicker.takePhoto(getSelf(), imageUri, REQUEST_CAPTURE);
					}
					break;
				case 2:
					AnalyticsEvents.onEvent(getSelf(), "chat_inputmore_project_cli");
					Intent intent1 = new Intent(getSelf(), CreateProjectActivity.class);
					intent1.putExtra("to_uid", peerInfo.getUid());
					startActivityForResult(intent1, REQUEST_PROJECT);
					break;
			}
		}
	};

	private ViewPager.OnPageChangeListener emotionPageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int page, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int page) {
			emotionPage = page;
		}
	};

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent ev) {
			// Returning false below lets the edit text still take focus and the list still scroll
			// after the panels are closed.
			switch (view.getId()) {
				case R.id.content_layout_chat_input_edittext:
					hideEmotionPanel();
					hideInputMorePanel();
					inputMethodManager.showSoftInput(inputEditText, 0);
					break;
				case R.id.message_chat_view_message_listview:
					inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
					hideEmotionPanel();
					hideInputMorePanel();
					break;
				default:
					break;
			}
			return false;
		}
	};

	private View.OnClickListener messageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tag is the ChatMessage that bindAvatarAndContent put on the row's content
			// layout. Picture messages (type 1) open the image viewer, and share messages (type 5)
			// open their target.
			ChatMessage chatMessage = (ChatMessage) view.getTag(R.id.listview_item_chat_content_rl);
			switch (chatMessage.getContent_type()) {
				case 1:
					showImageViewer(chatMessage);
					break;
				case 5:
					handleShareMessage(chatMessage);
					break;
			}
		}
	};

	private View.OnLongClickListener messageLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			ChatMessage chatMessage = (ChatMessage) view.getTag(R.id.listview_item_chat_content_rl);
			// Only plain text messages (type 0) offer the copy menu on long press.
			switch (chatMessage.getContent_type()) {
				case 0:
					showCopyMenu(chatMessage);
					break;
			}
			return false;
		}
	};

	private TextWatcher inputTextWatcher = new SimpleTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Friends get an animated swap between the send and more buttons, depending on whether
			// there is text. Non-friends never see the more button, and their send button stays
			// visible but is disabled while the input is empty.
			int length = s.toString().length();
			if (isFriend == 1) {
				if (length > 0) {
					ViewUtils.showWithAnimation(sendTextView, AnimFactory.showAnimation(80L));
					ViewUtils.hideInvisibleWithAnimation(moreButton, AnimFactory.hideAnimation(80L));
				} else {
					ViewUtils.hideInvisibleWithAnimation(sendTextView, AnimFactory.hideAnimation(80L));
					ViewUtils.showWithAnimation(moreButton, AnimFactory.showAnimation(80L));
				}
			} else {
				moreButton.setVisibility(View.INVISIBLE);
				sendTextView.setVisibility(View.VISIBLE);
				sendTextView.setEnabled(length > 0);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restore the capture path before anything else, so that a later onActivityResult for the
		// camera can rebuild captureFile.
		if (savedInstanceState != null && savedInstanceState.getString("capture_file") != null) {
			captureFile = new File(savedInstanceState.getString("capture_file"));
		}
		setContentView(R.layout.message_chat_view);
		initViews();
		initEmotionPanel();
		initInputMorePanel();
		loadIntentData();
		initReceiver();
		// The loading layout covers the screen until the first loadLatestMessages succeeds.
		// handleNewMessage reads its visibility to tell whether that first load has happened.
		loadingLayout.showLoading();
		loadChatInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification posted with id 0 when the chat comes to the foreground.
		notificationManager.cancel(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (captureFile != null) {
			outState.putString("capture_file", captureFile.getAbsolutePath());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Broadcasts that private messages changed every time the screen goes to the background.
		AppBroadcasts.sendPrivateMessageChanged(getSelf());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receiver that initReceiver registered.
		ImagePicker.unregisterReceiver(this, newMessageReceiver);
	}

	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.message_chat_view_back_imageview);
		backImageView.setOnClickListener(this);
		titleTextView = (TextView) findViewById(R.id.message_chat_view_title_textview);
		moreImageView = (ImageView) findViewById(R.id.message_chat_view_more_imageview);
		moreImageView.setOnClickListener(this);
		moreImageView.setVisibility(View.GONE);
		navigationLayout = findViewById(R.id.message_chat_view_navigation_layout_rl);
		// The popup content is inflated once here. initMoreMenu only swaps its adapter and wraps
		// it in a new PopupWindow.
		popupView = (ViewGroup) View.inflate(this, R.layout.popup_window_view, null);
		popupListView = (ListView) popupView.findViewById(R.id.popup_window_view_listview);
		messageListView = (MsgListView) findViewById(R.id.message_chat_view_message_listview);
		messageListView.setHeaderMoveRate(1.5f);
		messageListView.setOnTouchListener(touchListener);
		emptyPromptTextView = (TextView) findViewById(R.id.message_chat_view_empty_prompt_textview);
		emptyPromptTextView.setVisibility(View.GONE);
		loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
		loadingLayout.setOnRetryClickListner(this);

		inputEditText = (EditText) findViewById(R.id.content_layout_chat_input_edittext);
		inputEditText.setHint("说点什么吧");
		inputEditText.addTextChangedListener(inputTextWatcher);
		inputEditText.setOnTouchListener(touchListener);
		inputEditText.clearFocus();
		sendTextView = (TextView) findViewById(R.id.content_layout_chat_input_send_textview);
		sendTextView.setText(getString(R.string.send));
		sendTextView.setOnClickListener(this);
		emotionImageView = (ImageView) findViewById(R.id.content_layout_chat_input_emotion_imageview);
		emotionImageView.setOnClickListener(this);
		emotionPanel = findViewById(R.id.message_chat_view_emotion_panel);
		emotionViewPager = (ViewPager) emotionPanel.findViewById(R.id.content_layout_emotion_panel_viewpager);
		moreButton = (ImageButton) findViewById(R.id.content_layout_chat_input_more_imagebutton);
		moreButton.setOnClickListener(this);
		// Hidden until the friendship check runs and inputTextWatcher decides which button to
		// show.
		moreButton.setVisibility(View.INVISIBLE);
		inputMorePanel = findViewById(R.id.message_chat_view_inputmore_view);
		inputMoreViewPager = (ViewPager) inputMorePanel.findViewById(R.id.content_layout_input_more_viewpager);
	}

	private void initEmotionPanel() {
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		windowParams = this.getWindow().getAttributes();
		List<View> emotionPages = new ArrayList<View>();
		// Builds five emoji grid pages. Each grid gets its own EmotionItemClickListener, which
		// maps taps by the shared emotionPage.
		for (int i = 0; i < 5; i++) {
			GridView gridView = EmotionUtils.createEmotionGrid(this, i);
			gridView.setOnItemClickListener(new EmotionItemClickListener());
			emotionPages.add(gridView);
		}
		EmotionPageAdapter emotionPageAdapter = new EmotionPageAdapter(emotionPages);
		emotionViewPager.setAdapter(emotionPageAdapter);
		emotionViewPager.setCurrentItem(emotionPage);
		CirclePageIndicator emotionPageIndicator = (CirclePageIndicator) findViewById(R.id.content_layout_emotion_panel_pageindicator);
		emotionPageIndicator.setViewPager(emotionViewPager);
		emotionPageAdapter.notifyDataSetChanged();
		emotionPanel.setVisibility(View.GONE);
		// The listener is set on the indicator, not the pager, and it keeps emotionPage current as
		// pages are swiped.
		emotionPageIndicator.setOnPageChangeListener(emotionPageListener);
	}

	private void initInputMorePanel() {
		// The text array and the three drawables are paired by index, so the array may hold at
		// most three entries. A fourth would index past imageIdArray.
		String[] menuArray = getResources().getStringArray(R.array.chat_input_more_menu_array);
		int[] imageIdArray = new int[]{
				R.drawable.chat_input_more_photo,
				R.drawable.chat_input_more_camera,
				R.drawable.chat_input_more_project
		};
		ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuArray.length; i++) {
			HashMap<String, Object> menuItem = new HashMap<String, Object>();
			menuItem.put("text", menuArray[i]);
			menuItem.put("image_id", imageIdArray[i]);
			menuItems.add(menuItem);
		}
		// All menu items sit in one grid on a single pager page, and the pager reuses
		// EmotionPageAdapter.
		View inputMoreView = View.inflate(this, R.layout.content_view_viewpager_input_more, null);
		GridView gridView = (GridView) inputMoreView.findViewById(R.id.content_view_viewpager_input_more_gridview);
		InputMoreAdapter adapter = new InputMoreAdapter(this, menuItems);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(inputMoreItemListener);
		List<View> pages = new ArrayList<View>();
		pages.add(inputMoreView);
		inputMoreViewPager.setAdapter(new EmotionPageAdapter(pages));
		CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.content_layout_input_more_pageindicator);
		pageIndicator.setViewPager(inputMoreViewPager);
	}

	private void loadIntentData() {
		currentUid = AuthStorage.getUid(this);
		// currentUid must be numeric for Long.valueOf. myInfo supplies the avatar for the user's
		// own rows in bindAvatarAndContent.
		myInfo = UserInfoDao.getInstance(this).findByUid(Long.valueOf(currentUid));
		peerInfo = (UserInfoSimple) getIntent().getSerializableExtra(EXTRA_USER_INFO_SIMPLE);
		channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
		titleTextView.setText(peerInfo.getName());
		// messages is still empty here, so this yields null. That is harmless because the
		// adapter's count is 0 and getView is not called.
		messageTimes = buildTimeArray(messages);
		messageAdapter = new MessageAdapter(this);
		messageListView.setAdapter(messageAdapter);
		messageListView.setOnBottomStyle(false);
		messageListView.setOnRefreshLoadingMoreListener(refreshListener);
	}

	private void initMoreMenu() {
		moreImageView.setVisibility(View.VISIBLE);
		// The menu array depends on isBlocked, so the menu is rebuilt after each block change
		// rather than built once in initViews.
		popupWidth = getResources().getDimensionPixelSize(R.dimen.popup_window_share_menu_width);
		String[] menuArray = getResources().getStringArray(isBlocked == 1 ?
				R.array.chat_user_remove_block_more_operate_menu_array :
				R.array.chat_user_add_block_more_operate_menu_array);
		ArrayList<HashMap<String, Object>> albumItems = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuArray.length; i++) {
			HashMap<String, Object> albumItem = new HashMap<String, Object>();
			albumItem.put("text", menuArray[i]);
			albumItems.add(albumItem);
		}
		popupListView.setAdapter(new AlbumAdapter(this, albumItems));
		popupListView.setOnItemClickListener(moreMenuItemListener);
		// The focusable popup with a transparent background and outside touch enabled closes when
		// the user taps outside it.
		moreMenuPopup = new PopupWindow(popupView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		moreMenuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		moreMenuPopup.setOutsideTouchable(true);
	}

	private void refreshMessages() {
		// getView indexes messageTimes by row position, so this rebuild must run before
		// notifyDataSetChanged whenever messages changes.
		messageTimes = buildTimeArray(messages);
		emptyPromptTextView.setVisibility(messages.size() > 0 ? View.GONE : View.VISIBLE);
		messageAdapter.notifyDataSetChanged();
	}

	private void appendMessage(ChatMessage chatMessage) {
		messages.add(chatMessage);
		// Clears the input and closes the keyboard and panels after a message is added.
		resetInput();
		refreshMessages();
		scrollToBottom();
	}

	private void scrollToBottom() {
		if (messages.size() > 0) {
			// The 100 ms delay lets the list lay out the new rows before it jumps to the last one.
			messageListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					messageListView.setSelection(messages.size() - 1);
				}
			}, 100L);
		}
	}

	private void hideEmotionPanel() {
		if (isEmotionPanelShown) {
			ViewUtils.hideGoneWithAnimation(emotionPanel, AnimFactory.panelHideAnimation(180L));
			emotionImageView.setSelected(false);
			isEmotionPanelShown = false;
		}
	}

	private void hideInputMorePanel() {
		if (isInputMoreShown) {
			ViewUtils.hideGoneWithAnimation(inputMorePanel, AnimFactory.panelHideAnimation(180L));
			moreButton.setImageResource(R.drawable.chat_input_more_icon_nor);
			isInputMoreShown = false;
		}
	}

	private void resetInput() {
		inputEditText.setText("");
		inputEditText.clearFocus();
		KeyboardUtil.hideKeyboard(this);
		hideEmotionPanel();
		hideInputMorePanel();
	}

	private void initReceiver() {
		messageHandler = new MessageHandler(this);
		newMessageReceiver = new YXBroadcastReceiver(messageHandler);
		IntentFilter newMessageIntentFilter = new IntentFilter();
		newMessageIntentFilter.addAction("com.melderio.yingxia.ACTION_NEW_PRIVATELETTER_MESSAGE_NOTICE");
		AppBroadcasts.registerReceiver(this, newMessageReceiver, newMessageIntentFilter);
	}

	private void handleNewMessage(Intent intent) {
		String action = intent.getAction();
		// Reacts only to messages from the peer of this screen. If the first load has not
		// finished, the loading layout is clicked instead of fetching.
		if (action.equals("com.melderio.yingxia.ACTION_NEW_PRIVATELETTER_MESSAGE_NOTICE")) {
			long senderUid = intent.getLongExtra("sender_uid", 0L);
			if (senderUid == peerInfo.getUid()) {
				if (loadingLayout.getVisibility() == View.VISIBLE) {
					loadingLayout.performClick();
				} else {
					int count = messages.size();
					// Fetches only messages newer than the last one shown. With an empty list
					// afterId is 0, which loadLatestMessages treats as a fresh first load that
					// clears the list.
					long afterId = count > 0 ? messages.get(count - 1).getId() : 0L;
					loadLatestMessages(afterId);
				}
			}
		}
	}

	private void loadChatInfo() {
		ContentValues params = new ContentValues();
		params.put("uid", currentUid);
		params.put("to_uid", peerInfo.getUid());
		ChatService.checkFriend(this, params, new ApiCallback() {
			@Override
			public void onSuccess(Object extra) {
				HashMap<String, Object> data = (HashMap<String, Object>) extra;
				// The server flags arrive as Integer values, 1 for true.
				isFriend = (Integer) data.get("is_friend");
				isBlocked = (Integer) data.get("is_block");
				// Clearing the input runs inputTextWatcher, which lays out the send and more
				// buttons for the isFriend value just set.
				resetInput();
				loadLatestMessages(0L);
			}

			@Override
			public void onFailure(String message) {
				loadingLayout.showError();
			}

			@Override
			public void onError(int errno, String errmsg) {
				loadingLayout.showError();
				ToastUtils.show2(getSelf(), errmsg);
			}
		});
	}

	/**
	 * Passing an afterId of 0 or less marks the first load: on success it reveals the content,
	 * builds the block menu and replaces the list. A positive afterId appends newer messages, and
	 * failures of such loads are silent.
	 */
	private void loadLatestMessages(final long afterId) {
		ContentValues params = new ContentValues();
		params.put("uid", currentUid);
		if (!TextUtils.isEmpty(channelId)) {
			params.put("channel_id", channelId);
		} else {
			params.put("to_uid", peerInfo.getUid());
		}
		params.put("after_id", afterId);
		// Requests at most 20 messages per page, the same page size loadOlderMessages uses.
		params.put("count", 20);
		ChatService.loadMessages(this, params, new ApiCallback() {
			@Override
			public void onSuccess(Object extra) {
				if (afterId <= 0L) {
					loadingLayout.showContent();
					initMoreMenu();
					messages.clear();
				}
				ArrayList<ChatMessage> chatMessages = (ArrayList<ChatMessage>) extra;
				if (CollectionUtils.size(chatMessages) > 0) {
					messages.addAll(chatMessages);
				}
				refreshMessages();
				scrollToBottom();
			}

			@Override
			public void onFailure(String message) {
				if (afterId <= 0L) {
					loadingLayout.showError();
				}
			}

			@Override
			public void onError(int errno, String errmsg) {
				if (afterId <= 0L) {
					loadingLayout.showError();
					ToastUtils.show2(getSelf(), errmsg);
				}
			}
		});
	}

	private void loadOlderMessages(long beforeId) {
		ContentValues params = new ContentValues();
		params.put("uid", currentUid);
		if (!TextUtils.isEmpty(channelId)) {
			params.put("channel_id", channelId);
		} else {
			params.put("to_uid", peerInfo.getUid());
		}
		params.put("before_id", beforeId);
		params.put("count", 20);
		ChatService.loadMessages(this, params, new ApiCallback() {
			@Override
			public void onSuccess(Object extra) {
				ArrayList<ChatMessage> chatMessages = (ArrayList<ChatMessage>) extra;
				if (CollectionUtils.size(chatMessages) > 0) {
					// Older pages go in front of the list, so the message order stays the same and
					// index 0 stays the paging cursor.
					messages.addAll(0, chatMessages);
				}
				// The spinner is stopped on every outcome, so pull-to-refresh never stays stuck.
				messageListView.stopRefresh();
				refreshMessages();
			}

			@Override
			public void onFailure(String message) {
				messageListView.stopRefresh();
			}

			@Override
			public void onError(int errno, String errmsg) {
				messageListView.stopRefresh();
			}
		});
	}

	/**
	 * Fetches a project's full details by id and then opens the project screen. The loading dialog
	 * covers the request and is closed on every outcome.
	 */
	private void openProject(long id) {
		LoadingDialog.show(this, R.string.in_processing);
		ContentValues params = new ContentValues();
		params.put("uid", currentUid);
		params.put("id", id);
		ProjectApi.getProjectDetail(this, params, new ApiCallback() {
			@Override
			public void onSuccess(Object extra) {
				LoadingDialog.dismiss();
				HashMap<String, Object> data = (HashMap<String, Object>) extra;
				ProjectInfo projectInfo = (ProjectInfo) data.get("project");
				ActivityNavigator.openProject(getSelf(), projectInfo);
			}

			@Override
			public void onFailure(String message) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), message);
			}

			@Override
			public void onError(int errno, String errmsg) {
				ToastUtils.show2(getSelf(), errmsg);
				LoadingDialog.dismiss();
			}
		});
	}

	/**
	 * Here blocked means the peer is blocked now. True sends undo=1 to unblock, false blocks. On
	 * success isBlocked is inverted and the menu rebuilt. For example, with isBlocked 1 the menu
	 * passes true, and success sets isBlocked to 0.
	 */
	private void setBlocked(final boolean blocked) {
		LoadingDialog.show(this, R.string.in_processing);
		ContentValues params = new ContentValues();
		params.put("uid", currentUid);
		params.put("to_uid", peerInfo.getUid());
		if (blocked) {
			params.put("undo", 1);
		}
		ChatService.blockUser(this, params, new ApiCallback() {
			@Override
			public void onSuccess(Object extra) {
				LoadingDialog.dismiss();
				isBlocked = blocked ? 0 : 1;
				initMoreMenu();
			}

			@Override
			public void onFailure(String message) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), message);
			}

			@Override
			public void onError(int errorNo, String errorMessage) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMessage);
			}
		});
	}

	private void sendText(String content) {
		LoadingDialog.show(this, R.string.in_sending);
		ContentValues params = new ContentValues();
		params.put("uid", currentUid);
		params.put("to_uid", peerInfo.getUid());
		params.put("content", content);
		params.put("content_type", 0);
		ChatService.sendFriendMessage(this, params, new ApiCallback() {
			@Override
			public void onSuccess(Object extra) {
				LoadingDialog.dismiss();
				HashMap<String, Object> data = (HashMap<String, Object>) extra;
				UserFriend userFriend = (UserFriend) data.get("friend");
				ChatMessage newMessage = (ChatMessage) data.get("message");
				UserFeed userFeed = (UserFeed) data.get("feed");
				// The first message in a new conversation gives the channel id from the returned
				// feed. Later loads then query by channel_id.
				if (TextUtils.isEmpty(channelId)) {
					channelId = userFeed.getChannel_id();
				}
				// A send can change the friendship state, so isFriend is refreshed from the
				// response before the input is reset.
				isFriend = userFriend.getIs_friend();
				appendMessage(newMessage);
			}

			@Override
			public void onFailure(String message) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), message);
			}

			@Override
			public void onError(int errno, String errmsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errmsg);
			}
		});
	}

	/**
	 * Sends an already uploaded file as a chat message. remoteFileName is the upload key and
	 * becomes the message content, alongside the local file's name, its last-modified time and its
	 * size in bytes.
	 */
	private void sendFile(File fileObject, String remoteFileName, int contentType) {
		LoadingDialog.show(this, R.string.in_sending);
		ContentValues params = new ContentValues();
		params.put("uid", currentUid);
		params.put("to_uid", peerInfo.getUid());
		params.put("content", remoteFileName);
		params.put("content_type", contentType);
		params.put("filename", fileObject.getName());
		params.put("t_file", fileObject.lastModified());
		params.put("size", fileObject.length());
		ChatService.sendFriendMessage(this, params, new ApiCallback() {
			@Override
			public void onSuccess(Object extra) {
				LoadingDialog.dismiss();
				HashMap<String, Object> data = (HashMap<String, Object>) extra;
				UserFriend userFriend = (UserFriend) data.get("friend");
				ChatMessage newMessage = (ChatMessage) data.get("message");
				UserFeed userFeed = (UserFeed) data.get("feed");
				if (TextUtils.isEmpty(channelId)) {
					channelId = userFeed.getChannel_id();
				}
				isFriend = userFriend.getIs_friend();
				appendMessage(newMessage);
			}

			@Override
			public void onFailure(String message) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), message);
			}

			@Override
			public void onError(int errno, String errmsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errmsg);
			}
		});
	}

	/**
	 * Compresses each image on a worker thread to about 512 KB and 720 pixels, then goes back to
	 * the UI thread through messageHandler. Paths that fail to compress are dropped. One result
	 * goes through uploadSingleImage, several through uploadImageList, and none just closes the
	 * dialog.
	 */
	private void uploadPickedImages(final ArrayList<String> paths) {
		LoadingDialog.show(this, R.string.in_processing);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> imagePaths = new ArrayList<String>(paths.size());
				for (String path : paths) {
					String imagePath = BitmapUtils.compressImageFile(path, 512L * 1024L, 720);
					if (!TextUtils.isEmpty(imagePath)) {
						imagePaths.add(imagePath);
					}
				}
				messageHandler.post(new Runnable() {
					@Override
					public void run() {
						LoadingDialog.dismiss();
						if (imagePaths.size() == 1) {
							uploadSingleImage(imagePaths.get(0), 1);
						} else if (imagePaths.size() > 1) {
							uploadImageList(imagePaths, 1);
						}
					}
				});
			}
		}).start();
	}

	private void uploadImageList(ArrayList<String> paths, final int contentType) {
		LoadingDialog.show(this, R.string.in_updating);
		ArrayList<File> fileList = new ArrayList<File>();
		for (String path : paths) {
			fileList.add(new File(path));
		}
		// Uploads the files as a batch under the "chat" folder. Single-file failures only update
		// the dialog text, and the real work happens in onAllComplete.
		QiniuUploader.uploadFiles(this, currentUid, fileList, "chat", new UploadCallback() {
			@Override
			public void onSuccess(Object extra) {
			}

			@Override
			public void onFailure(String message) {
				LoadingDialog.showMessage(getSelf(), message);
			}

			@Override
			public void onError(int errno, String errmsg) {
				LoadingDialog.showMessage(getSelf(), errmsg);
			}

			@Override
			public void onAllComplete(Object extra) {
				LoadingDialog.dismiss();
				ArrayList<HashMap<String, Object>> fileList = (ArrayList<HashMap<String, Object>>) extra;
				// Each uploaded file becomes its own message through sendFile. For example, three
				// images lead to three sendFriendMessage requests and three list appends.
				for (HashMap<String, Object> fileMap : fileList) {
					File fileObject = (File) fileMap.get("file");
					String remoteFile = (String) fileMap.get("key");
					sendFile(fileObject, remoteFile, contentType);
				}
			}

			@Override
			public void onFail() {
				LoadingDialog.dismiss();
				ToastUtils.showResource(getSelf(), R.string.upload_fail);
			}
		});
	}

	private void uploadSingleImage(String path, final int contentType) {
		LoadingDialog.show(this, R.string.in_updating);
		File file = new File(path);
		QiniuUploader.uploadFile(this, currentUid, file, "chat", new UploadCallback2() {
			@Override
			public void onSuccess(Object extra) {
				// Shows the success text briefly. sendFile then replaces it with its own sending
				// dialog.
				LoadingDialog.show(getSelf(), R.string.upload_success);
				HashMap<String, Object> map = (HashMap<String, Object>) extra;
				File fileObject = (File) map.get("file");
				String remoteFile = (String) map.get("key");
				sendFile(fileObject, remoteFile, contentType);
			}

			@Override
			public void onFailure(String message) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), message);
			}

			@Override
			public void onError(int errno, String errmsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errmsg);
			}

			@Override
			public void onFail() {
				LoadingDialog.dismiss();
				ToastUtils.showResource(getSelf(), R.string.upload_fail);
			}

			@Override
			public void onProgress(File file, long uploadedBytes, long totalBytes) {
				// Integer percentage of bytes uploaded. For example, 256000 of 1024000 bytes gives
				// 25, shown as the updating text followed by "25%".
				Long v = 100L * uploadedBytes / totalBytes;
				String message = String.format("%s  %d%%", getString(R.string.in_updating), v);
				LoadingDialog.showMessage(getSelf(), message);
			}
		});
	}

	/**
	 * Collects each message's time field in list order and lets DateUtils2.filterByInterval reduce
	 * them with an interval of 120. bindTime shows a label only where the result is above zero.
	 * Returns null for an empty list.
	 */
	private long[] buildTimeArray(ArrayList<ChatMessage> chatMessages) {
		if (CollectionUtils.size(chatMessages) > 0) {
			long[] chatTimes = new long[chatMessages.size()];
			for (int i = 0, len = chatMessages.size(); i < len; i++) {
				chatTimes[i] = chatMessages.get(i).getT();
			}
			return DateUtils2.filterByInterval(chatTimes, 120);
		}
		return null;
	}

	private ArrayList<String> collectImageUrls(ArrayList<ChatMessage> chatMessages) {
		if (CollectionUtils.size(chatMessages) > 0) {
			ArrayList<String> imageUrls = new ArrayList<String>();
			for (ChatMessage chatMessage : chatMessages) {
				// Only picture messages (type 1) are included, each turned into a full URL by the
				// same prefix that buildPictureItem uses.
				if (chatMessage.getContent_type() == 1) {
					imageUrls.add("http://cdn.example/" + chatMessage.getContent());
				}
			}
			return imageUrls;
		}
		return null;
	}

	private void showCopyMenu(final ChatMessage chatMessage) {
		String[] items = {getString(R.string.copy)};
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					ClipboardUtil.copyText(getSelf(), chatMessage.getContent());
					ToastUtils.show2(getSelf(), getString(R.string.have_been_copy_to_clipboard));
				}
			}
		};
		ListDialog.show(this, R.string.choose_operation, items, listener);
	}

	private void showImageViewer(ChatMessage imageMessage) {
		ArrayList<String> imageUrls = collectImageUrls(messages);
		if (CollectionUtils.size(imageUrls) > 0) {
			String currentFile = "http://cdn.example/" + imageMessage.getContent();
			// The current image is found by URL equality. If two picture messages share content,
			// the first one's index is used.
			int currentIndex = imageUrls.indexOf(currentFile);
			ImagePicker.showImages(this, imageUrls, currentIndex);
		}
	}

	private void handleShareMessage(ChatMessage shareMessage) {
		try {
			// Share messages carry JSON in their content. The type picks the target screen,
			// unknown types do nothing, and parse errors are logged and ignored.
			ExtraInfo extraInfo = JsonUtils.readBean(shareMessage.getContent(), ExtraInfo.class);
			if (extraInfo != null) {
				long id = extraInfo.getId();
				String type = extraInfo.getType();
				if (type.equals("share_community")) {
					ActivityNavigator.openCommunityArticles(this, id);
				} else if (type.equals("share_community_article")) {
					ActivityNavigator.openArticleById(this, id);
				} else if (type.equals("share_question")) {
					ActivityNavigator.openQuestionDetail(this, id);
				} else if (type.equals("share_user")) {
					ActivityNavigator.openUserInfo(this, id);
				} else if (type.equals("project_propose")) {
					openProject(id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(this, e.toString());
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.content_layout_chat_input_emotion_imageview:
				hideInputMorePanel();
				// Tapping the emoji button toggles the panel. Opening it hides the keyboard first
				// and waits 80 ms on the UI thread before the panel animates in. Closing it brings
				// the keyboard back.
				if (isEmotionPanelShown) {
					hideEmotionPanel();
					inputMethodManager.showSoftInput(inputEditText, 0);
				} else {
					inputEditText.requestFocus();
					inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
					ThreadUtils.sleep(80L);
					ViewUtils.showWithAnimation(emotionPanel, AnimFactory.panelShowAnimation(180L));
					emotionImageView.setSelected(true);
					isEmotionPanelShown = true;
				}
				break;
			// The same toggle for the input-more panel. Closing it does not bring the keyboard
			// back.
			case R.id.content_layout_chat_input_more_imagebutton:
				hideEmotionPanel();
				if (isInputMoreShown) {
					hideInputMorePanel();
				} else {
					inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
					ThreadUtils.sleep(80L);
					ViewUtils.showWithAnimation(inputMorePanel, AnimFactory.panelShowAnimation(180L));
					moreButton.setImageResource(R.drawable.chat_input_collapse_normal);
					isInputMoreShown = true;
				}
				break;
			case R.id.message_chat_view_back_imageview:
				finish();
				break;
			case R.id.content_layout_chat_input_send_textview:
				sendText(inputEditText.getText().toString());
				break;
			case R.id.message_chat_view_more_imageview:
				// Right-aligns the drop-down 10 px from the screen edge. For example, a 1080 px
				// screen and a 400 px popup give an x offset of 670 from the navigation bar's left
				// edge.
				moreMenuPopup.showAsDropDown(navigationLayout, ScreenUtil.getScreenWidth(getSelf()) - popupWidth - 10, 0);
				break;
		}
	}

	@Override
	public void onRetryClick(View view) {
		loadChatInfo();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled;
		// Back on key down is consumed when a panel is open or the window's soft input state is
		// visible. Only the panels are closed then, and the activity stays open.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
				event.getAction() == KeyEvent.ACTION_DOWN &&
				(windowParams.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE ||
						isEmotionPanelShown || isInputMoreShown)) {
			hideEmotionPanel();
			hideInputMorePanel();
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The input is reset for every result, including a cancelled one.
		resetInput();
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_PICK_IMAGE:
					if (data != null && data.getExtras() != null) {
						ArrayList<String> imagePathArray = data.getStringArrayListExtra("choosed_images_filepath");
						boolean shouldOrigin = data.getBooleanExtra("should_origin", false);
						int count = CollectionUtils.size(imagePathArray);
						if (count > 0) {
							// With should_origin set, the images go through the compressing path
							// in uploadPickedImages. Otherwise the chosen files are uploaded as
							// they are, one or many.
							if (shouldOrigin) {
								uploadPickedImages(imagePathArray);
							} else {
								if (count == 1) {
									uploadSingleImage(imagePathArray.get(0), 1);
								} else {
									uploadImageList(imagePathArray, 1);
								}
							}
						}
					}
					break;
				case REQUEST_CAPTURE:
					ArrayList<String> bitmapFilepathList = new ArrayList<String>();
					// A camera result relies on captureFile, which was set when the capture
					// started or restored from the saved state.
					bitmapFilepathList.add(captureFile.getAbsolutePath());
					uploadPickedImages(bitmapFilepathList);
					break;
				case REQUEST_PROJECT:
					if (data != null && data.getExtras() != null) {
						ChatMessage chatMessage = (ChatMessage) data.getSerializableExtra("message");
						// CreateProjectActivity returns the message it already sent, so it is only
						// appended to the list, not sent again.
						appendMessage(chatMessage);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Routes broadcast intents from YXBroadcastReceiver to the activity. The weak reference keeps
	 * queued messages from holding the activity in memory.
	 */
	private static class MessageHandler extends Handler {
		WeakReference<ChatActivity> activityRef;

		MessageHandler(ChatActivity chatActivity) {
			activityRef = new WeakReference<ChatActivity>(chatActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only Intent payloads are forwarded to handleNewMessage.
			if (msg.obj != null && msg.obj instanceof Intent) {
				ChatActivity instance = activityRef.get();
				instance.handleNewMessage((Intent) msg.obj);
			}
		}
	}

	private class EmotionItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Global emoji index across pages. For example, on page 2 tap position 3 gives 2 *
			// PAGE_SIZE + 3. A position equal to PAGE_SIZE is the cell after the last zero-based
			// emoji slot.
			int i = emotionPage * EmotionUtils.PAGE_SIZE + position;
			// the last cell of each page and index 91 are the delete key
			if (position == EmotionUtils.PAGE_SIZE || i == 91) {
				int cursorPos = inputEditText.getSelectionStart();
				String content = inputEditText.getText().toString();
				// A cursor at 0 has nothing before it, so nothing is deleted.
				if (cursorPos > 0) {
					// Example: in "hi[smile]" with the cursor at 9, the character before it is "]"
					// and the last "[" before it is at 2, so 2..9 is deleted, leaving "hi". A "]"
					// with no "[" before it loses only that one character.
					String etc = content.substring(cursorPos - 1, cursorPos);
					if ("]".equals(etc)) {
						// remove the whole "[name]" emotion code ending at the cursor
						int begin = content.lastIndexOf("[", cursorPos - 1);
						if (begin >= 0) {
							inputEditText.getText().delete(begin, cursorPos);
						} else {
							inputEditText.getText().delete(cursorPos - 1, cursorPos);
						}
					} else {
						inputEditText.getText().delete(cursorPos - 1, cursorPos);
					}
				}
			} else {
				int cursorPos = inputEditText.getSelectionStart();
				String content = inputEditText.getText().toString();
				StringBuilder stringBuilder = new StringBuilder(content);
				// The emoji code goes in at the cursor. The text is cut to 300 characters and
				// re-rendered with emoji images, then the cursor moves past the code, capped at
				// 300. For example, a 7-character code at cursor 5 moves the cursor to 12.
				stringBuilder.insert(cursorPos, EmotionUtils.getEmotionName(i));
				content = stringBuilder.toString();
				content = content.substring(0, Math.min(content.length(), 300));
				inputEditText.setText(EmotionUtils.toEmotionText(getSelf(), content));
				inputEditText.setSelection(Math.min(EmotionUtils.getEmotionName(i).length() + cursorPos,
						300));
			}
		}
	}

	/**
	 * Renders messages as rows. Each row's layout is chosen by content type and by whether the
	 * current user sent it, and recycled views are reused only when they carry a holder for the
	 * same combination.
	 */
	private class MessageAdapter extends BaseAdapter {
		private Context context;
		private int pictureMaxWidth;

		public MessageAdapter(Context context) {
			this.context = context;
			this.pictureMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.chat_content_picture_max_width);
		}

		@Override
		public int getCount() {
			return CollectionUtils.size(messages);
		}

		@Override
		public Object getItem(int index) {
			return messages.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ChatMessage chatMessage = messages.get(position);
			// messageTimes must be the same length as messages, which refreshMessages ensures.
			long chatTime = messageTimes[position];
			View itemView;
			switch (chatMessage.getContent_type()) {
				case 1:
					itemView = buildPictureItem(view, chatMessage, chatTime);
					break;
				case 5:
					// Share types and project proposals get their own layouts. Unknown or
					// unparsable share content is cleared on the message object in the shared list
					// and shown as an empty text row, so later renders and taps see an empty
					// string.
					ExtraInfo extraInfo = JsonUtils.readBean(chatMessage.getContent(), ExtraInfo.class);
					if (extraInfo != null) {
						String type = extraInfo.getType();
						if (type.equals("share_community") ||
								type.equals("share_community_article") ||
								type.equals("share_question") ||
								type.equals("share_user")) {
							itemView = buildShareItem(view, chatMessage, extraInfo, chatTime);
						} else if (type.equals("project_propose")) {
							itemView = buildProjectItem(view, chatMessage, extraInfo, chatTime);
						} else {
							chatMessage.setContent("");
							itemView = buildTextItem(view, chatMessage, chatTime);
						}
					} else {
						chatMessage.setContent("");
						itemView = buildTextItem(view, chatMessage, chatTime);
					}
					break;
				default:
					itemView = buildTextItem(view, chatMessage, chatTime);
					break;
			}
			return itemView;
		}

		private View buildTextItem(View view, ChatMessage chatMessage, long chatTime) {
			// Rows sent by the current user use the right-side layouts and the user's own avatar.
			// All other rows use the left-side layouts.
			boolean isSelf = chatMessage.getFrom_uid() == Long.valueOf(currentUid);
			int contentType = chatMessage.getContent_type();
			TextHolder holder;
			View messageView;
			// A recycled view is reused only if it carries a holder under this exact side, type
			// and kind key. Otherwise a new row is inflated and tagged.
			if (!hasHolder(view, isSelf, contentType, 0)) {
				if (isSelf) {
					messageView = View.inflate(context, R.layout.listview_item_chat_text_right, null);
				} else {
					messageView = View.inflate(context, R.layout.listview_item_chat_text_left, null);
				}
				holder = createTextHolder(messageView);
				setHolder(messageView, holder, isSelf, contentType, 0);
			} else {
				messageView = view;
				holder = (TextHolder) getHolder(view, isSelf, contentType, 0);
			}
			bindTime(holder, chatMessage, chatTime);
			bindAvatarAndContent(holder, chatMessage, chatTime, isSelf);
			holder.textView.setText(EmotionUtils.toEmotionText(context, chatMessage.getContent()));
			return messageView;
		}

		private View buildPictureItem(View view, ChatMessage chatMessage, long chatTime) {
			boolean isSelf = chatMessage.getFrom_uid() == Long.valueOf(currentUid);
			int contentType = chatMessage.getContent_type();
			PictureHolder holder;
			View messageView;
			if (!hasHolder(view, isSelf, contentType, 0)) {
				if (isSelf) {
					messageView = View.inflate(context, R.layout.listview_item_chat_picture_right, null);
				} else {
					messageView = View.inflate(context, R.layout.listview_item_chat_picture_left, null);
				}
				holder = createPictureHolder(messageView);
				setHolder(messageView, holder, isSelf, contentType, 0);
			} else {
				messageView = view;
				holder = (PictureHolder) getHolder(view, isSelf, contentType, 0);
			}
			bindTime(holder, chatMessage, chatTime);
			bindAvatarAndContent(holder, chatMessage, chatTime, isSelf);
			String url = "http://cdn.example/" + chatMessage.getContent();
			int w = pictureMaxWidth;
			// Requests the picture scaled to the configured maximum width of a chat picture.
			url = QiniuUploader.appendWidthParam(url, w);
			ImageLoaderUtils.displayLoading(holder.pictureView, url);
			return messageView;
		}

		private View buildShareItem(View view, ChatMessage chatMessage, ExtraInfo extraInfo, long chatTime) {
			boolean isSelf = chatMessage.getFrom_uid() == Long.valueOf(currentUid);
			int contentType = chatMessage.getContent_type();
			ShareHolder holder;
			View messageView;
			if (!hasHolder(view, isSelf, contentType, 1)) {
				if (isSelf) {
					messageView = View.inflate(context, R.layout.listview_item_chat_share_right, null);
				} else {
					messageView = View.inflate(context, R.layout.listview_item_chat_share_left, null);
				}
				holder = createShareHolder(messageView);
				setHolder(messageView, holder, isSelf, contentType, 1);
			} else {
				messageView = view;
				holder = (ShareHolder) getHolder(view, isSelf, contentType, 1);
			}
			bindTime(holder, chatMessage, chatTime);
			bindAvatarAndContent(holder, chatMessage, chatTime, isSelf);
			holder.shareTitleView.setText(extraInfo.getTitle());
			holder.shareSubtitleView.setText(extraInfo.getSubtitle());
			ImageLoaderUtils.displayLoading(holder.shareImageView, extraInfo.getImg());
			return messageView;
		}

		private View buildProjectItem(View view, ChatMessage chatMessage, ExtraInfo extraInfo, long chatTime) {
			boolean isSelf = chatMessage.getFrom_uid() == Long.valueOf(currentUid);
			int contentType = chatMessage.getContent_type();
			ProjectHolder holder;
			View messageView;
			if (!hasHolder(view, isSelf, contentType, 2)) {
				if (isSelf) {
					messageView = View.inflate(context, R.layout.listview_item_chat_project_right, null);
				} else {
					messageView = View.inflate(context, R.layout.listview_item_chat_project_left, null);
				}
				holder = createProjectHolder(messageView);
				setHolder(messageView, holder, isSelf, contentType, 2);
			} else {
				messageView = view;
				holder = (ProjectHolder) getHolder(view, isSelf, contentType, 2);
			}
			bindTime(holder, chatMessage, chatTime);
			bindAvatarAndContent(holder, chatMessage, chatTime, isSelf);
			// The extra field holds the proposing user's uid as a string. The proposer sees the
			// subtitle and the other side sees the title.
			String uid = extraInfo.getExtra();
			boolean isProjectCreator = uid.equals(currentUid);
			holder.projectTextView.setText(isProjectCreator ? extraInfo.getSubtitle() : extraInfo.getTitle());
			return messageView;
		}

		private void bindTime(MessageHolder holder, ChatMessage chatMessage, long chatTime) {
			// A time entry of 0 or less hides the label, so only rows chosen by filterByInterval
			// show a time.
			if (chatTime > 0L) {
				holder.timeView.setVisibility(View.VISIBLE);
				holder.timeView.setText(DateUtils2.formatRelativeSeconds(chatTime));
			} else {
				holder.timeView.setVisibility(View.GONE);
			}
		}

		private void bindAvatarAndContent(AvatarHolder holder, ChatMessage chatMessage, long chatTime, boolean isSelf) {
			// Own rows take the avatar from myInfo, which was loaded from the local database. Peer
			// rows use the peerInfo from the intent.
			String icon = isSelf ? myInfo.getHead_img() : peerInfo.getHead_img();
			ImageLoaderUtils.displayAvatar(holder.avatarView, icon);
			holder.avatarView.setTag(R.id.listview_item_chat_icon_imageview, chatMessage);
			if (isSelf) {
				holder.avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ActivityNavigator.openUserInfo(context, Long.valueOf(currentUid));
					}
				});
			} else {
				holder.avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ActivityNavigator.openUserInfo(context, peerInfo.getUid());
					}
				});
			}
			// messageClickListener and messageLongClickListener read the message back from this
			// tag.
			holder.contentLayout.setTag(R.id.listview_item_chat_content_rl, chatMessage);
			holder.contentLayout.setOnClickListener(messageClickListener);
			holder.contentLayout.setOnLongClickListener(messageLongClickListener);
		}

		/**
		 * Finds the time, avatar and content views shared by every row layout.
		 */
		private void bindBaseViews(View view, AvatarHolder holder) {
			holder.timeView = (TextView) view.findViewById(R.id.listview_item_chat_time_textview);
			holder.avatarView = (ImageView) view.findViewById(R.id.listview_item_chat_icon_imageview);
			holder.contentLayout = (RelativeLayout) view.findViewById(R.id.listview_item_chat_content_rl);
		}

		private TextHolder createTextHolder(View view) {
			TextHolder holder = new TextHolder();
			bindBaseViews(view, holder);
			holder.textView = (TextView) view.findViewById(R.id.listview_item_chat_text_texview);
			return holder;
		}

		private PictureHolder createPictureHolder(View view) {
			PictureHolder holder = new PictureHolder();
			bindBaseViews(view, holder);
			holder.pictureView = (ImageView) view.findViewById(R.id.listview_item_chat_picture_imageview);
			return holder;
		}

		private ShareHolder createShareHolder(View view) {
			ShareHolder holder = new ShareHolder();
			bindBaseViews(view, holder);
			holder.shareImageView = (ImageView) view.findViewById(R.id.listview_item_chat_share_img_imageview);
			holder.shareTitleView = (TextView) view.findViewById(R.id.listview_item_chat_share_title_textview);
			holder.shareSubtitleView = (TextView) view.findViewById(R.id.listview_item_chat_share_subtitle_textview);
			return holder;
		}

		private ProjectHolder createProjectHolder(View view) {
			ProjectHolder holder = new ProjectHolder();
			bindBaseViews(view, holder);
			holder.projectTextView = (TextView) view.findViewById(R.id.listview_item_chat_project_text_textview);
			return holder;
		}

		/**
		 * A null convertView, or one tagged for another layout combination, has no holder under
		 * this key, so the caller inflates a new row.
		 */
		private boolean hasHolder(View view, boolean isSelf, int contentType, int itemType) {
			return view != null && view.getTag(holderTagKey(isSelf, contentType, itemType)) != null;
		}

		private void setHolder(View view, MessageHolder holder, boolean isSelf, int contentType, int itemType) {
			view.setTag(holderTagKey(isSelf, contentType, itemType), holder);
		}

		private Object getHolder(View view, boolean isSelf, int contentType, int itemType) {
			return view.getTag(holderTagKey(isSelf, contentType, itemType));
		}

		// a distinct view tag key per side, content type and layout kind
		private int holderTagKey(boolean isSelf, int contentType, int itemType) {
			// Worked keys: own text row (isSelf, type 0, kind 0) gives base + 1; peer picture row
			// (type 1, kind 0) gives base + 8; peer share row (type 5, kind 1) gives base + 40 + 2
			// = base + 42.
			int type = 0;
			// isSelf takes bit 0 and itemType values 0 to 2 take bits 1 and 2, which together stay
			// below 8. contentType starts at bit 3, so each combination gets its own offset from
			// the base id.
			type += isSelf ? 1 : 0;
			type += R.id.listview_item_chat_content_rl;
			type += contentType << 3;
			type += itemType << 1;
			return type;
		}

		/**
		 * Holds the message text view.
		 */
		private class TextHolder extends AvatarHolder {
			TextView textView;
		}

		/**
		 * Holds the avatar and the clickable content area that every row layout has.
		 */
		private class AvatarHolder extends MessageHolder {
			ImageView avatarView;
			RelativeLayout contentLayout;
		}

		/**
		 * Holds the picture view.
		 */
		private class PictureHolder extends AvatarHolder {
			ImageView pictureView;
		}

		/**
		 * The base holder with the time label, which bindTime fills for every row kind.
		 */
		private class MessageHolder {
			protected TextView timeView;
		}

		/**
		 * Holds the image, title and subtitle of a shared item's card.
		 */
		private class ShareHolder extends AvatarHolder {
			ImageView shareImageView;
			TextView shareTitleView;
			TextView shareSubtitleView;
		}

		/**
		 * Holds the project text, filled by buildProjectItem.
		 */
		private class ProjectHolder extends AvatarHolder {
			TextView projectTextView;
		}
	}
}
