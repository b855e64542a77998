/*
 * Builds and publishes a question made of a title, a description, up to three images and up to
 * five topics. Picker, camera and topic screens return through onActivityResult; their images are
 * compressed when needed, uploaded, and the returned URLs are appended to imagePaths, which drives
 * the grid adapter. Topics are merged into the topics list and shown in the TagGroup, whose
 * removals feed back into that list. The publish button is enabled only while both text fields
 * hold non-blank text, and publishing sends the fields, image URLs and tags to QuestionService,
 * then broadcasts the result and closes.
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
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.QuestionDetail;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.callback.UploadCallback;
import com.melderio.yingxia.callback.UploadCallback2;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.BitmapUtils;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.QiniuUploader;
import com.melderio.yingxia.util.StorageUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.ViewUtils;
import com.melderio.yingxia.view.ClearEditText;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.GridViewForScrollView;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.TagGroup;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CreateQuestionActivity extends MyBaseActivity implements View.OnClickListener {

	/**
	 * Request codes that let onActivityResult tell apart the image picker, the camera and the
	 * topic picker.
	 */
	private final static int REQUEST_PICK_IMAGE = 0;
	private final static int REQUEST_TAKE_PHOTO = 1;
	private final static int REQUEST_PICK_TOPIC = 2;

	// title
	private ImageView backView;
	private TextView publishView;
	// main
	private ScrollView scrollView;
	private ClearEditText titleEdit;
	private EditText descEdit;
	private GridViewForScrollView imageGrid;
	private View topicLayout;
	private TagGroup topicGroup;
	// bottom menu
	private ImageView imageButton;
	private ImageView cameraButton;
	private ImageView topicButton;

	private String uid;
	private ImageGridAdapter imageAdapter;
	/**
	 * After an upload this holds the URLs returned by the uploader, not local file paths;
	 * pickImages and takePhoto keep it at three entries or fewer.
	 */
	private ArrayList<String> imagePaths = new ArrayList<String>();
	/**
	 * Target file for the camera app, set before the camera launches so the REQUEST_TAKE_PHOTO
	 * result can find the photo.
	 */
	private File cameraFile;

	/**
	 * Topics chosen so far, kept free of duplicates by addTopics and capped at five by pickTopics.
	 */
	private ArrayList<String> topics = new ArrayList<String>();
	
	/**
	 * Created on the UI thread, so compressImages uses it to bring results back from its worker
	 * thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera path is restored here because the activity may be recreated while the camera
		// app is in front, and the photo result would otherwise have no file to read.
		if (savedInstanceState != null && savedInstanceState.getString("camera_file") != null) {
			cameraFile = new File(savedInstanceState.getString("camera_file"));
		}
		setContentView(R.layout.create_create_question_view);
		initViews();
		initData();
		// The delay lets layout finish first; scrolling immediately could be undone when the grid
		// and tags measure themselves.
		ViewUtils.scrollToTopDelayed(scrollView, 150L);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the path is saved; the File is rebuilt from it in onCreate.
		if (cameraFile != null) {
			outState.putString("camera_file", cameraFile.getAbsolutePath());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initViews() {
		// title
		backView = (ImageView) findViewById(R.id.create_create_question_view_back_imageview);
		backView.setOnClickListener(this);
		publishView = (TextView) findViewById(R.id.create_create_question_view_publish_textview);
		publishView.setOnClickListener(this);
		// Stays disabled until refreshPublishButton sees text in both fields.
		publishView.setEnabled(false);

		// main
		scrollView = (ScrollView) findViewById(R.id.create_create_question_view_scroolview);
		titleEdit = (ClearEditText) findViewById(R.id.create_create_question_view_title_clearedittext);
		descEdit = (EditText) findViewById(R.id.create_create_question_view_desc_edittext);
		titleEdit.addTextChangedListener(textWatcher);
		descEdit.addTextChangedListener(textWatcher);

		imageGrid = (GridViewForScrollView) findViewById(R.id.create_create_question_view_image_gridview);

		topicLayout = findViewById(R.id.create_create_question_view_topic_layout_ll);
		// INVISIBLE rather than GONE keeps the topic row's space reserved while no topics are
		// chosen.
		topicLayout.setVisibility(View.INVISIBLE);
		topicGroup = (TagGroup) findViewById(R.id.create_create_question_view_topic_taggroup);
		// bottom menu
		imageButton = (ImageView) findViewById(R.id.create_create_question_view_bottom_menu_image_image);
		imageButton.setOnClickListener(this);
		cameraButton = (ImageView) findViewById(R.id.create_create_question_view_bottom_menu_camera_image);
		cameraButton.setOnClickListener(this);
		topicButton = (ImageView) findViewById(R.id.create_create_question_view_bottom_menu_topic_image);
		topicButton.setOnClickListener(this);
	}

	private void initData() {
		uid = AuthStorage.getUid(this);
		imageAdapter = new ImageGridAdapter(this);
		imageGrid.setAdapter(imageAdapter);
		imageGrid.setOnItemClickListener(itemClickListener);

		topicGroup.setOnTagChangeListener(tagChangeListener);
	}

	private void refreshPublishButton() {
		// Trimming means whitespace alone does not count, so "  " in the title still leaves
		// publish disabled.
		long titleLen = titleEdit.getText().toString().trim().length();
		long descLen = descEdit.getText().toString().trim().length();
		publishView.setEnabled(titleLen > 0 && descLen > 0);
	}

	/**
	 * Appends only topics not already present, then hands the whole list to the TagGroup. A null
	 * or empty result leaves both the list and the layout untouched.
	 */
	private void addTopics(ArrayList<String> result) {
		int size = CollectionUtils.size(result);
		if (size > 0) {
			for (String topic : result) {
				if (!topics.contains(topic)) {
					topics.add(topic);
				}
			}
			topicGroup.setTags(topics);
			topicLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shared by both fields, so any edit in either one re-evaluates the publish button.
	 */
	private TextWatcher textWatcher = new SimpleTextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			refreshPublishButton();
		}

	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the last cell, and only while fewer than three images exist, is the add cell.
			// Any other position is an image and opens the delete prompt.
			if (position == imageAdapter.getCount() - 1 && imagePaths.size() < 3) {
				pickImages();
			} else {
				confirmDeleteImage(position);
			}
		}

	};

	private TagGroup.OnTagChangeListener tagChangeListener = new TagGroup.OnTagChangeListener() {

		@Override
		public void onTagAdded(TagGroup tagGroup, String tag) {

		}

		@Override
		public void onTagRemoved(TagGroup tagGroup, String tag) {
			// Keeps the topics list in step with chips the user removes, and hides the row once
			// the last topic is gone.
			topics.remove(tag);
			topicLayout.setVisibility(topics.isEmpty() ? View.INVISIBLE : View.VISIBLE);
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
				// Removing by position works because images occupy positions 0 to size-1, ahead of
				// the add cell.
				imagePaths.remove(position);
				imageAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Compresses on a background thread so decoding does not block the UI, then posts back through
	 * handler. Paths for which BitmapUtils returns empty are dropped, and if none survive no
	 * upload starts.
	 */
	private void compressImages(final ArrayList<String> images){
		LoadingDialog.show(this, R.string.in_processing);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final ArrayList<String> compressed=new ArrayList<String>(images.size());
				for (String path : images) {
					String newPath = BitmapUtils.compressImageFile(path, 524288L, 720);
					if(!TextUtils.isEmpty(newPath)){
						compressed.add(newPath);
					}
				}
				handler.post(new Runnable() {
					
					public void run() {
						LoadingDialog.dismiss();
						// One image goes through uploadImage, which reports progress; several go
						// through uploadImages.
						if (compressed.size() == 1) {
							uploadImage(compressed.get(0));
						} else if (compressed.size() > 1) {
							uploadImages(compressed);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Uploads all files in one batch. Per-file success is ignored, and the URLs are collected only
	 * in onAllComplete.
	 */
	private void uploadImages(ArrayList<String> localPaths) {
		LoadingDialog.show(this, R.string.in_updating);
		ArrayList<File> files = new ArrayList<File>();
		for (String path : localPaths) {
			files.add(new File(path));
		}
		QiniuUploader.uploadFiles(this, uid, files, "question", new UploadCallback() {

			@Override
			public void onSuccess(Object object) {

			}

			@Override
			public void onFailure(String msg) {
				// Errors are shown inside the loading dialog instead of dismissing it, so the
				// batch can keep running.
				LoadingDialog.showMessage(getSelf(), msg);
			}

			@Override
			public void onError(int errCode, String msg) {
				LoadingDialog.showMessage(getSelf(), msg);
			}

			@Override
			public void onFail() {
				LoadingDialog.dismiss();
				ToastUtils.showResource(getSelf(), R.string.upload_fail);
			}

			@Override
			public void onAllComplete(Object obj) {
				LoadingDialog.dismiss();
				// Each result map is expected to carry the uploaded URL under "url", and those
				// URLs are appended in the order they arrive.
				ArrayList<HashMap> result = (ArrayList<HashMap>) obj;
				for (HashMap map : result) {
					String url = (String) map.get("url");
					imagePaths.add(url);
				}
				imageAdapter.notifyDataSetChanged();
			}

		});
	}

	/**
	 * Single-file upload that reports progress in the loading dialog and appends the returned URL
	 * on success.
	 */
	private void uploadImage(String localPath) {
		LoadingDialog.show(this, R.string.in_updating);
		File file = new File(localPath);
		QiniuUploader.uploadFile(this, uid, file, "question", new UploadCallback2() {

			@Override
			public void onSuccess(Object obj) {
				LoadingDialog.dismiss();
				HashMap map = (HashMap) obj;
				String url = (String) map.get("url");
				imagePaths.add(url);
				imageAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String msg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), msg);
			}

			@Override
			public void onError(int errCode, String msg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), msg);
			}

			@Override
			public void onFail() {
				LoadingDialog.dismiss();
				ToastUtils.showResource(getSelf(), R.string.upload_fail);
			}

			@Override
			public void onProgress(File file, long currentSize, long totalSize) {
				// Integer percentage, for example 300 of 1200 bytes gives 100*300/1200 = 25, shown
				// as "25%" after the uploading text.
				Long percent = 100 * currentSize / totalSize;
				LoadingDialog.showMessage(getSelf(), String.format("%s  %d%%", getString(R.string.in_updating), percent));
			}

		});
	}

	private void pickImages() {
		// Remaining slots out of three, for example two attached images leave one to pick. At zero
		// only a toast is shown.
		int maxChooseCount = 3 - imagePaths.size();
		if (maxChooseCount <= 0) {
			ToastUtils.showResource(this, R.string.add_image_reached_upper_limit);
			return;
		}
		ImagePicker.pickImages(this, maxChooseCount, REQUEST_PICK_IMAGE);
	}

	private void takePhoto() {
		int maxChooseCount = 3 - imagePaths.size();
		if (maxChooseCount <= 0) {
			ToastUtils.showResource(this, R.string.add_image_reached_upper_limit);
			return;
		}
		// A null path is treated as storage being unavailable, and the camera is not launched.
		String cameraPath = StorageUtil.createImagePath(uid);
		if (cameraPath == null) {
			ToastUtils.showResource(this, R.string.unavailable_sdcard_status);
			return;
		}
		cameraFile = new File(cameraPath);
		ImagePicker.takePhoto(this, Uri.fromFile(cameraFile), REQUEST_TAKE_PHOTO);
	}

	private void pickTopics() {
		// Same remaining-slot rule as images, but with a limit of five topics.
		int maxChooseCount = 5 - topics.size();
		if (maxChooseCount <= 0) {
			ToastUtils.showResource(this, R.string.add_topic_reached_upper_limit);
			return;
		}
		ImagePicker.pickTopics(this, maxChooseCount, REQUEST_PICK_TOPIC);
	}

	private void handleBack() {
		// Unlike refreshPublishButton these lengths are untrimmed, so whitespace alone is enough
		// to trigger the quit confirmation.
		int strLen = titleEdit.getText().toString().length();
		int descLen = descEdit.getText().toString().length();
		if (strLen > 0 || descLen > 0 || imagePaths.size() > 0) {
			confirmQuit();
		} else {
			finish();
		}
	}

	private void confirmQuit() {
		// The message is a literal string rather than a resource, unlike the other dialog texts.
		ConfirmDialog.show(this, R.string.prompt, "发布需求尚未完成,是否退出", R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, R.string.quit, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
	}

	private void publishQuestion() {
		// Copies the URLs into a fresh list so the request does not hold the activity's own list.
		// Title and description are sent trimmed, matching the check that enabled the button.
		final ArrayList<Object> images = new ArrayList<Object>();
		final ArrayList<Object> tagList = new ArrayList<Object>();
		images.addAll(imagePaths);
		// Tags are read from the TagGroup, not from the topics list.
		tagList.addAll(CollectionUtils.toList(topicGroup.getTags()));
		LoadingDialog.show(this, R.string.in_publishing);
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("title", titleEdit.getText().toString().trim());
		values.put("desc", descEdit.getText().toString().trim());
		QuestionService.addQuestion(this, values, images, tagList, new ApiCallback() {

			@Override
			public void onSuccess(Object obj) {
				QuestionDetail detail = (QuestionDetail) obj;
				// The broadcast goes out before finish so other screens can show the new question.
				AppBroadcasts.sendPublishQuestion(getSelf(), detail.getQuestionInfo());
				LoadingDialog.dismiss();
				finish();
			}

			@Override
			public void onFailure(String msg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), msg);
			}

			@Override
			public void onError(int errCode, String msg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), msg);
			}

		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.create_create_question_view_back_imageview:
			KeyboardUtil.hideKeyboard(getSelf());
			handleBack();
			break;
		case R.id.create_create_question_view_publish_textview:
			AnalyticsEvents.onEvent(getSelf(), "createquestion_publish_cli");
			publishQuestion();
			break;
		case R.id.create_create_question_view_bottom_menu_image_image:
			pickImages();
			break;
		case R.id.create_create_question_view_bottom_menu_camera_image:
			takePhoto();
			break;
		case R.id.create_create_question_view_bottom_menu_topic_image:
			pickTopics();
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		// Consumes the back key-down so the screen does not close until handleBack decides. Every
		// other event, including the back key-up, goes to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			handleBack();
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored for all three request codes.
		if (resultCode == RESULT_OK) {
			ArrayList<String> paths = null;
			boolean shouldCompressImage = false;
			switch (requestCode) {
			case REQUEST_PICK_IMAGE:
				if (data != null && data.getExtras() != null) {
					paths = data.getStringArrayListExtra("choosed_images_filepath");
					// The extra "should_origin" is what decides whether the picked images go
					// through compressImages first.
					shouldCompressImage = data.getBooleanExtra("should_origin", false);
					int pathSize = CollectionUtils.size(paths);
					if (pathSize > 0) {
						if (shouldCompressImage) {// compress
							compressImages(paths);
						} else if (pathSize == 1) {
							uploadImage(paths.get(0));
						} else {
							uploadImages(paths);
						}
					}
				}
				break;
			case REQUEST_TAKE_PHOTO:
				ArrayList<String>localPaths=new ArrayList<String>();
				// Camera photos always go through compression before upload.
				localPaths.add(cameraFile.getAbsolutePath());
				compressImages(localPaths);
				break;
			case REQUEST_PICK_TOPIC:
				if (data != null && data.getExtras() != null) {
					ArrayList<String> list = data.getStringArrayListExtra("choosed_topics");
					addTopics(list);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class ImageGridAdapter extends BaseAdapter {

		private Context context;
		private int imageSize;

		public ImageGridAdapter(Context context) {
			super();
			this.context = context;
			// Pixel size of one grid cell, passed to the uploader URL so thumbnails are requested
			// at cell width.
			imageSize = (int) getResources().getDimension(R.dimen.gridview_item_create_question_image_width);
		}

		// the last cell is the "add image" button while fewer than 3 images are attached
		@Override
		public int getCount() {
			// For example, 0 images give 1 cell (add only), 2 images give 3 cells (2 images plus
			// add), and 3 images give 3 cells with no add cell.
			return Math.min(imagePaths.size() + 1, 3);
		}

		@Override
		public Object getItem(int position) {
			// The add cell's item is an empty string; every other position maps straight to
			// imagePaths.
			return (position == getCount() - 1 && imagePaths.size() < 3) ? "" : imagePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (position == getCount() - 1 && imagePaths.size() < 3) {
				view = View.inflate(context, R.layout.gridview_item_add_article_image, null);
			} else {
				// Image cells reuse convertView through ViewHolder, while the add cell is inflated
				// fresh every time.
				ViewHolder holder = ViewHolder.get(context, convertView, parent, R.layout.gridview_item_create_question_image, position);
				ImageLoaderUtils.displayLoading((ImageView) holder.getView(R.id.gridview_item_imageview),
						QiniuUploader.appendWidthParam((String) getItem(position), imageSize));
				view = holder.getConvertView();
			}
			return view;
		}

	}

}
