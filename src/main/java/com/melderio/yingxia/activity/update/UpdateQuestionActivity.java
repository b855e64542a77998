/*
 * Edits an existing question passed in as a serialized QuestionDetail: its title, description, up
 * to three images and up to five topics. Picked or photographed images may be compressed on a
 * background thread and are then uploaded through QiniuUploader. The returned URLs join
 * selectedImages, which ImageGridAdapter shows with a trailing add cell. publish compares
 * selectedImages and selectedTopics with the lists in the original detail, so it sends only
 * additions and removals along with the title and description. It then broadcasts the updated
 * question and closes. initViews runs before initData because initData attaches the adapter and
 * tags to views found there.
 */
package com.melderio.yingxia.activity.update;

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
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.QuestionDetail;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.QuestionService;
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

/**
 * 修改求助
 */
public class UpdateQuestionActivity extends MyBaseActivity implements
		View.OnClickListener {
	// ********************* 接收参数KEY ***********************
	public static final String EXTRA_QUESTION_DETAIL = "question_detail";

	// ********************* requestCode ***********************
	private static final int REQUEST_CHOOSE_IMAGES = 0;
	/**
	 * Request codes tell onActivityResult which picker or camera result has arrived.
	 */
	private static final int REQUEST_TAKE_PHOTO = 1;
	private static final int REQUEST_CHOOSE_TOPICS = 2;

	// ********************* view ***********************
	private ImageView backImageView;
	private TextView publishTextView;
	private ScrollView scrollView;
	private ClearEditText titleEditText;
	private EditText descEditText;
	private GridViewForScrollView imageGridView;
	private View topicLayout;
	private TagGroup tagGroup;
	private ImageView imageMenuView;
	private ImageView cameraMenuView;
	private ImageView topicMenuView;

	// ********************* data ***********************
	private String uid;
	private QuestionDetail questionDetail;
	private ImageGridAdapter imageAdapter;
	/**
	 * Target file for a camera capture. It is saved in onSaveInstanceState and restored in
	 * onCreate so the path survives recreation of the activity while the camera runs.
	 * REQUEST_TAKE_PHOTO reads it back.
	 */
	private File cameraFile;
	/**
	 * Holds the question's original image URLs plus URLs of new uploads. The limit of three is
	 * enforced by pickImages, takePhoto and the grid, not by the list itself.
	 */
	private ArrayList<String> selectedImages = new ArrayList<String>();
	private ArrayList<String> selectedTopics = new ArrayList<String>();
	/**
	 * Created during construction on the main thread; compressImages posts its results through it
	 * so the dialog and uploads run on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.getString("camera_file") != null) {
			cameraFile = new File(savedInstanceState.getString("camera_file"));
		}
		setContentView(R.layout.update_update_question_view);
		initViews();
		initData();
		// Filling the fields fires the text watcher, which enables publish, disabled in initViews,
		// once both fields hold non-blank text.
		titleEditText.setText(questionDetail.getTitle());
		descEditText.setText(questionDetail.getDesc());
		titleEditText.setSelection(titleEditText.getText().toString().length());

		ViewUtils.scrollToTopDelayed(scrollView, 150);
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
	}

	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.update_update_question_view_back_imageview);
		backImageView.setOnClickListener(this);

		publishTextView = (TextView) findViewById(R.id.update_update_question_view_publish_textview);
		publishTextView.setOnClickListener(this);
		publishTextView.setEnabled(false);

		scrollView = (ScrollView) findViewById(R.id.update_update_question_view_scrollview);

		titleEditText = (ClearEditText) findViewById(R.id.update_update_question_view_title_clearedittext);
		descEditText = (EditText) findViewById(R.id.update_update_question_view_desc_edittext);
		titleEditText.addTextChangedListener(textWatcher);
		descEditText.addTextChangedListener(textWatcher);

		imageGridView = (GridViewForScrollView) findViewById(R.id.update_update_question_view_image_gridview);

		topicLayout = findViewById(R.id.update_update_question_view_topic_layout_ll);
		// The topic area stays hidden, though it still takes layout space, until at least one
		// topic exists.
		topicLayout.setVisibility(View.INVISIBLE);
		tagGroup = (TagGroup) findViewById(R.id.update_update_question_view_topic_taggroup);

		imageMenuView = (ImageView) findViewById(R.id.update_update_question_view_bottom_menu_image_image);
		imageMenuView.setOnClickListener(this);
		cameraMenuView = (ImageView) findViewById(R.id.update_update_question_view_bottom_menu_camera_image);
		cameraMenuView.setOnClickListener(this);
		topicMenuView = (ImageView) findViewById(R.id.update_update_question_view_bottom_menu_topic_image);
		topicMenuView.setOnClickListener(this);
	}

	private void initData() {
		uid = AuthStorage.getUid(this);
		questionDetail = (QuestionDetail) getIntent().getSerializableExtra(
				EXTRA_QUESTION_DETAIL);
		// 初始化图片
		if (CollectionUtils.size(questionDetail.getImgs()) > 0) {
			selectedImages.addAll(questionDetail.getImgs());
		}
		imageAdapter = new ImageGridAdapter(this);
		imageGridView.setAdapter(imageAdapter);
		imageGridView.setOnItemClickListener(itemClickListener);
		// 初始化话题
		if (CollectionUtils.size(questionDetail.getTopics()) > 0) {
			selectedTopics.addAll(questionDetail.getTopics());
			tagGroup.setTags(selectedTopics);
			topicLayout.setVisibility(View.VISIBLE);
		}
		tagGroup.setOnTagChangeListener(tagChangeListener);
	}

	private TextWatcher textWatcher = new SimpleTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateSubmitState();
		}
	};

	/**
	 * Both trimmed fields must be non-empty: a title of only spaces keeps publish disabled.
	 */
	private void updateSubmitState() {
		long titleCount = titleEditText.getText().toString().trim().length();
		long descCount = descEditText.getText().toString().trim().length();
		publishTextView.setEnabled(titleCount > 0 && descCount > 0);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The last cell is the add cell only while fewer than three images exist. With 2
			// images getCount is 3, so position 2 picks images. With 3 images every cell is an
			// image, so any tap asks to delete.
			if (position == imageAdapter.getCount() - 1
					&& selectedImages.size() < 3) {
				pickImages();
			} else {
				confirmDeleteImage(position);
			}
		}
	};

	/**
	 * Merges the picked topics, skipping ones already selected and keeping the existing order,
	 * then shows the area.
	 */
	private void addTopics(ArrayList<String> topics) {
		if (CollectionUtils.size(topics) > 0) {
			for (String s : topics) {
				if (!selectedTopics.contains(s)) {
					selectedTopics.add(s);
				}
			}
			tagGroup.setTags(selectedTopics);
			topicLayout.setVisibility(View.VISIBLE);
		}
	}

	private TagGroup.OnTagChangeListener tagChangeListener = new TagGroup.OnTagChangeListener() {

		@Override
		public void onTagRemoved(TagGroup tagGroup, String tag) {
			// Removes by value and hides the area when the last topic goes.
			selectedTopics.remove(tag);
			topicLayout.setVisibility(selectedTopics.isEmpty() ? View.INVISIBLE
					: View.VISIBLE);
		}

		@Override
		public void onTagAdded(TagGroup tagGroup, String tag) {
		}
	};

	/*********************** 图片相关 *******************************/

	private void confirmDeleteImage(final int index) {
		ConfirmDialog.show(this, R.string.prompt, R.string.is_sure_delete,
				R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, R.string.sure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The grid position equals the list index because the add cell, when
						// shown, is always last.
						selectedImages.remove(index);
						imageAdapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Compresses each chosen file off the main thread with the arguments 512 * 1024 and 720. Files
	 * for which compression returns an empty path are dropped. Back on the main thread, one result
	 * goes to uploadImage, which reports progress, and several go to uploadImages. If nothing
	 * survives, the dialog is simply dismissed.
	 */
	private void compressImages(final ArrayList<String> originImagePaths) {
		LoadingDialog.show(this, R.string.in_processing);
		new Thread(new Runnable() {

			@Override
			public void run() {
				final ArrayList<String> compressedImagePaths = new ArrayList<String>(
						originImagePaths.size());
				for (String imagePath : originImagePaths) {
					String filePath = BitmapUtils.compressImageFile(imagePath,
							512 * 1024, 720);
					if (!TextUtils.isEmpty(filePath)) {
						compressedImagePaths.add(filePath);
					}
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						LoadingDialog.dismiss();
						if (compressedImagePaths.size() == 1) {
							uploadImage(compressedImagePaths.get(0));
						} else if (compressedImagePaths.size() > 1) {
							uploadImages(compressedImagePaths);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Uploads several files at once; the URLs are added only in onAllComplete, from the "url"
	 * entry of each result map.
	 */
	private void uploadImages(ArrayList<String> filePaths) {
		LoadingDialog.show(this, R.string.in_updating);
		ArrayList<File> files = new ArrayList<File>();
		for (String filePath : filePaths) {
			files.add(new File(filePath));
		}
		QiniuUploader.uploadFiles(this, uid, files, "question",
				new UploadCallback() {

					@Override
					public void onSuccess(Object obj) {

					}

					@Override
					public void onFail() {
						LoadingDialog.dismiss();
						ToastUtils.showResource(getSelf(), R.string.upload_fail);
					}

					@Override
					public void onFailure(String reason) {
						// Failure and error replace the dialog message instead of dismissing it.
						LoadingDialog.showMessage(getSelf(), reason);
					}

					@Override
					public void onError(int errorCode, String reason) {
						LoadingDialog.showMessage(getSelf(), reason);
					}

					@SuppressWarnings("unchecked")
                    @Override
					public void onAllComplete(Object obj) {
						LoadingDialog.dismiss();
						ArrayList<HashMap<String, Object>> uploadResults = (ArrayList<HashMap<String, Object>>) obj;
						for (HashMap<String, Object> hashMap : uploadResults) {
							String url = (String) hashMap.get("url");
							selectedImages.add(url);
						}
						imageAdapter.notifyDataSetChanged();
					}
				});
	}

	@SuppressWarnings("unchecked")
	private void uploadImage(String filePath) {
		LoadingDialog.show(this, R.string.in_updating);
		File file = new File(filePath);
		QiniuUploader.uploadFile(this, uid, file, "question",
				new UploadCallback2() {

					@Override
					public void onSuccess(Object obj) {
						LoadingDialog.dismiss();
						HashMap<String, Object> hashMap = (HashMap<String, Object>) obj;
						String url = (String) hashMap.get("url");
						selectedImages.add(url);
						imageAdapter.notifyDataSetChanged();
					}

					@Override
					public void onProgress(File file, long currentSize,
							long totalSize) {
						// Integer percentage, for example 300 of 1200 bytes gives 25.
						Long progress = 100 * currentSize / totalSize;
						LoadingDialog.showMessage(getSelf(), String.format(
								"%s  %d%%",
								getString(R.string.in_updating), progress));
					}

					@Override
					public void onFailure(String reason) {
						LoadingDialog.dismiss();
						ToastUtils.show2(getSelf(), reason);
					}

					@Override
					public void onError(int errorCode, String reason) {
						LoadingDialog.dismiss();
						ToastUtils.show2(getSelf(), reason);
					}

					@Override
					public void onFail() {
						LoadingDialog.dismiss();
						ToastUtils.showResource(getSelf(), R.string.upload_fail);
					}
				});
	}

	/*********************************** 选择图片,拍照,选择话题 *****************************/

	private void pickImages() {
		// Free image slots, passed to the picker as its limit: with 1 image already chosen, up to
		// 2 more may be picked.
		int remainCount = 3 - selectedImages.size();
		if (remainCount <= 0) {
			ToastUtils.showResource(this,
					R.string.add_image_reached_upper_limit);
		} else {
			ImagePicker.pickImages(this, remainCount, REQUEST_CHOOSE_IMAGES);
		}
	}

	private void takePhoto() {
		int remainCount = 3 - selectedImages.size();
		if (remainCount <= 0) {
			ToastUtils.showResource(this,
					R.string.add_image_reached_upper_limit);
		} else {
			// A null path means storage is unavailable, so the camera is not launched.
			String imagepath = StorageUtil.createImagePath(uid);
			if (imagepath == null) {
				ToastUtils.showResource(this, R.string.unavailable_sdcard_status);
			} else {
				cameraFile = new File(imagepath);
				ImagePicker.takePhoto(this, Uri.fromFile(cameraFile), REQUEST_TAKE_PHOTO);
			}
		}
	}

	private void pickTopics() {
		// Topics are capped at five, and the picker is told how many may still be added.
		int remainCount = 5 - selectedTopics.size();
		if (remainCount <= 0) {
			ToastUtils.showResource(this,
					R.string.add_topic_reached_upper_limit);
		} else {
			ImagePicker.pickTopics(this, remainCount, REQUEST_CHOOSE_TOPICS);
		}
	}

	/*********************************** 处理发送过程 *****************************/

	/**
	 * 确认退出
	 */
	private void confirmExit() {
		// Shown both for the on-screen back button and for the hardware back key.
		ConfirmDialog.show(this, R.string.prompt, "修改需求尚未完成,是否退出",
				R.string.cancel, new DialogInterface.OnClickListener() {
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

	/**
	 * Sends only changes. For example, old images [a, b] and selected [b, c] give imgs_add [c] and
	 * imgs_del [a]. Topics are compared the same way, and order does not matter since contains is
	 * used.
	 */
	private void publish() {
		String title = titleEditText.getText().toString().trim();
		String desc = descEditText.getText().toString().trim();

		// 找出新增/删除的图片
		ArrayList<Object> imgs_add = new ArrayList<Object>();
		ArrayList<Object> imgs_del = new ArrayList<Object>();
		ArrayList<String> oldImages = questionDetail.getImgs();
		for (String image : selectedImages) {// 找出选中但原本不存在的即为新增的
			if (!oldImages.contains(image)) {
				imgs_add.add(image);
			}
		}
		for (String image : oldImages) {// 找出原本存在但没有选中的即为删除的
			if (!selectedImages.contains(image)) {
				imgs_del.add(image);
			}
		}

		// 找出新增/删除的话题
		ArrayList<Object> tags_add = new ArrayList<Object>();
		ArrayList<Object> tags_del = new ArrayList<Object>();
		ArrayList<String> oldTags = questionDetail.getTopics();
		for (String tag : selectedTopics) {// 找出选中但原本不存在的即为新增的
			if (!oldTags.contains(tag)) {
				tags_add.add(tag);
			}
		}
		for (String tag : oldTags) {// 找出原本存在但没有选中的即为删除的
			if (!selectedTopics.contains(tag)) {
				tags_del.add(tag);
			}
		}

		LoadingDialog.show(this, R.string.in_publishing);

		ContentValues form = new ContentValues();
		form.put("uid", uid);
		// The question id comes from the original detail passed in.
		form.put("id", questionDetail.getId());
		form.put("title", title);
		form.put("desc", desc);

		QuestionService.updateQuestion(this, form, imgs_add, imgs_del,
				tags_add, tags_del, new ApiCallback() {

					@Override
					public void onSuccess(Object obj) {
						QuestionDetail q = (QuestionDetail) obj;
						// Broadcasts the returned detail before finishing.
						AppBroadcasts.sendUpdateQuestion(getSelf(), q);

						LoadingDialog.dismiss();
						finish();
					}

					@Override
					public void onFailure(String reason) {
						LoadingDialog.dismiss();
						ToastUtils.show2(getSelf(), reason);
					}

					@Override
					public void onError(int errorCode, String reason) {
						LoadingDialog.dismiss();
						ToastUtils.show2(getSelf(), reason);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_update_question_view_back_imageview:
			KeyboardUtil.hideKeyboard(getSelf());
			confirmExit();
			break;

		case R.id.update_update_question_view_publish_textview:
			publish();
			break;

		case R.id.update_update_question_view_bottom_menu_image_image:
			pickImages();
			break;

		case R.id.update_update_question_view_bottom_menu_camera_image:
			takePhoto();
			break;

		case R.id.update_update_question_view_bottom_menu_topic_image:
			pickTopics();
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consumed = false;
		// Consumes only the back key's down event, routing it to the exit confirmation; all other
		// events go to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				confirmExit();
				consumed = true;
				break;
			}
		}
		if (!consumed) {
			consumed = super.dispatchKeyEvent(event);
		}
		return consumed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 图片
			case REQUEST_CHOOSE_IMAGES:
				if (intent != null && intent.getExtras() != null) {
					ArrayList<String> imagePaths = intent
							.getStringArrayListExtra("choosed_images_filepath");
					// With "should_origin" set, the images are compressed first; otherwise they
					// are uploaded as they are.
					boolean shouldOrigin = intent.getBooleanExtra(
							"should_origin", false);
					int inputImageCount = CollectionUtils.size(imagePaths);
					if (inputImageCount > 0) {
						if (shouldOrigin) {
							compressImages(imagePaths);
						} else {
							if (inputImageCount == 1) {
								uploadImage(imagePaths.get(0));
							} else {
								uploadImages(imagePaths);
							}
						}
					}
				}
				break;
			case REQUEST_TAKE_PHOTO:
				ArrayList<String> imagePaths = new ArrayList<String>();
				// Relies on cameraFile having been set by takePhoto or restored from the saved
				// state.
				imagePaths.add(cameraFile.getAbsolutePath());
				compressImages(imagePaths);
				break;
			// 选话题
			case REQUEST_CHOOSE_TOPICS:
				if (intent != null && intent.getExtras() != null) {
					ArrayList<String> topics = intent
							.getStringArrayListExtra("choosed_topics");
					addTopics(topics);
				}
				break;
			}
		}
		// super still runs for every result, including unhandled codes and cancelled ones.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/*********************************** 图标gridview adapter **************************************/

	private class ImageGridAdapter extends BaseAdapter {
		private Context context;
		private int imageWidth;

		public ImageGridAdapter(Context context) {
			super();
			this.context = context;
			this.imageWidth = (int) getResources()
					.getDimension(
							R.dimen.gridview_item_create_question_image_width);
		}

		@Override
		public int getCount() {
			// One extra cell for adding, capped at three cells: 0 images gives 1 add cell, 2 give
			// 3 cells, and 3 give 3 image cells.
			return Math.min(selectedImages.size() + 1, 3);
		}

		@Override
		public Object getItem(int position) {
			// The add cell has the empty string as its item.
			return (position == getCount() - 1 && selectedImages.size() < 3) ? ""
					: selectedImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == getCount() - 1 && selectedImages.size() < 3) {
				// The add cell is inflated fresh and not recycled, so its convertView is never
				// reused for it.
				return View.inflate(context,
						R.layout.gridview_item_add_article_image, null);
			}
			ViewHolder holder = ViewHolder.get(context, convertView, parent,
					R.layout.gridview_item_create_question_image, position);
			ImageView imageView = (ImageView) holder.getView(R.id.gridview_item_imageview);
			// Asks for a version of the image sized to the grid cell width from the dimension
			// resource.
			String imageUrl = QiniuUploader.appendWidthParam(
					(String) getItem(position), imageWidth);
			ImageLoaderUtils.displayLoading(imageView, imageUrl);
			return holder.getConvertView();
		}
	}
}
