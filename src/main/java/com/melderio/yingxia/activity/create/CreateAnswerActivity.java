/*
 * Lets the user write an answer to one question, with up to three images and up to three file
 * attachments, and submit it to the server. Images and files are uploaded before submission, and
 * only the returned URLs are kept in the image path list and the attachment list. A per-question
 * draft is loaded when the screen opens. On every pause the draft is either saved or deleted,
 * depending on the shouldSaveDraft flag, which the exit dialog and a successful submit set. Image
 * work runs on a worker thread and posts back through the handler. The two adapters read the
 * activity's lists directly, so each change to a list is followed by notifyDataSetChanged.
 */
package com.melderio.yingxia.activity.create;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.callback.UploadCallback;
import com.melderio.yingxia.callback.UploadCallback2;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.activity.selector.ChooseFileActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.AnswerDraft;
import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.FileInfo;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.service.database.AnswerDraftDao;
import com.melderio.yingxia.util.BitmapUtils;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.QiniuUploader;
import com.melderio.yingxia.util.StorageUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.ViewUtils;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.GridViewForScrollView;
import com.melderio.yingxia.view.ListViewForScrollView;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 创建回答
 *
 */
public class CreateAnswerActivity extends MyBaseActivity implements View.OnClickListener {
	/**
	 * Intent extras this screen reads: the id of the question being answered, and its title, which
	 * is stored in the draft.
	 */
	public static final String EXTRA_QUESTION_ID = "question_id";
	public static final String EXTRA_QUESTION_TITLE = "question_title";
	
	/**
	 * Result extras set on RESULT_OK after a successful submit: the created AnswerInfo and the new
	 * answer count for the question.
	 */
	public static final String EXTRA_NEW_ANSWER_INFO = "new_answer_info";
	public static final String EXTRA_COUNT_ANSWER = "count_answer";
	public static final String EXTRA_LATEST_ANSWER = "t_latest_answer";
	
	/** 选择系统图片的requestCode */
	private static final int REQUEST_CODE_PICK_IMAGE = 0;
	/** 选择系统照相的requestCode */
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_VIDEO = 2;
	private static final int REQUEST_CODE_SHOOTING = 3;
	private static final int REQUEST_CODE_CHOOSE_FILE = 4;
	
	/**
	 * Read in onPause. When true, the current input is written as a draft; when false, the
	 * question's draft is deleted. It is set to false only by the "do not save" choice and by a
	 * successful submit.
	 */
	private boolean shouldSaveDraft = true;
	private String userId;
	private AnswerDraftDao draftManager;
	private long questionId;
	private String questionTitle;
	/**
	 * Target file for the camera capture. It must survive activity recreation, because
	 * onActivityResult reads it to find the photo.
	 */
	private File cameraFile;
	
	private ImageView backImageView;
	private TextView submitTextView;
	private ScrollView scrollView;
	private EditText contentEditText;
	
	private GridViewForScrollView imagesGridView;
	private ListViewForScrollView filesListView;
	
	private ImageView imageMenuView;
	private ImageView cameraMenuView;
	private ImageView videoMenuView;
	private ImageView shootingMenuView;
	private ImageView attachmentMenuView;
	
