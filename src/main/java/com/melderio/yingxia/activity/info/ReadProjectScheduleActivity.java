/*
 * Shows one project's schedule as a chat timeline and lets the user post text, photos, camera
 * shots and files into the project's channel. onCreate builds the views and the "more" panel, then
 * loadProjectDetail fetches the project and chains into loadNewerMessages for the first page. The
 * shared messages list, oldest at index 0, is filled by appending newer pages and sent messages
 * and by prepending older pages on pull-to-refresh. ChatAdapter renders that list with one row
 * layout per content type. A broadcast about a new message from the counterpart user arrives
 * through ActivityHandler and triggers an incremental fetch after the last known id.
 */
package com.melderio.yingxia.activity.info;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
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
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.activity.selector.ChooseFileActivity;
import com.melderio.yingxia.activity.selector.ChooseImageActivity;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.callback.UploadCallback;
import com.melderio.yingxia.callback.UploadCallback2;
import com.melderio.yingxia.bean.ChatMessage;
import com.melderio.yingxia.bean.ExtraInfo;
import com.melderio.yingxia.bean.ProjectInfo;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.AnimFactory;
import com.melderio.yingxia.util.BitmapUtils;
import com.melderio.yingxia.util.ClipboardUtil;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.DownloadUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.ProjectStrings;
import com.melderio.yingxia.util.QiniuUploader;
import com.melderio.yingxia.util.StorageUtil;
import com.melderio.yingxia.util.ThreadUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.ViewUtils;
import com.melderio.yingxia.receiver.YXBroadcastReceiver;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.service.api.ProjectApi;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.MsgListView;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.view.ScheduleView;
import com.melderio.yingxia.viewadapter.EmotionPageAdapter;
import com.melderio.yingxia.viewadapter.InputMoreAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReadProjectScheduleActivity extends MyBaseActivity implements View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {
	/**
	 * Intent extra holding the project id as a long; when it is missing, projectId falls back to
	 * 0.
	 */
	public static final String PROJECT_ID_KEY = "project_id";
	
	private static final int REQUEST_CODE_IMAGE = 0;
	
	/**
	 * Grid positions in the "more" panel, also reused as request codes for startActivityForResult
	 * so that onActivityResult can tell which picker returned.
	 */
	private static final int MORE_ITEM_IMAGE = 0;
	private static final int MORE_ITEM_CAMERA = 1;
	private static final int MORE_ITEM_FILE = 2;

	//views
	private ImageView backImageView;
	private ImageView nextStageImageView;
	private TextView projectNameTextView;
	private MsgListView messageListView;
	private NetworkLoadingLayout loadingLayout;
	private EditText inputEditText;
	private TextView sendTextView;
	private ImageButton moreImageButton;
	private View moreInputView;
	private ViewPager morePager;
	
	/**
	 * Target file for the camera picture; kept across recreation through onSaveInstanceState so
	 * the camera result can still find it.
	 */
	private File cameraFile;
	/**
	 * True while the "more" panel is visible; hideMorePanel and the more button read and flip it.
	 */
	private boolean moreShown = false;
	
	private WindowManager.LayoutParams windowParams;
	private InputMethodManager inputMethodManager;
	
	/**
	 * Created on the main thread in initReceiver, so anything posted to it, including the
	 * compression results in sendImages, runs on the UI thread.
	 */
	private ActivityHandler handler;

    private YXBroadcastReceiver messageReceiver;

	
	/**
	 * The other party of the project, taken from the project detail; only broadcasts whose sender
	 * uid matches it cause a reload.
	 */
	private UserInfoSimple counterpartUser;
	private ProjectInfo project;
	
	/**
	 * Label shown for the current user's own messages, chosen by whether the user is party "a";
	 * rows from anyone else get the opposite label.
	 */
	private String myPartyName;
	private String uid;
	private long projectId;
	/**
	 * Chat channel key built from the project id, for example id 42 gives "project:42".
	 */
	private String channelId;

    private ChatAdapter chatAdapter;

	/**
	 * Ordered oldest first: older pages are inserted at index 0 and newer pages and sent messages
	 * are appended at the end.
	 */
	private ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>(); // 聊天记录
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the pending camera file path saved in onSaveInstanceState, so a camera result
		// that arrives after recreation still has a target.
		if (savedInstanceState != null && savedInstanceState.getString("camera_file") != null) {
			cameraFile = new File(savedInstanceState.getString("camera_file"));
		}
		setContentView(R.layout.info_read_project_schedule_view);
		
		initViews();
		initMorePanel();
		initData();
		initReceiver();
		
		// The loading layout covers the content until the first message page succeeds, at which
		// point loadNewerMessages switches it to content.
		loadingLayout.showLoading();
		loadProjectDetail();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notification id 0 each time the screen becomes visible.
		nm.cancel(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (cameraFile != null) {
			outState.putString("camera_file", cameraFile.getAbsolutePath());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Broadcasts a private-message change whenever the screen goes to the background.
		AppBroadcasts.sendPrivateMessageChanged(getSelf());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ImagePicker.unregisterReceiver(this, messageReceiver);
	}

	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.info_read_project_schedule_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		nextStageImageView = (ImageView) findViewById(R.id.info_read_project_schedule_view_next_stage_imageview);
		nextStageImageView.setOnClickListener(this);
		// Hidden until the project is loaded; refreshStageButton decides whether to show it.
		nextStageImageView.setVisibility(View.GONE);
		
		projectNameTextView = (TextView) findViewById(R.id.info_read_project_schedule_view_project_name_textview);
		projectNameTextView.setOnClickListener(this);
		
		messageListView =  (MsgListView) findViewById(R.id.info_read_project_schedule_view_message_listview);
		messageListView.setHeaderMoveRate(1.5f);
		messageListView.setOnTouchListener(inputTouchListener);
		
		loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
		loadingLayout.setOnRetryClickListner(this);
				
		inputEditText = (EditText) findViewById(R.id.content_layout_chat_input_edittext);
		inputEditText.setHint("说点什么吧");
		inputEditText.addTextChangedListener(inputTextWatcher);
		inputEditText.setOnTouchListener(inputTouchListener);
		inputEditText.clearFocus();
		
		sendTextView = (TextView) findViewById(R.id.content_layout_chat_input_send_textview);
		sendTextView.setText(getString(R.string.send));
		sendTextView.setOnClickListener(this);
		// Starts invisible because the field is empty; inputTextWatcher swaps it with the more
		// button once text is typed.
		sendTextView.setVisibility(View.INVISIBLE);
		
		moreImageButton = (ImageButton) findViewById(R.id.content_layout_chat_input_more_imagebutton);
		moreImageButton.setOnClickListener(this);
		moreImageButton.setVisibility(View.VISIBLE);
		
		moreInputView = findViewById(R.id.info_read_project_schedule_view_inputmore_view);
		morePager = (ViewPager) moreInputView.findViewById(R.id.content_layout_input_more_viewpager);
	}
	
	private void initMorePanel() {
		// Strings and icons are paired by index, so the string array must not have more entries
		// than ids; positions 0, 1, 2 must match MORE_ITEM_IMAGE, MORE_ITEM_CAMERA and
		// MORE_ITEM_FILE.
		String[] strs = getResources().getStringArray(R.array.project_schedule_input_more_menu_array);
		int[] ids = new int[] {R.drawable.chat_input_more_photo, R.drawable.chat_input_more_camera, R.drawable.chat_input_more_project};
		
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> map;
		for (int i = 0, count = strs.length; i < count; i++) {
			map = new HashMap<String, Object>();
			map.put("text", strs[i]);
			map.put("image_id", ids[i]);
			items.add(map);
		}
		
		// All items go on a single grid page, so the pager and indicator only ever hold one page.
		View morePage = View.inflate(this, R.layout.content_view_viewpager_input_more, null);
		GridView moreGrid = (GridView) morePage.findViewById(R.id.content_view_viewpager_input_more_gridview);
		moreGrid.setAdapter(new InputMoreAdapter(this, items));
		moreGrid.setOnItemClickListener(moreItemClickListener);
		
		List<View> pages = new ArrayList<View>();
		pages.add(morePage);
		
		PagerAdapter pageAdapter = new EmotionPageAdapter(pages); // 这里复用一下。
		morePager.setAdapter(pageAdapter);
		
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.content_layout_input_more_pageindicator);
		indicator.setViewPager(morePager);
	}
	
	private void initData() {
		uid = AuthStorage.getUid(this);
		projectId = getIntent().getLongExtra(PROJECT_ID_KEY, 0);
		
		// Must be set before any load or send call, since each of them passes channelId.
		channelId = "project:" + projectId;
		
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Kept so dispatchKeyEvent can check the window's soft input mode when back is pressed.
		windowParams = getWindow().getAttributes();

		chatAdapter = new ChatAdapter(this);

		messageListView.setAdapter(chatAdapter);
		// The list is driven only through onRefresh (pulling older history); newer messages arrive
		// by broadcast or by sending.
		messageListView.setOnBottomStyle(false);
		messageListView.setOnRefreshLoadingMoreListener(loadMoreListener);
	}
	
	/**
	 * Shows the stage button only to party "a": stage below 4 shows the next icon, stage 4 shows
	 * the save icon, anything above hides it. For example stage 2 gives next, 4 gives save, 5
	 * gives nothing. Other parties and a null project always see it hidden.
	 */
	private void refreshStageButton() {
		nextStageImageView.setVisibility(View.GONE);
		if (project == null || !project.getMy_party().equals("a")) {
			return;
		}
		
		int stage = project.getStage();
		if (stage < 4) {
			nextStageImageView.setVisibility(View.VISIBLE);
			nextStageImageView.setImageResource(R.drawable.icon_next_normal);
		}
		else if (stage == 4) {
			nextStageImageView.setVisibility(View.VISIBLE);
			nextStageImageView.setImageResource(R.drawable.icon_save_normal);
		}
		else {
			nextStageImageView.setVisibility(View.GONE);
		}
	}
	
	private void notifyAdapter() {
		chatAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Used after a successful send or stage advance: adds the server's message to the end, clears
	 * the input, redraws and scrolls down.
	 */
	private void appendMessage(ChatMessage msg) {
		messages.add(msg);
		
		resetInput();
		notifyAdapter();
		scrollToBottom();
	}
	
	/**
	 * Selects the last row after a 100 ms delay on the list's queue, so the selection is applied
	 * once the list has handled the data change; an empty list is skipped.
	 */
	private void scrollToBottom() {
		if (messages.size() > 0) {
			messageListView.postDelayed(new Runnable() {
				public void run() {
					messageListView.setSelection(messages.size() - 1);
				}
			}, 100);
		}
	}
	
	private void hideMorePanel() {
		if (moreShown) {
			ViewUtils.hideGoneWithAnimation(moreInputView, AnimFactory.panelHideAnimation(180));
			moreImageButton.setImageResource(R.drawable.chat_input_more_icon_nor);
			moreShown = false;
		}
	}
	
	/**
	 * Clears and unfocuses the field, hides the keyboard and closes the more panel, returning the
	 * input bar to its idle state.
	 */
	private void resetInput() {
		inputEditText.setText("");
		inputEditText.clearFocus();
		
		KeyboardUtil.hideKeyboard(this);
		hideMorePanel();
	}
	
	/**
	 * The receiver forwards intents through the handler, which calls handleNewMessageIntent on the
	 * UI thread.
	 */
	private void initReceiver() {
		handler = new ActivityHandler(this);
		messageReceiver = new YXBroadcastReceiver(handler);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melderio.yingxia.ACTION_NEW_PRIVATELETTER_MESSAGE_NOTICE");
		
		AppBroadcasts.registerReceiver(this, messageReceiver, filter);
	}
	
	/**
	 * Only reacts to the new-message action from the counterpart user. If the loading layout is
	 * still up, the whole screen reloads; otherwise it fetches messages newer than the last one
	 * held. With an empty list afterId stays 0, which loadNewerMessages treats as a full initial
	 * load.
	 */
	private void handleNewMessageIntent(Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.melderio.yingxia.ACTION_NEW_PRIVATELETTER_MESSAGE_NOTICE")) { // 新消息
			long senderUid = intent.getLongExtra("sender_uid", 0);
			
			if (counterpartUser != null && senderUid == counterpartUser.getUid()) {
				if (loadingLayout.getVisibility() == View.VISIBLE) {
					loadingLayout.performClick(); // 重新初始化
				}
				else {
					int count = messages.size();
					long afterId = 0;
					if (count > 0) {
						afterId = messages.get(count - 1).getId();
					}
					loadNewerMessages(afterId);
				}
			}
		}
	}
	
	/**
	 * First step of loading: on success it stores the project, derives the party label and
	 * counterpart, fills the title and then loads the first message page; any failure leaves the
	 * loading layout showing its error and retry button.
	 */
	private void loadProjectDetail() {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("id", projectId);

		ProjectApi.getProjectDetail(this, values, new ApiCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				HashMap<String, Object> resultObj = (HashMap<String, Object>) result;

                project = (ProjectInfo) resultObj.get("project");
				// The party is read from the project on every success, so a retry picks up any
				// change.
				myPartyName = project.getMy_party().equals("a") ? "甲方" : "乙方";
                counterpartUser = project.getMy_party().equals("a") ? project.getPartyb_user() : project.getPartya_user();
				refreshStageButton();
				// Project id is zero-padded to eight digits, for example name "Alpha" with id 123
				// shows "Alpha P00000123".
				projectNameTextView.setText(String.format("%s P%08d", project.getName(), project.getId()));
				
				loadNewerMessages(0);
			}

			@Override
			public void onFailure(String err) {
				loadingLayout.showError();
			}

			@Override
			public void onError(int errCode, String err) {
				loadingLayout.showError();
				ToastUtils.show2(getSelf(), err);
				
				// For this one error code the screen closes after showing the message.
				if (errCode == 10702) {
					finish();
				}
			}
		});
	}
	
	/**
	 * Fetches up to 20 messages after afterId. An afterId of 0 or below marks the initial load:
	 * the layout switches to content, the stage button is refreshed and the list is cleared before
	 * adding, and only in that case do failures show the error state. Incremental loads append
	 * silently and ignore failures.
	 */
	private void loadNewerMessages(final long afterId) {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("channel_id", channelId);
		values.put("after_id", afterId);
		values.put("count", 20);
		
		ChatService.loadMessages(this, values, new ApiCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				if (afterId <= 0) {
					loadingLayout.showContent();
					refreshStageButton();
					messages.clear();
				}
				
				ArrayList<ChatMessage> dataArray = (ArrayList<ChatMessage>) result;
				// An empty or null page leaves the list as it is, but the adapter is still
				// notified and the list still scrolls down.
				if (CollectionUtils.size(dataArray) > 0) {
					messages.addAll(dataArray);
				}
				
				notifyAdapter();
				scrollToBottom();
			}

			@Override
			public void onFailure(String err) {
				if (afterId <= 0) {
					loadingLayout.showError();
				}
			}

			@Override
			public void onError(int errCode, String err) {
				if (afterId <= 0) {
					loadingLayout.showError();
					ToastUtils.show2(getSelf(), err);
				}
			}
		});
	}
	
	/**
	 * Pull-to-refresh fetch of up to 20 messages before beforeId, prepended at index 0 so the list
	 * stays oldest first. No scroll to the bottom is done, so the reader's place is not moved.
	 */
	private void loadOlderMessages(long beforeId) {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("channel_id", channelId);
		values.put("before_id", beforeId);
		values.put("count", 20);
		
		ChatService.loadMessages(this, values, new ApiCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				ArrayList<ChatMessage> dataArray = (ArrayList<ChatMessage>) result;
				if (CollectionUtils.size(dataArray) > 0) {
					messages.addAll(0, dataArray);
				}
				// The pull state is ended in every outcome, so the header never stays stuck after
				// a failure.
				messageListView.stopRefresh();
				
				notifyAdapter();
			}

			@Override
			public void onFailure(String err) {
				messageListView.stopRefresh();
			}

			@Override
			public void onError(int errCode, String err) {
				messageListView.stopRefresh();
			}
		});
	}
	
	/**
	 * Asks the server to advance the project one stage; the reply carries both the updated project
	 * and a stage message, which replace the stored project and get appended to the timeline.
	 */
	private void acceptStage() {
		LoadingDialog.show(this, R.string.in_processing);
		
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("id", projectId);
		
		ProjectApi.advanceProjectStage(this, values, new ApiCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				
				HashMap<String, Object> resultObj = (HashMap<String, Object>) result;
				project = (ProjectInfo) resultObj.get("project");
				ChatMessage msg = (ChatMessage) resultObj.get("message");
				
				// The button is refreshed from the new project first, so reaching stage 4 or
				// beyond changes or hides it right away.
				refreshStageButton();
				appendMessage(msg);
			}

			@Override
			public void onFailure(String err) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), err);
			}

			@Override
			public void onError(int errCode, String err) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), err);
			}
		});
	}
	
	/**
	 * Sends plain text as content type 0, the type the adapter renders as a text row; the send
	 * button is only visible while the field has text.
	 */
	private void sendTextMessage(String content) {
		LoadingDialog.show(this, R.string.in_sending);
		
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("channel_id", channelId);
		values.put("content_type", 0);
		values.put("content", content);
		
		ChatService.sendChannelMessage(this, values, new ApiCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				
				HashMap<String, Object> resultObj = (HashMap<String, Object>) result;
				ChatMessage msg = (ChatMessage) resultObj.get("message");
				
				appendMessage(msg);
			}

			@Override
			public void onFailure(String err) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), err);
			}

			@Override
			public void onError(int errCode, String err) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), err);
			}
		});
	}
	
	/**
	 * Posts an already uploaded file: content holds the upload key, and name, modification time
	 * and size travel with it. The stored size is later compared with the local copy in openFile
	 * to decide whether a download is needed.
	 */
	private void sendFileMessage(File file, String qiniuKey, int type) {
		LoadingDialog.show(this, R.string.in_sending);
		
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("channel_id", channelId);
		values.put("content", qiniuKey);
		values.put("content_type", type);

		values.put("filename", file.getName());
		values.put("t_file", file.lastModified());
		values.put("size", file.length());
		
		ChatService.sendChannelMessage(this, values, new ApiCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				
				HashMap<String, Object> resultObj = (HashMap<String, Object>) result;
				ChatMessage msg = (ChatMessage) resultObj.get("message");
				
				appendMessage(msg);
			}

			@Override
			public void onFailure(String err) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), err);
			}

			@Override
			public void onError(int errCode, String err) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), err);
			}
		});
	}
	
	/**
	 * Compresses each chosen image on a background thread, dropping any path for which compression
	 * returns an empty result, then goes back to the UI thread through handler. One surviving
	 * image goes through uploadImage, several go through uploadImages, and if none survive the
	 * dialog just closes.
	 */
	private void sendImages(final ArrayList<String> imageFilePaths) {
		LoadingDialog.show(this, R.string.in_processing);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> compressedPaths = new ArrayList<String>(imageFilePaths.size());
				for (String path : imageFilePaths) {
					String filepath = BitmapUtils.compressImageFile(path, 524288L, 720);
					if (!TextUtils.isEmpty(filepath)) {
						compressedPaths.add(filepath);
					}
				}
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						LoadingDialog.dismiss();
						
						if (compressedPaths.size() == 1) {
							uploadImage(compressedPaths.get(0), 1);
						}
						else if (compressedPaths.size() > 1) {
							uploadImages(compressedPaths, 1);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Uploads several files in one batch; per-file success does nothing, and only onAllComplete
	 * sends one channel message per uploaded file, each with the given content type.
	 */
	private void uploadImages(ArrayList<String> images, final int type) {
		LoadingDialog.show(this, R.string.in_updating);
		
		ArrayList<File> fileArray = new ArrayList<File>();
		for (String path : images) {
			fileArray.add(new File(path));
		}
		
		QiniuUploader.uploadFiles(this, uid, fileArray, "chat", new UploadCallback() {
			@Override
			public void onSuccess(Object msg) {
			}

			@Override
			public void onFailure(String err) {
				LoadingDialog.showMessage(getSelf(), err);
			}

			@Override
			public void onError(int errCode, String err) {
				LoadingDialog.showMessage(getSelf(), err);
			}

			@Override
			public void onFail() {
				LoadingDialog.dismiss();
				ToastUtils.showResource(getSelf(), R.string.upload_fail);
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public void onAllComplete(Object result) {
				LoadingDialog.dismiss();

				ArrayList<HashMap<String, Object>> uploadResult = (ArrayList<HashMap<String, Object>>) result;
				// Each result entry pairs the local File with its upload key; sendFileMessage runs
				// once per entry, so a three-image batch produces three messages.
				for (HashMap<String, Object> obj : uploadResult) {
	                File file = (File) obj.get("file");
	                String qiniuKey = (String) obj.get("key");
	                
	                sendFileMessage(file, qiniuKey, type);
				}
			}
		});
	}
	
	/**
	 * Uploads one file and on success posts it as a channel message of the given type: 1 for
	 * images, 9 for generic files.
	 */
	private void uploadImage(String image, final int type) {
		LoadingDialog.show(this, R.string.in_updating);
		
		final File file = new File(image);
		QiniuUploader.uploadFile(this, uid, file, "chat", new UploadCallback2() {
			@Override
			public void onFailure(String err) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), err);
			}

			@Override
			public void onError(int errCode, String err) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), err);
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				// The dialog shows the success text briefly until sendFileMessage replaces it with
				// the sending text.
				LoadingDialog.show(getSelf(), R.string.upload_success);
				
				HashMap<String, Object> uploadResult = (HashMap<String, Object>) result;
                File file = (File) uploadResult.get("file");
                String qiniuKey = (String) uploadResult.get("key");
                
                sendFileMessage(file, qiniuKey, type);
			}

			@Override
			public void onFail() {
				LoadingDialog.dismiss();
				ToastUtils.showResource(getSelf(), R.string.upload_fail);
			}

			@Override
			public void onProgress(File file, long current, long total) {
				// Percent is computed with integer math, for example 256 of 1024 bytes gives 25
				// and the dialog reads the uploading text followed by "25%".
				Long percent = current * 100 / total;
				LoadingDialog.showMessage(getSelf(), String.format("%s  %d%%", getString(R.string.in_updating), percent));
			}
		});
	}
	
	
	/**
	 * Single-item menu; choosing it copies the message's text content to the clipboard.
	 */
	private void showCopyMenu(final ChatMessage msg) {
		String[] items = new String[]{getString(R.string.copy)};
		
		ListDialog.show(this, R.string.choose_operation, items, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					ClipboardUtil.copyText(getSelf(), msg.getContent());
					ToastUtils.show2(getSelf(), getString(R.string.have_been_copy_to_clipboard));
				}
			}
		});
	}
	
	private void confirmNextStage() {
		// The prompt text depends on the current stage; only confirming calls acceptStage,
		// cancelling only closes the dialog.
		ConfirmDialog.show(this, R.string.prompt, ProjectStrings.getStageReviewPrompt(project.getStage()), R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						acceptStage();
					}
				});
			}
	
	/**
	 * Builds full image URLs for every type-1 message in list order, so the viewer can page
	 * through all pictures in the chat; an empty or null input returns null instead of an empty
	 * list.
	 */
	private ArrayList<String> collectImageUrls(ArrayList<ChatMessage> itemsArray) {
		if (CollectionUtils.size(itemsArray) > 0) {
			ArrayList<String> images = new ArrayList<String>();

			for (ChatMessage item : itemsArray) {
				if (item.getContent_type() == 1) {
					images.add("http://cdn.example/" + item.getContent());
				}
			}
			
			return images;
		}
		
		return null;
	}
	
	private void showImage(ChatMessage msg) {
		ArrayList<String> images = collectImageUrls(messages);
		if (CollectionUtils.size(images) > 0) {
			// The start index is the position of the tapped message's URL among all image URLs;
			// with repeated content the first match is used.
			ImagePicker.showImages(this, images, images.indexOf("http://cdn.example/" + msg.getContent()));
		}
	}
	/**
	 * Keeps only the last path segment, for example "a/b/report.pdf" becomes "report.pdf", so a
	 * stored file name cannot point into another directory.
	 */
	private static String localFileName(String filename) {
		if (filename == null) {
			return null;
		}
		return new File(filename).getName();
	}
	
	/**
	 * Opens a file message from the download folder when a local copy exists with exactly the size
	 * recorded in the message; otherwise it deletes any stale copy and queues a download to that
	 * same path, so a later tap opens it.
	 */
	private void openFile(ChatMessage msg) {
		String filename = localFileName(msg.getFilename());
		// Names that reduce to empty, "." or ".." would resolve to the folder itself, so they are
		// rejected before a path is built.
		if (filename != null && (filename.length() == 0 || filename.equals(".") || filename.equals(".."))) {
			ToastUtils.showResource(this, R.string.open_file_failure_prompt);
			return;
		}
		String path = StorageUtil.getDownloadFilePath(filename);
		// A null path means no usable storage, reported to the user without attempting anything.
		if (path == null) {
			ToastUtils.showResource(this, R.string.unavailable_sdcard_status);
		}
		else {
			File file = new File(path);
			if (file.exists() && file.length() == msg.getSize()) { // 已经下过载了
				try {
					ImagePicker.openFile(this, file);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.showResource(this, R.string.open_file_failure_prompt);
				}
			}
			else {
				if (file.exists()) { // 删除旧的
					file.delete();
				}
				
				ToastUtils.showResource(this, R.string.in_downloading);
				DownloadUtils.enqueueDownload(this, Uri.parse("http://cdn.example/" + msg.getContent()), Uri.fromFile(file));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.info_read_project_schedule_view_back_imageview:
				finish();
				break;
			case R.id.info_read_project_schedule_view_next_stage_imageview:
				AnalyticsEvents.onEvent(getSelf(), "projectschedule_nextstage_cli");
				
				confirmNextStage();
				break;
			case R.id.info_read_project_schedule_view_project_name_textview:  {
				AnalyticsEvents.onEvent(getSelf(), "projectschedule_detail_cli");

				Intent projectDetail = new Intent(getSelf(), ReadProjectDetailActivity.class);
				projectDetail.putExtra("project_id", projectId);
				startActivity(projectDetail);
				break;
			}
			// The more button toggles the panel; when opening, the keyboard is hidden first and
			// there is an 80 ms pause before the panel animates in.
			case R.id.content_layout_chat_input_more_imagebutton:
				if (moreShown) {
					hideMorePanel();
				}
				else {
					inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
					ThreadUtils.sleep(80);
					
					ViewUtils.showWithAnimation(moreInputView, AnimFactory.panelShowAnimation(180));
					moreImageButton.setImageResource(R.drawable.chat_input_collapse_normal);
					moreShown = true;
				}
				break;
			case R.id.content_layout_chat_input_send_textview:
				AnalyticsEvents.onEvent(getSelf(), "projectschedule_publishtext_cli");

				// The raw field text is sent as it is; the field is only cleared after the server
				// accepts it, inside appendMessage.
				sendTextMessage(inputEditText.getText().toString());
				break;
			default:
		}
	}
	
	@Override
	public void onRetryClick(View v) {
		// Retry restarts the full chain from the project detail, which also reloads the first
		// message page.
		loadProjectDetail();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on key down is consumed while the more panel is open or the window's soft input
		// mode is visible, and it only closes the panel; otherwise back behaves normally.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if ((windowParams.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) || moreShown) {
				hideMorePanel();
				return true;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The input is reset for every returning picker, including cancelled ones.
		resetInput();

		if (resultCode == RESULT_OK) { // 如果用户操作是成功的
			switch (requestCode) {
				case MORE_ITEM_IMAGE:
					if (data != null && data.getExtras() != null) {
						ArrayList<String> choosedImages = data.getStringArrayListExtra("choosed_images_filepath");
						boolean shouldOrigin = data.getBooleanExtra("should_origin", false);
						
						int count = CollectionUtils.size(choosedImages);
						if (count > 0) {
							// When should_origin is true the images go through compression in
							// sendImages; otherwise the chosen paths are uploaded as they are, one
							// through uploadImage and several through uploadImages.
							if (shouldOrigin) {
								sendImages(choosedImages);
							}
							else {
								if (count == 1) {
									uploadImage(choosedImages.get(0), 1);
								}
								else {
									uploadImages(choosedImages, 1);
								}
							}
						}
					}
					break;
				case MORE_ITEM_CAMERA: {
					ArrayList<String> images = new ArrayList<String>();
					// Camera photos always go through compression before upload.
					images.add(cameraFile.getAbsolutePath());
					sendImages(images);
					break;
				}
				case MORE_ITEM_FILE:
					if (data != null && data.getExtras() != null) {
						String filePath = data.getStringExtra("file_path");
						// Generic files reuse the single-file upload path with content type 9,
						// which the adapter shows as a file row.
						uploadImage(filePath, 9);
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Grid positions match the MORE_ITEM constants, and each choice starts its picker with the
	 * same constant as request code so onActivityResult can route the result.
	 */
	private AdapterView.OnItemClickListener moreItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent;
			
			switch (position) {
				case MORE_ITEM_IMAGE:
					AnalyticsEvents.onEvent(getSelf(), "projectschedule_publishimage_cli");

					intent = new Intent(getSelf(), ChooseImageActivity.class);
					// The image chooser is limited to three images per pick.
					intent.putExtra("max_num", 3);
					startActivityForResult(intent, MORE_ITEM_IMAGE);
					break;
				case MORE_ITEM_CAMERA:
					AnalyticsEvents.onEvent(getSelf(), "projectschedule_publishimage_cli");

					String filePath = StorageUtil.createImagePath(uid);
					if (filePath == null) {
						ToastUtils.showResource(getSelf(), R.string.unavailable_sdcard_status);
					}
					else {
						// The camera writes to this file; it is kept in a field because the result
						// intent does not carry the path.
						cameraFile = new File(filePath);
	
						ImagePicker.takePhoto(getSelf(), Uri.fromFile(cameraFile), MORE_ITEM_CAMERA);
					}
					break;
				case MORE_ITEM_FILE:
					AnalyticsEvents.onEvent(getSelf(), "projectschedule_publishfile_cli");

					intent = new Intent(getSelf(), ChooseFileActivity.class);
					startActivityForResult(intent, MORE_ITEM_FILE);
					break;
			}
		}
	};
	
	/**
	 * Tapping the field closes the panel and raises the keyboard, while touching the message list
	 * hides both. Returning false lets the views still handle the touch normally.
	 */
	private View.OnTouchListener inputTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
				case R.id.content_layout_chat_input_edittext:
					hideMorePanel();
					inputMethodManager.showSoftInput(inputEditText, 0);
					break;
				case R.id.info_read_project_schedule_view_message_listview:
					inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
					hideMorePanel();
					break;
			}
			
			return false;
		}
	};
	
	/**
	 * Shows the send button and hides the more button while there is text, and swaps them back
	 * when the field becomes empty.
	 */
	private TextWatcher inputTextWatcher = new SimpleTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.toString().length() > 0) {
				ViewUtils.showWithAnimation(sendTextView, AnimFactory.showAnimation(80));
				ViewUtils.hideInvisibleWithAnimation(moreImageButton, AnimFactory.hideAnimation(80));
			}
			else {
				ViewUtils.hideInvisibleWithAnimation(sendTextView, AnimFactory.hideAnimation(80));
				ViewUtils.showWithAnimation(moreImageButton, AnimFactory.showAnimation(80));
			}
		}
	};
	
	/**
	 * The tapped message comes from the view tag set in bindClickTag; only text messages offer the
	 * copy menu.
	 */
	private View.OnLongClickListener textLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			ChatMessage item = (ChatMessage) v.getTag(R.id.listview_item_schedule_text_texview);
			
			if (item.getContent_type() == 0) {
				showCopyMenu(item);
			}
			
			return false;
		}
	};
	
	/**
	 * Reads the message from the picture view's tag and opens the image viewer for type-1
	 * messages.
	 */
	private View.OnClickListener pictureClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ChatMessage item = (ChatMessage) v.getTag(R.id.listview_item_schedule_picture_imageview);
			
			if (item.getContent_type() == 1) {
				showImage(item);
			}
		}
	};
	
	/**
	 * Reads the message from the file icon's tag and opens or downloads type-9 messages.
	 */
	private View.OnClickListener fileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AnalyticsEvents.onEvent(getSelf(), "projectschedule_downloadfile_cli");

			ChatMessage item = (ChatMessage) v.getTag(R.id.listview_item_schedule_file_icon_imageview);
			
			if (item.getContent_type() == 9) {
				openFile(item);
			}
		}
	};
	
	private MsgListView.RefreshListener loadMoreListener = new MsgListView.RefreshListener() {
		@Override
		public void onLoadMore() {
			
		}
		
		// Pulling down loads history older than the first held message; with an empty list there
		// is nothing to anchor on, so the pull is ended at once.
		@Override
		public void onRefresh() {
			if (messages.size() > 0) {
				long beforeId = messages.get(0).getId();
				loadOlderMessages(beforeId);
			}
			else {
				messageListView.stopRefresh(); // 没有历史聊天记录时，直接取消下拉状态
			}
		}
	};

    /**
     * Holds the activity only weakly so a pending message does not keep a finished activity alive;
     * only messages whose obj is an Intent are forwarded, and nothing happens once the activity
     * has been collected.
     */
    private static class ActivityHandler extends Handler {
        WeakReference<ReadProjectScheduleActivity> activityRef;

        ActivityHandler(ReadProjectScheduleActivity activity) {
            activityRef = new WeakReference<ReadProjectScheduleActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null && msg.obj instanceof Intent) {
            	ReadProjectScheduleActivity activity = activityRef.get();
            	if (activity != null) {
            		activity.handleNewMessageIntent((Intent) msg.obj);
            	}
            }
        }
    }

	/**
	 * Adapter over the outer messages list; each row is reused only when the recycled view carries
	 * a holder tagged for the same content type and node size, otherwise a new row is inflated.
	 */
	private class ChatAdapter extends BaseAdapter {
		private Context context;
		
		private int pictureMaxWidth;

		public ChatAdapter(Context context) {
			this.context = context;
			pictureMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.project_schedule_picture_max_width);
		}
		
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, which shift whenever older messages are prepended.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatMessage item = (ChatMessage) getItem(position);
			
			View result;
			int contentType = item.getContent_type();
			switch (contentType) {
				case 1:
					result = createPictureView(convertView, item, position);
					break;
				case 0:
					result = createTextView(convertView, item, position);
					break;
				// Type 5 carries JSON extras: only a readable extra of type "project_stage" gets
				// the large stage row, anything else falls back to a text row.
				case 5: {
					ExtraInfo ext = JsonUtils.readBean(item.getContent(), ExtraInfo.class);
					if (ext == null || !ext.getType().equals("project_stage")) {
						result = createTextView(convertView, item, position);
					}
					else {
						result = createStageView(convertView, item, ext, position);
					}
					break;
				}
				case 9:
					result = createFileView(convertView, item, position);
					break;
				// Unknown content types are shown as text rows.
				default:
					result = createTextView(convertView, item, position);
					break;
			}
			
			return result;
		}
		
		private View createStageView(View convertView, ChatMessage item, ExtraInfo ext, int position) {
			View root = convertView;

			final int contentType = item.getContent_type();
			// Stage rows are the only ones drawn with the larger timeline node.
			final boolean isBigNode = true;
			StageViewHolder holder;
			if (!hasHolder(root, isBigNode, contentType)) {
				root = View.inflate(context, R.layout.listview_item_schedule_stage, null);
				
				holder = createStageHolder(root);
				setHolder(root, holder, isBigNode, contentType);
			}
			else {
				holder = (StageViewHolder) getHolder(root, isBigNode, contentType);
			}
			
			bindTime(holder, item, isBigNode, position);
			bindClickTag(holder, item);
			
			// The stage row shows only the title from the extras, not the sender.
			holder.stageTextView.setText(ext.getTitle());
			
			return root;
		}
		
		private View createTextView(View convertView, ChatMessage item, int position) {
			View root = convertView;

			final int contentType = item.getContent_type();
			final boolean isBigNode = false;
			TextViewHolder holder;
			if (!hasHolder(root, isBigNode, contentType)) {
				root = View.inflate(context, R.layout.listview_item_schedule_text, null);
				
				holder = createTextHolder(root);
				setHolder(root, holder, isBigNode, contentType);
			}
			else {
				holder = (TextViewHolder) getHolder(root, isBigNode, contentType);
			}
			
			bindTime(holder, item, isBigNode, position);
			bindClickTag(holder, item);
			
			// 判断发送者属于哪方
			String party = item.getFrom_uid() == Long.valueOf(uid) ? myPartyName : (myPartyName.equals("甲方") ? "乙方" : "甲方");
			
			holder.contentTextView.setText(String.format("%s：%s", party, item.getContent()));
			
			return root;
		}
		
		private View createPictureView(View convertView, ChatMessage item, int position) {
			View root = convertView;

			final int contentType = item.getContent_type();
			final boolean isBigNode = false;
			PictureViewHolder holder;
			if (!hasHolder(root, isBigNode, contentType)) {
				root = View.inflate(context, R.layout.listview_item_schedule_picture, null);
				
				holder = createPictureHolder(root);
				setHolder(root, holder, isBigNode, contentType);
			}
			else {
				holder = (PictureViewHolder) getHolder(root, isBigNode, contentType);
			}
			
			bindTime(holder, item, isBigNode, position);
			bindClickTag(holder, item);
			
			// The image URL gets a width parameter for the configured maximum width before it is
			// loaded into the row.
			String url = QiniuUploader.appendWidthParam("http://cdn.example/" + item.getContent(), pictureMaxWidth);
			ImageLoaderUtils.displayLoading(holder.pictureView, url);
			
			return root;
		}
		
		private View createFileView(View convertView, ChatMessage item, int position) {
			View root = convertView;

			final int contentType = item.getContent_type();
			final boolean isBigNode = false;
			FileViewHolder holder;
			if (!hasHolder(root, isBigNode, contentType)) {
				root = View.inflate(context, R.layout.listview_item_schedule_file, null);
				
				holder = createFileHolder(root);
				setHolder(root, holder, isBigNode, contentType);
			}
			else {
				holder = (FileViewHolder) getHolder(root, isBigNode, contentType);
			}
			
			bindTime(holder, item, isBigNode, position);
			bindClickTag(holder, item);
			
			// 判断发送者属于哪方
			String party = item.getFrom_uid() == Long.valueOf(uid) ? myPartyName : (myPartyName.equals("甲方") ? "乙方" : "甲方");
			String filename = item.getFilename();
			// The icon is chosen from the file name, and the size line is formatted from the size
			// stored in the message.
			int icon = StorageUtil.getFileIconResId(context, filename);
			
			holder.nameView.setText(String.format("%s：%s", party, item.getFilename()));
			holder.iconView.setImageResource(icon);
			holder.sizeView.setText(StorageUtil.formatFileSize(item.getSize()));
			
			return root;
		}
		
		/**
		 * Sets the relative time and trims the timeline so it starts at the first row and ends at
		 * the last. With three rows, row 0 hides its top line and row 2 its bottom line; a single
		 * row hides both.
		 */
		private void bindTime(ViewHolder holder, ChatMessage item, boolean isBigNode, int position) {
			holder.timeView.setText(DateUtils2.formatRelativeSeconds(item.getT()));
			holder.scheduleView.setHiddenTopLine(position == 0);
			holder.scheduleView.setHiddenBottomLine(position == getCount() - 1);
			holder.scheduleView.setShouldBiggerNode(isBigNode);
		}
		
		/**
		 * Tags the tappable view with its current message under the view's own id, so listeners on
		 * recycled rows always act on the message now shown. Stage rows get no tag or listener.
		 */
		private void bindClickTag(ViewHolder holder, ChatMessage item) {
			if (holder instanceof TextViewHolder) {
				TextViewHolder vh = (TextViewHolder) holder;
				vh.contentTextView.setTag(R.id.listview_item_schedule_text_texview, item);
				vh.contentTextView.setOnLongClickListener(textLongClickListener);
			}
			else if (holder instanceof PictureViewHolder) {
				PictureViewHolder vh = (PictureViewHolder) holder;
				vh.pictureView.setTag(R.id.listview_item_schedule_picture_imageview, item);
				vh.pictureView.setOnClickListener(pictureClickListener);
			}
			else if (holder instanceof FileViewHolder) {
				FileViewHolder vh = (FileViewHolder) holder;
				vh.iconView.setTag(R.id.listview_item_schedule_file_icon_imageview, item);
				vh.iconView.setOnClickListener(fileClickListener);
			}
		}
		
		/**
		 * Shared by every holder factory, since all row layouts contain the same time and timeline
		 * views.
		 */
		private void bindTimeViews(View root, ViewHolder holder) {
			holder.timeView = (TextView) root.findViewById(R.id.listview_item_schedule_time_textview);
			holder.scheduleView = (ScheduleView) root.findViewById(R.id.listview_item_schedule_schedule_view);
		}
				
		private StageViewHolder createStageHolder(View root) {
			StageViewHolder holder = new StageViewHolder();

			bindTimeViews(root, holder);
			holder.stageTextView = (TextView) root.findViewById(R.id.listview_item_schedule_stage_texview);
			
			return holder;
		}
		
		private TextViewHolder createTextHolder(View root) {
			TextViewHolder holder = new TextViewHolder();

			bindTimeViews(root, holder);
			holder.contentTextView = (TextView) root.findViewById(R.id.listview_item_schedule_text_texview);
			
			return holder;
		}
		
		private PictureViewHolder createPictureHolder(View root) {
			PictureViewHolder holder = new PictureViewHolder();
			
			bindTimeViews(root, holder);
			holder.pictureView = (ImageView) root.findViewById(R.id.listview_item_schedule_picture_imageview);
			
			return holder;
		}
		
		private FileViewHolder createFileHolder(View root) {
			FileViewHolder holder = new FileViewHolder();
			
			bindTimeViews(root, holder);
			holder.nameView = (TextView) root.findViewById(R.id.listview_item_schedule_file_name_texview);
			holder.iconView = (ImageView) root.findViewById(R.id.listview_item_schedule_file_icon_imageview);
			holder.sizeView = (TextView) root.findViewById(R.id.listview_item_schedule_file_size_textview);
			
			return holder;
		}
		
		// tag key for the holder, distinct per content type and node size
		private int holderTagKey(boolean isBigNode, int contentType) {
			return (isBigNode ? 1 : 0) + 2130837724 + (contentType << 1);
		}
		
		/**
		 * A null recycled view, or one tagged under a different key, means a fresh row must be
		 * inflated.
		 */
		private boolean hasHolder(View root, boolean isBigNode, int contentType) {
			return root != null && root.getTag(holderTagKey(isBigNode, contentType)) != null;
		}
		
		private void setHolder(View root, ViewHolder holder, boolean isBigNode, int contentType) {
			root.setTag(holderTagKey(isBigNode, contentType), holder);
		}
		
		private Object getHolder(View root, boolean isBigNode, int contentType) {
			return root.getTag(holderTagKey(isBigNode, contentType));
		}
		
		/**
		 * Base holder for the time label and timeline view present in every row; subclasses add
		 * the type-specific views.
		 */
		private class ViewHolder {
			TextView timeView;
			ScheduleView scheduleView;
		}
		
		private class StageViewHolder extends ViewHolder {
			TextView stageTextView;
		}
		
		private class TextViewHolder extends ViewHolder {
			TextView contentTextView;
		}
		
		private class PictureViewHolder extends ViewHolder {
			ImageView pictureView;
		}
		
		private class FileViewHolder extends ViewHolder {
			TextView nameView;
			ImageView iconView;
			TextView sizeView;
		}
	}
}