	private String content;
	/**
	 * Holds the upload URLs returned by the uploader, or paths restored from a draft, never local
	 * files that are still pending. The count is capped at three by addImage, takePhoto and the
	 * grid.
	 */
	private ArrayList<String> imagePaths = new ArrayList<String>();
	/**
	 * Attachments that are already uploaded, each with its URL, name and byte size. They are shown
	 * by fileAdapter and serialized to JSON on submit.
	 */
	private ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
	private ImageAdapter imageAdapter;
	private FileInfoAdapter fileAdapter;
	/**
	 * Created on the main thread, so the runnables that compressAndUploadImages posts from its
	 * worker thread run on the UI thread.
	 */
	private Handler handler = new Handler();
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target saved in onSaveInstanceState. Without it, a recreated
		// activity would have a null cameraFile when the camera result arrives.
		if (savedInstanceState != null && savedInstanceState.getString("camera_file") != null) {
			cameraFile = new File(savedInstanceState.getString("camera_file"));
		}
		setContentView(R.layout.create_create_answer_view);
		initViews();
		initData();
		// Order matters: initData fills content and the lists from the draft before restoreContent
		// puts the text in the field, and the submit state is computed only after both.
		restoreContent();
		updateSubmitState();
		ViewUtils.scrollToTopDelayed(scrollView, 300L);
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
		// Runs on every pause, not only on exit, so the draft is written even when the user just
		// leaves the app. After "do not save" or a submit, the stored draft is removed and
		// listeners are told that it changed.
		if (shouldSaveDraft) {
			saveDraft();
		} else {
			draftManager.delete2(questionId);
			AppBroadcasts.sendAnswerDraftChanged(getSelf());
		}
	}
	
	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.create_create_answer_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		submitTextView = (TextView) findViewById(R.id.create_create_answer_view_submit_textview);
		// Starts disabled; updateSubmitState enables it once there is text or an image.
		submitTextView.setEnabled(false);
		submitTextView.addTextChangedListener(contentWatcher);
		submitTextView.setOnClickListener(this);
		
		scrollView = (ScrollView) findViewById(R.id.create_create_answer_view_scrollview);
		
		contentEditText = (EditText) findViewById(R.id.create_create_answer_view_input_edittext);
		contentEditText.addTextChangedListener(contentWatcher);
		
		imagesGridView = (GridViewForScrollView) findViewById(R.id.create_create_answer_view_images_gridview);
		filesListView = (ListViewForScrollView) findViewById(R.id.create_create_answer_view_files_listview);
		
		imageMenuView = (ImageView) findViewById(R.id.create_create_answer_view_bottom_menu_image_image);
		imageMenuView.setOnClickListener(this);
		cameraMenuView = (ImageView) findViewById(R.id.create_create_answer_view_bottom_menu_camera_image);
		cameraMenuView.setOnClickListener(this);
		videoMenuView = (ImageView) findViewById(R.id.create_create_answer_view_bottom_menu_video_image);
		videoMenuView.setOnClickListener(this);
		shootingMenuView = (ImageView) findViewById(R.id.create_create_answer_view_bottom_menu_shooting_image);
		shootingMenuView.setOnClickListener(this);
		attachmentMenuView = (ImageView) findViewById(R.id.create_create_answer_view_bottom_menu_attachement_imageview);
		attachmentMenuView.setOnClickListener(this);
	}
	
	private void initData() {
		userId = AuthStorage.getUid(this);
		draftManager = AnswerDraftDao.getInstance(this);
		// Defaults to -1 when the extra is missing. The draft lookup, the delete and the submit
		// all use this value as given.
		questionId = getIntent().getLongExtra(EXTRA_QUESTION_ID, -1);
		questionTitle = getIntent().getStringExtra(EXTRA_QUESTION_TITLE);
		
		// Drafts are keyed by question id, so reopening the same question restores its text,
		// images and attachments.
		AnswerDraft draft = draftManager.find2(questionId);
		if (draft != null) {
			//restore content
			content = draft.getContent();
			ArrayList<String> imgs = draft.getImgs();
			if (CollectionUtils.size(imgs) > 0) {
				imagePaths.addAll(imgs);
			}
			ArrayList<FileInfo> files = draft.getFiles();
			if (CollectionUtils.size(files) > 0) {
				//只取最多前3个
				fileInfos.addAll(files.subList(0, Math.min(files.size(), 3)));
			}
		}
		
		imageAdapter = new ImageAdapter(this);
		imagesGridView.setAdapter(imageAdapter);
		imagesGridView.setOnItemClickListener(imageItemClickListener);
		
		fileAdapter = new FileInfoAdapter(this);
		filesListView.setAdapter(fileAdapter);
	}
	
	private void restoreContent() {
		if (!TextUtils.isEmpty(content)) {
			contentEditText.setText(content);
			contentEditText.setSelection(contentEditText.getText().length());
		}
	}

	private void updateSubmitState() {
		// Submit is allowed when the trimmed text is non-empty or at least one image exists.
		// Attachments alone do not enable it, and whitespace-only text counts as empty.
		int count = contentEditText.getText().toString().trim().length();
		submitTextView.setEnabled(count > 0 || imagePaths.size() > 0);
	}
	
	/**
	 * Re-evaluates the submit button on each edit. It is shared by the content field and the
	 * submit view.
	 */
	private TextWatcher contentWatcher = new SimpleTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateSubmitState();
		}
	};
	
	private AdapterView.OnItemClickListener imageItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The last cell is the "add" tile only while fewer than three images exist. For
			// example, with two images there are three cells, and position 2 opens the picker.
			// With three images every cell is a real image, so a tap asks to delete it.
			if (position == imageAdapter.getCount() - 1 && imagePaths.size() < 3) {
				addImage();
			} else {
				confirmDeleteImage(position);
			}
		}
	};
	
	private void confirmDeleteImage(final int position) {
		ConfirmDialog.show(this, R.string.prompt, R.string.is_sure_delete, R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Removes by grid position, which matches the list index because the add tile is
				// always last.
				imagePaths.remove(position);
				imageAdapter.notifyDataSetChanged();
				updateSubmitState();
			}
		});
	}
	
	private void confirmDeleteFile(final int position) {
		ConfirmDialog.show(this, R.string.project, R.string.is_sure_delete, R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				fileInfos.remove(position);
				fileAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Compresses each local image off the UI thread under a loading dialog, then returns to the
	 * main thread to upload. Images whose compression returns an empty path are silently dropped.
	 */
	private void compressAndUploadImages(final ArrayList<String> paths) {
		LoadingDialog.show(this, R.string.in_processing);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> newPaths = new ArrayList<String>(paths.size());
				String newPath;
				for (String filePath : paths) {
					newPath = BitmapUtils.compressImageFile(filePath, 524288L, 720);
					if (!TextUtils.isEmpty(newPath)) {
						newPaths.add(newPath);
					}
				}
				
				// Posts to the handler because the loading dialog, the adapters and the uploads
				// must be used on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						LoadingDialog.dismiss();
						// A single image goes through uploadFile, which reports progress; two or
						// more go through the batch uploader. If every compression failed, nothing
						// is uploaded and the dialog simply closes.
						if (newPaths.size() == 1) {
							uploadFile(newPaths.get(0), true);
						} else if (newPaths.size() > 1) {
							uploadImages(newPaths);
						}
					}
				});
			}
		}).start();
	}
	
	private void uploadImages(ArrayList<String> paths) {
		LoadingDialog.show(this, R.string.in_updating);
		
		ArrayList<File> files = new ArrayList<File>();
		for (String path : paths) {
			files.add(new File(path));
		}
		
		// The batch upload only acts in onAllComplete. Per-file successes are ignored, and
		// failures only change the dialog text or close it with a toast.
		QiniuUploader.uploadFiles(this, userId, files, "answer", new UploadCallback() {
			@Override
			public void onSuccess(Object obj) {
			}
			@Override
			public void onFailure(String status) {
				LoadingDialog.showMessage(getSelf(), status);
			}
			@Override
			public void onError(int failureCode, String failureMessage) {
				LoadingDialog.showMessage(getSelf(), failureMessage);
			}
			@Override
			public void onFail() {
				LoadingDialog.dismiss();
				ToastUtils.showResource(getSelf(), R.string.upload_fail);
			}
			@SuppressWarnings("unchecked")
			@Override
			public void onAllComplete(Object obj) {
				LoadingDialog.dismiss();
				// Each result map contributes its "url" entry, appended in result order after any
				// existing images.
				ArrayList<HashMap<String, String>> results = (ArrayList<HashMap<String, String>>) obj;
				String url;
				for (HashMap<String, String> result : results) {
					url = result.get("url"); 
					imagePaths.add(url);
				}
				
				imageAdapter.notifyDataSetChanged();
				updateSubmitState();
			}
		});
	}
	
	private void uploadFile(String path, final boolean isImage) {
		LoadingDialog.show(this, R.string.in_updating);
		File file = new File(path);
		// Single-file upload used both for one image and for an attachment. isImage chooses which
		// list receives the result.
		QiniuUploader.uploadFile(this, userId, file, "answer", new UploadCallback2() {
			@Override
			public void onSuccess(Object obj) {
				LoadingDialog.dismiss();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) obj;
				// An image keeps only its URL. An attachment also takes its name and byte length
				// from the File returned in the result map, so the list can show name and size.
				if (isImage) {
					String url = (String) result.get("url");
					imagePaths.add(url);
					imageAdapter.notifyDataSetChanged();
					updateSubmitState();
				} else {
					String url = (String) result.get("url");
					File file = (File) result.get("file");
					FileInfo fileInfo = new FileInfo();
					fileInfo.setUrl(url);
					fileInfo.setName(file.getName());
					fileInfo.setSize(file.length());
					fileInfos.add(fileInfo);
					fileAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onProgress(File file, long complete, long total) {
				// Integer percentage of bytes sent. For example, 512 of 2048 bytes gives 51200 /
				// 2048 = 25, shown as "25%" after the updating label.
				Long percentage = complete * 100 / total;
				LoadingDialog.showMessage(getSelf(), String.format("%s  %d%%", getString(R.string.in_updating), percentage));
			}
			
			@Override
			public void onFailure(String msg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), msg);
			}
			
			@Override
			public void onError(int code, String msg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), msg);
			}
			
			@Override
			public void onFail() {
				LoadingDialog.dismiss();
				ToastUtils.showResource(getSelf(), R.string.upload_fail);
			}
		});
	}
	
	private void addImage() {
		// Asks the picker for only the remaining slots. For example, with one image it allows two
		// more; with three it shows the limit toast and returns.
		int count = 3 - imagePaths.size();
		if (count <= 0) {
			ToastUtils.showResource(this, R.string.add_image_reached_upper_limit);
			return;
		}
		ImagePicker.pickImages(this, count, REQUEST_CODE_PICK_IMAGE);
	}
	
	private void takePhoto() {
		int count = 3 - imagePaths.size();
		if (count <= 0) {
			ToastUtils.showResource(this, R.string.add_image_reached_upper_limit);
			return;
		}
		
		// A null path means no storage path could be created. In that case the camera is not
		// launched and cameraFile keeps its previous value.
		String fileUrl = StorageUtil.createImagePath(userId);
		if (fileUrl == null) {
			ToastUtils.showResource(this, R.string.unavailable_sdcard_status);
			return;
		}
		
		// Set before launching the camera so that onActivityResult, and onSaveInstanceState if the
		// activity is recreated meanwhile, know where the photo was written.
		cameraFile = new File(fileUrl);
		ImagePicker.takePhoto(this, Uri.fromFile(cameraFile), REQUEST_CODE_CAMERA);
	}
	
	private void onVideoClick() {
		ToastUtils.show2(this, "视频功能将于后续版本支持");
	}
	
	private void onShootingClick() {
		ToastUtils.show2(this, "视频功能将于后续版本支持");
	}
	
	private void chooseAttachment() {
		// Allows attachments until three are present. The chooser returns one path, which is then
		// uploaded.
		int count = 3 - fileInfos.size();
		if (count <= 0) {
			ToastUtils.show2(this, "添加附件已达到上限");
		} else {
			Intent intent = new Intent(getSelf(), ChooseFileActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE);
		}
	}
	
	/**
	 * Asks about saving a draft only when there is trimmed text, an image or an attachment.
	 * Otherwise it finishes at once, and onPause then saves nothing because saveDraft finds no
	 * input.
	 */
	private void handleExit() {
		String content = contentEditText.getText().toString().trim();
		if (content.length() > 0 || imagePaths.size() > 0 || fileInfos.size() > 0) {
			showSaveDraftDialog();
		} else {
			finish();
		}
	}
	
	private void showSaveDraftDialog() {
		ConfirmDialog.show(this, R.string.prompt, R.string.whether_to_save_it_as_a_draft, R.string.do_not_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Choosing not to save clears the flag before finish, so the following onPause
				// deletes this question's draft.
				shouldSaveDraft = false;
				finish();
			}
		}, R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				shouldSaveDraft = true;
				ToastUtils.show2(getSelf(), "已保存草稿");
				finish();
			}
		});
	}
	
	private void saveDraft() {
		String content = contentEditText.getText().toString();
		// Writes a draft only when there is something to keep. The text is stored untrimmed, and
		// the lists are passed as they are, together with the question id and title.
		if (content.trim().length() > 0 || imagePaths.size() > 0 || fileInfos.size() > 0) {
			AnswerDraft answerDraft = new AnswerDraft();
			answerDraft.setQuestion_id(questionId);
			answerDraft.setQuestion_title(questionTitle);
			answerDraft.setContent(content);
			answerDraft.setImgs(imagePaths);
			answerDraft.setFiles(fileInfos);
			// The timestamp is stored in whole seconds since the epoch.
			answerDraft.setT(System.currentTimeMillis() / 1000);
			draftManager.insertOrUpdate2(answerDraft);
			AppBroadcasts.sendAnswerDraftChanged(getSelf());
		}
	}
	
	/**
	 * Sends uid, question id and content as form values, with the image URLs and the attachment
	 * JSON strings as separate lists.
	 */
	private void submitAnswer(final String content, final ArrayList<Object> imgs, final ArrayList<Object> files) {
		LoadingDialog.show(this, R.string.in_submitting);
		
		ContentValues params = new ContentValues();
		params.put("uid", userId);
		params.put("id", questionId);
		params.put("content", content);
		
		QuestionService.addAnswer(this, params, imgs, files, new ApiCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				// After a successful submit the draft is no longer wanted: the flag blocks onPause
				// from saving it again, and the stored copy is deleted now.
				shouldSaveDraft = false;
				draftManager.delete2(questionId);
				AppBroadcasts.sendAnswerDraftChanged(getSelf());
				HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
				AnswerInfo answer = (AnswerInfo) resultMap.get("answer");
				// The server result map is expected to hold an AnswerInfo under "answer" and a
				// Long under "count_answer". Both are broadcast and also returned to the caller.
				long count_answer = (Long) resultMap.get("count_answer");
				
				AppBroadcasts.sendSubmitAnswer(getSelf(), answer, count_answer);
				
				Intent data = new Intent();
				data.putExtra(EXTRA_NEW_ANSWER_INFO, answer);
				data.putExtra(EXTRA_COUNT_ANSWER, count_answer);
				setResult(RESULT_OK, data);
				finish();
			}
			
			@Override
			public void onFailure(String msg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), msg);
			}
			
			@Override
			public void onError(int code, String msg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), msg);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_create_answer_view_back_imageview:
			KeyboardUtil.hideKeyboard(getSelf());
			handleExit();
			break;
		case R.id.create_create_answer_view_submit_textview:
			AnalyticsEvents.onEvent(getSelf(), "createanswer_submit_cli");
			KeyboardUtil.hideKeyboard(getSelf());
			// The raw, untrimmed text is submitted, and the field value is also kept in content.
			content = contentEditText.getText().toString();
			ArrayList<Object> imgs = new ArrayList<Object>();
			ArrayList<Object> files = new ArrayList<Object>();
			
			imgs.addAll(imagePaths);
			String jsonString;
			for (FileInfo fileInfo : fileInfos) {
				// Each attachment is sent as a JSON string; any that serialize to an empty string
				// are left out of the request.
				jsonString = JsonUtils.writeBeanToJson(fileInfo);
				if (!TextUtils.isEmpty(jsonString)) {
					files.add(jsonString);
				}
			}
			
			submitAnswer(content, imgs, files);
			break;
		case R.id.create_create_answer_view_bottom_menu_image_image:
			addImage();
			break;
		case R.id.create_create_answer_view_bottom_menu_camera_image:
			takePhoto();
			break;
		case R.id.create_create_answer_view_bottom_menu_video_image:
			onVideoClick();
			break;
		case R.id.create_create_answer_view_bottom_menu_shooting_image:
			onShootingClick();
			break;
		case R.id.create_create_answer_view_bottom_menu_attachement_imageview:
			chooseAttachment();
			break;
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handles the back key on press-down through the same exit path as the back button, so
		// leaving with input always offers the draft dialog. Other key events go to the default
		// handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			handleExit();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, and nothing is uploaded for them.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_CAMERA:
				ArrayList<String> paths = new ArrayList<String>();
				// Uses the path that takePhoto created; camera photos are always compressed before
				// upload.
				paths.add(cameraFile.getAbsolutePath());
				
				compressAndUploadImages(paths);
				break;
			case REQUEST_CODE_PICK_IMAGE:
				if (data != null && data.getExtras() != null) {
					ArrayList<String> imagesUrl = data.getStringArrayListExtra("choosed_images_filepath");
					boolean isOrigin = data.getBooleanExtra("should_origin", false);
					int count = CollectionUtils.size(imagesUrl);
					if (count > 0) {
						// When the picker sets "should_origin", the images are compressed first.
						// Otherwise one image is uploaded alone with progress, and several are
						// uploaded as a batch.
						if (isOrigin) {
							compressAndUploadImages(imagesUrl);
						} else if (count == 1) {
							uploadFile(imagesUrl.get(0), true);
						} else {
							uploadImages(imagesUrl);
						}
					}
				}
				break;
			case REQUEST_CODE_CHOOSE_FILE:
				if (data != null && data.getExtras() != null) {
					String path = data.getStringExtra("file_path");
					// The chosen file is uploaded as is and added to the attachment list, not the
					// image list.
					uploadFile(path, false);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Renders fileInfos as rows with name, formatted size and a delete action. It reads the
	 * activity's list directly.
	 */
	private class FileInfoAdapter extends BaseAdapter {
		private Context context;
		
		public FileInfoAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return fileInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return fileInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileInfo fileInfo = (FileInfo) getItem(position);
			ViewHolder viewHolder = ViewHolder.get(context, convertView, null, R.layout.listview_item_createanswer_fileinfo, position);
			viewHolder.setText(R.id.listview_item_name_textview, fileInfo.getName());
			viewHolder.setText(R.id.listview_item_size_textview, StorageUtil.formatFileSize(fileInfo.getSize()));
			TextView deleteTextView = (TextView) viewHolder.getView(R.id.listview_item_delete_textview);
			// A new listener is bound on every getView, so a recycled row deletes the position it
			// currently shows.
			deleteTextView.setOnClickListener(new DeleteFileClickListener(position));
			
			return viewHolder.getConvertView();
		}
	}
	
	private class DeleteFileClickListener implements android.view.View.OnClickListener {
		private int position;

		public DeleteFileClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			confirmDeleteFile(position);
		}
	}
	
	/**
	 * Grid over imagePaths with a trailing "add" tile while there are fewer than three images. It
	 * reads the activity's list directly.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context context;
		private int imageWidth;
		
		public ImageAdapter(Context context) {
			this.context = context;
			imageWidth = (int) getResources().getDimension(R.dimen.gridview_item_create_answer_image_width);
		}
		
		@Override
		public int getCount() {
			// Always one more cell than there are images, capped at three. For example, 0 images
			// give 1 cell (just the add tile), 2 give 3, and 3 give 3 with no add tile.
			return Math.min(imagePaths.size() + 1, 3);
		}

		@Override
		public Object getItem(int position) {
			if (position == getCount() - 1 && imagePaths.size() < 3) {
				// Returns an empty string for the add tile so that getItem has a value for every
				// position.
				return "";
			}
			return imagePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == getCount() - 1 && imagePaths.size() < 3) {
				// The add tile is inflated fresh each time, not recycled, so it never reuses an
				// image cell's holder.
				return View.inflate(context, R.layout.gridview_item_add_answer_image, null);
			} else {
				ViewHolder viewHolder = ViewHolder.get(context, convertView, parent, R.layout.gridview_item_create_answer_image, position);
				ImageView imageView = (ImageView) viewHolder.getView(R.id.gridview_item_imageview);
				
				// Loads the stored URL with a width parameter taken from the cell dimension,
				// rather than fetching the full-size image.
				String url = QiniuUploader.appendWidthParam((String) getItem(position), imageWidth);
				ImageLoaderUtils.displayLoading(imageView, url);
				
				return viewHolder.getConvertView();
			}
		}
	}
	
}
