/*
 * Composes a community article for one category: text, up to nine uploaded images and up to five
 * topics. On create it loads the saved draft for the category id taken from the intent, shows it,
 * then applies any shared text or image from the intent on top. Picked or camera images are
 * optionally compressed on a worker thread and then uploaded, and each upload's returned URL is
 * appended to imagePaths, which the grid adapter shows followed by an add cell. Every onPause
 * either saves or deletes the category's draft according to shouldSaveDraftOnPause, which the back
 * dialog and a successful publish set. Publishing sends content, image URLs and topics to
 * CommunityService and returns the created Article as the activity result.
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
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.ArticleDraft;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.service.database.ArticleDraftDao;
import com.melderio.yingxia.util.BitmapUtils;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.QiniuUploader;
import com.melderio.yingxia.util.StorageUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.ViewUtils;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.GridViewForScrollView;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.TagGroup;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * 发布文章
 * 
 */
public class CreateArticleActivity extends MyBaseActivity implements View.OnClickListener {

	/**
	 * EXTRA_NEW_ARTICLE is the result key under which publish returns the created Article; the
	 * other keys are read from the launching intent in initData and handleIntentExtras.
	 */
	public static final String EXTRA_NEW_ARTICLE = "new_article";
	public static final String EXTRA_IMAGE_FILE_PATH = "image_file_path";
	public static final String EXTRA_TEXT = "text";
	public static final String EXTRA_CID = "cid";
	public static final String EXTRA_CNAME = "cname";

	/**
	 * Request codes matched in onActivityResult to tell the image picker, camera and topic picker
	 * results apart.
	 */
	private final static int REQUEST_CHOOSE_IMAGES = 0;
	private final static int REQUEST_CAMERA = 1;
	private final static int REQUEST_VIDEO = 2;
	private final static int REQUEST_SHOOTING = 3;
	private final static int REQUEST_CHOOSE_TOPICS = 4;

	/**
	 * Target file for the camera capture, kept in the saved instance state so the REQUEST_CAMERA
	 * result can still find it if the activity is recreated while the camera app is in front.
	 */
	private File cameraImageFile;

	private ArticleDraftDao draftManager;

	private ImageView backImageView;
	private TextView publishTextView;
	private ScrollView scrollView;
	private EditText contentEditText;
	private GridViewForScrollView imagesGridView;
	private View topicLayout;
	private TagGroup topicTagGroup;
	
	private ImageView imageMenuImageView;
	private ImageView cameraImageView;
	private ImageView videoImageView;
	private ImageView shootingImageView;
	private ImageView topicImageView;


	// 内容
	private String content;
	// 图片
	private ArrayList<String> imagePaths = new ArrayList<String>();
	// 话题
	private ArrayList<String> topics = new ArrayList<String>();

	private ImageAdapter imageAdapter;

	/**
	 * The category id is the draft key: find3, insertOrUpdate3 and delete3 all use it, so there is
	 * one draft per category; it is -1 when the extra is absent.
	 */
	private long categoryId;
	private String categoryName;
	
	private String userId;

	/**
	 * Read by onPause: true saves the current input as a draft, false deletes the category's
	 * draft.
	 */
	private boolean shouldSaveDraftOnPause = true;

	/**
	 * Created on the main thread, so compressImages uses it to bring worker results back to the UI
	 * thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target path written by onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.getString("camera_file") != null) {
			cameraImageFile = new File(savedInstanceState.getString("camera_file"));
		}

		setContentView(R.layout.create_create_article_view);
		// Order matters: views must exist before initData sets the adapter, the draft must be
		// loaded before restoreContent shows it, and intent extras come after so shared text
		// replaces the draft text.
		initViews();
		initData();
		restoreContent();
		handleIntentExtras();
		updatePublishState();
		
		// Scrolls back to the top after a short delay.
		ViewUtils.scrollToTopDelayed(scrollView, 150L);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (cameraImageFile != null) {
			outState.putString("camera_file", cameraImageFile.getAbsolutePath());
		}
	}
	
	@Override
	protected void onPause() {
		// Runs on every pause, including when the picker or camera is opened, so the draft is kept
		// up to date.
		super.onPause();

		if (shouldSaveDraftOnPause) {
			saveDraft();
		} else {
			draftManager.delete3(categoryId);
			AppBroadcasts.sendArticleDraftChanged(getSelf());
		}
	};

	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.create_create_article_view_back_imageview);
		backImageView.setOnClickListener(this);
		publishTextView = (TextView) findViewById(R.id.create_create_article_view_publish_textview);
		// Stays disabled until updatePublishState finds text or an image.
		publishTextView.setEnabled(false);
		publishTextView.setOnClickListener(this);
		scrollView = (ScrollView) findViewById(R.id.create_create_article_view_scrollview);
		contentEditText = (EditText) findViewById(R.id.create_create_article_view_input_edittext);
		contentEditText.addTextChangedListener(contentWatcher);
		imagesGridView = (GridViewForScrollView) findViewById(R.id.create_create_article_view_images_gridview);
		topicLayout = findViewById(R.id.create_create_article_view_topic_layout_ll);
		// INVISIBLE rather than GONE, so the layout still takes its space while no topic is
		// chosen.
		topicLayout.setVisibility(View.INVISIBLE);
		topicTagGroup = (TagGroup) findViewById(R.id.create_create_article_view_topic_taggroup);

		imageMenuImageView = (ImageView) findViewById(R.id.create_create_article_view_bottom_menu_image_image);
		imageMenuImageView.setOnClickListener(this);
		cameraImageView = (ImageView) findViewById(R.id.create_create_article_view_bottom_menu_camera_image);
		cameraImageView.setOnClickListener(this);
		videoImageView = (ImageView) findViewById(R.id.create_create_article_view_bottom_menu_video_image);
		videoImageView.setOnClickListener(this);
		shootingImageView = (ImageView) findViewById(R.id.create_create_article_view_bottom_menu_shooting_image);
		shootingImageView.setOnClickListener(this);
		topicImageView = (ImageView) findViewById(R.id.create_create_article_view_bottom_menu_topic_imageview);
		topicImageView.setOnClickListener(this);
	}

	private void initData() {
		userId = AuthStorage.getUid(this);
		draftManager = ArticleDraftDao.getInstance(this);
		// Defaults to -1 when the caller passes no category.
		categoryId = getIntent().getLongExtra(EXTRA_CID, -1L);
		categoryName = getIntent().getStringExtra(EXTRA_CNAME);
		ArticleDraft draft = draftManager.find3(categoryId);
		if (draft != null) {
			content = draft.getContent();
			ArrayList<String> imgs = draft.getImgs();
			// Raw Collection casts let CollectionUtils.size accept the typed lists; only non-empty
			// lists are copied.
			if (CollectionUtils.size((Collection) imgs) > 0) {
				imagePaths.addAll(imgs);
			}
			ArrayList<String> topics = draft.getTopics();
			if (CollectionUtils.size((Collection) topics) > 0) {
				// Keeps at most five topics, the same limit chooseTopics enforces; a draft with 7
				// topics restores only its first 5.
				this.topics.addAll(topics.subList(0, Math.min(topics.size(), 5)));
			}
		}

		imageAdapter = new ImageAdapter(this);
		imagesGridView.setAdapter(imageAdapter);
		imagesGridView.setOnItemClickListener(imageItemClickListener);

		topicTagGroup.setOnTagChangeListener(topicChangeListener);
	}

	private void restoreContent() {
		if (!TextUtils.isEmpty(content)) {
			contentEditText.setText(content);
			// Puts the cursor at the end of the restored text.
			contentEditText.setSelection(contentEditText.getText().length());
		}

		if (topics.size() > 0) {
			topicTagGroup.setTags(topics);
			topicLayout.setVisibility(View.VISIBLE);
		}
	}

	// 处理传入的图片/文字消息
	private void handleIntentExtras() {
		// Shared content from the launching intent; either extra may be absent.
		final String imagePath = getIntent().getStringExtra(EXTRA_IMAGE_FILE_PATH);
		final String text = getIntent().getStringExtra(EXTRA_TEXT);

		if (!TextUtils.isEmpty(text)) {
			// Shared text replaces any draft text loaded earlier.
			contentEditText.setText("");
			contentEditText.setText(text);
			contentEditText.setSelection(contentEditText.getText().length());
		}

		// The shared image is skipped once nine images are attached; otherwise it is uploaded
		// without compression, posted so it runs 150 ms later on the UI thread after onCreate has
		// returned.
		if (!TextUtils.isEmpty(imagePath) && imagePaths.size() < 9) {
			imagesGridView.postDelayed(new Runnable() {
				@Override
				public void run() {
					uploadImage(imagePath);
				}
			}, 150L);
		}
	}

	private void updatePublishState() {
		// Whitespace alone does not enable publishing, but a single image without text does.
		int contentCount = contentEditText.getText().toString().trim().length();
		publishTextView.setEnabled(contentCount > 0 || imagePaths.size() > 0);
	}

	// 输入框内容监听
	private TextWatcher contentWatcher = new SimpleTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updatePublishState();
		}
	};

	// 图片单击监听
	private AdapterView.OnItemClickListener imageItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The last cell is the add button only while fewer than nine images exist: with 3
			// images the count is 4 and position 3 opens the picker, with 9 images the count is 9
			// and position 8 is an image, so it asks to delete.
			if ((position == imageAdapter.getCount() - 1 && imagePaths.size() < 9)) {
				chooseImages();
			} else {
				confirmDeleteImage(position);
			}
		}
	};

	// 话题的改变
	private TagGroup.OnTagChangeListener topicChangeListener = new TagGroup.OnTagChangeListener() {
		@Override
		public void onTagRemoved(TagGroup tagGroup, String tag) {
			// Removes the tag from the backing list and hides the topic row once no topic remains.
			topics.remove(tag);
			topicLayout.setVisibility(topics.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		}

		@Override
		public void onTagAdded(TagGroup tagGroup, String tag) {
		}
	};

	// 添加话题
	private void addTopics(ArrayList<String> topics) {
		// Duplicates are skipped, but this method adds every new topic; the five-topic cap comes
		// from the count passed to the picker in chooseTopics.
		if (CollectionUtils.size((Collection) topics) > 0) {
			for (String topic : topics) {
				if (!this.topics.contains(topic)) {
					this.topics.add(topic);
				}
			}
			topicTagGroup.setTags(this.topics);
			topicLayout.setVisibility(View.VISIBLE);
		}
	}

	// 确认删除所选图片
	private void confirmDeleteImage(final int index) {
		ConfirmDialog.show(this, R.string.prompt, R.string.is_sure_delete, R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The index is the grid position, which matches imagePaths because only
						// image cells reach this dialog.
						imagePaths.remove(index);
						imageAdapter.notifyDataSetChanged();
						updatePublishState();
					}
				});
	}

	// 压缩图片
	private void compressImages(final ArrayList<String> paths) {
		// Compression runs on a new thread while the loading dialog is shown.
		LoadingDialog.show(this, R.string.in_processing);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> images = new ArrayList<String>(paths.size());
				for (String path : paths) {
					// Paths for which compressImageFile returns an empty result are dropped, so
					// images may end up shorter than paths.
					String newPath = BitmapUtils.compressImageFile(path, 512 * 1024L, 720);
					if (!TextUtils.isEmpty(newPath)) {
						images.add(newPath);
					}
				}
				// Posts back to the main thread to touch the dialog and views; one result uses the
				// single upload with progress, several use the batch upload, none does nothing.
				handler.post(new Runnable() {
					@Override
					public void run() {
						LoadingDialog.dismiss();
						if (images.size() == 1) {
							uploadImage(images.get(0));
						} else if (images.size() > 1) {
							uploadImages(images);
						}
					}
				});
			}
		}).start();
	}

	// 同时上传多张图片
	private void uploadImages(ArrayList<String> paths) {
		LoadingDialog.show(this, R.string.in_updating);
		ArrayList<File> files = new ArrayList<File>();
		for (String path : paths) {
			files.add(new File(path));
		}
		// The batch result is a list of maps, each carrying the uploaded image's "url".
		QiniuUploader.uploadFiles(this, userId, files, "article", new UploadCallback() {
			@Override
			public void onAllComplete(Object result) {
				LoadingDialog.dismiss();

				@SuppressWarnings("unchecked")
				ArrayList<HashMap> list = (ArrayList<HashMap>) result;
				for (HashMap map : list) {
					String url = (String) map.get("url");
					// URLs are appended in the order of the result list.
					imagePaths.add(url);
				}
				imageAdapter.notifyDataSetChanged();
				updatePublishState();
			}

			@Override
			public void onFailure(String message) {
				// Failure and error messages replace the dialog's text instead of dismissing the
				// dialog.
				LoadingDialog.showMessage(getSelf(), message);
			}

			@Override
			public void onError(int statusCode, String message) {
				LoadingDialog.showMessage(getSelf(), message);
			}

			@Override
			public void onFail() {
				LoadingDialog.dismiss();
				ToastUtils.showResource(getSelf(), R.string.upload_fail);
			}

			@Override
			public void onSuccess(Object object) {

			}
		});
	}

	// 上传图片
	private void uploadImage(final String path) {
		LoadingDialog.show(this, R.string.in_updating);
		File file = new File(path);
		QiniuUploader.uploadFile(this, userId, file, "article", new UploadCallback2() {
			@Override
			public void onProgress(File file, long uploadedBytes, long totalBytes) {
				// Integer percentage of bytes sent: 256000 of 1024000 gives 25, shown after the
				// in-progress text.
				Long uploaded = uploadedBytes * 100 / totalBytes;
				LoadingDialog.showMessage(getSelf(),
						String.format("%s  %d%%", getString(R.string.in_updating), uploaded));
			}

			@Override
			public void onFailure(String s) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), s);
			}

			@Override
			public void onError(int statusCode, String s) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), s);
			}

			@Override
			public void onFail() {
				LoadingDialog.dismiss();
				ToastUtils.showResource(getSelf(), R.string.upload_fail);
			}

			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();

				// The upload result is a map whose "url" entry is appended to imagePaths, which
				// redraws the grid and can enable publishing.
				HashMap map = (HashMap) result;
				String url = (String) map.get("url");
				imagePaths.add(url);
				imageAdapter.notifyDataSetChanged();
				updatePublishState();
			}
		});
	}

	// 相册
	private void chooseImages() {
		// Remaining slots out of nine are passed to the picker so the total cannot go above nine.
		int maxCount = 9 - imagePaths.size();
		if (maxCount <= 0) {
			ToastUtils.showResource(this, R.string.add_image_reached_upper_limit);
		} else {
			ImagePicker.pickImages(this, maxCount, REQUEST_CHOOSE_IMAGES);
		}
	}

	// 拍照
	private void takePhoto() {
		int maxCount = 9 - imagePaths.size();
		if (maxCount <= 0) {
			ToastUtils.showResource(this, R.string.add_image_reached_upper_limit);
		} else {
			// A null path means no storage location was available, so the camera is not launched.
			String path = StorageUtil.createImagePath(userId);
			if (path == null) {
				ToastUtils.showResource(this, R.string.unavailable_sdcard_status);
			} else {
				cameraImageFile = new File(path);
				ImagePicker.takePhoto(this, Uri.fromFile(cameraImageFile), REQUEST_CAMERA);
			}
		}
	}

	// 视频
	private void showVideoUnsupported() {
		// Video and short-video buttons only show a toast.
		ToastUtils.show2(this, "视频功能将于后续版本支持");
	}

	// 拍摄短视频
	private void showShootingUnsupported() {
		ToastUtils.show2(this, "视频功能将于后续版本支持");
	}

	// 选择话题
	private void chooseTopics() {
		// Remaining topic slots out of five are passed to the topic picker.
		int maxCount = 5 - topics.size();
		if (maxCount <= 0) {
			ToastUtils.showResource(this, R.string.add_topic_reached_upper_limit);
		} else {
			ImagePicker.pickTopics(this, maxCount, REQUEST_CHOOSE_TOPICS);
		}
	}

	// 返回
	private void handleBack() {
		// Same test as updatePublishState: the save-draft dialog is shown only if there is
		// non-blank text or at least one image.
		int contentCount = contentEditText.getText().toString().trim().length();
		if (contentCount > 0 || imagePaths.size() > 0) {
			showSaveDraftDialog();
		} else {
			finish();
		}
	}

	// 保存草稿对话框
	private void showSaveDraftDialog() {
		ConfirmDialog.show(this, R.string.prompt, R.string.whether_to_save_it_as_a_draft,
				R.string.do_not_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Finishing with false makes onPause delete the category's draft.
						shouldSaveDraftOnPause = false;
						finish();
					}
				}, R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Finishing with true makes onPause write the draft.
						shouldSaveDraftOnPause = true;
						ToastUtils.show2(getSelf(), "已保存草稿");
						finish();
					}
				});
	}

	// 保存草稿
	private void saveDraft() {
		// The draft keeps the untrimmed text, and its time is stored in seconds; nothing is
		// written when the text is blank and there are no images.
		String content = contentEditText.getText().toString();
		int contentCount = content.trim().length();
		if (contentCount > 0 || imagePaths.size() > 0) {
			ArticleDraft draft = new ArticleDraft();
			draft.setCid(categoryId);
			draft.setCname(categoryName);
			draft.setContent(content);
			draft.setImgs(imagePaths);
			draft.setTopics(topics);
			draft.setT(System.currentTimeMillis() / 1000L);
			draftManager.insertOrUpdate3(draft);
			AppBroadcasts.sendArticleDraftChanged(getSelf());
		}
	}

	// 发布
	private void publish() {
		// Copies of the image URL and topic lists are passed to the service as Object lists.
		ArrayList<Object> imgs = new ArrayList<Object>();
		final ArrayList<Object> topics = new ArrayList<Object>();
		imgs.addAll(imagePaths);
		topics.addAll(this.topics);

		LoadingDialog.show(this, R.string.in_publishing);

		ContentValues args = new ContentValues();
		args.put("uid", userId);
		args.put("cid", Long.valueOf(categoryId));
		// Uses the content field, which onClick sets to the trimmed input just before calling
		// publish.
		args.put("content", content);
		CommunityService.addArticle(this, args, imgs, topics, new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				// Cleared before finish so the following onPause deletes the draft instead of
				// saving the published text again.
				shouldSaveDraftOnPause = false;
				draftManager.delete3(categoryId);
				AppBroadcasts.sendArticleDraftChanged(getSelf());
				Article article = (Article) result;
				Intent intent = new Intent();
				intent.putExtra(EXTRA_NEW_ARTICLE, article);
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onFailure(String s) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), s);
			}

			@Override
			public void onError(int statusCode, String s) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), s);
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.create_create_article_view_back_imageview:
			KeyboardUtil.hideKeyboard(getSelf());
			handleBack();
			break;

		case R.id.create_create_article_view_publish_textview:
			KeyboardUtil.hideKeyboard(getSelf());
			// Content must be refreshed here because publish reads the field, not the EditText.
			content = contentEditText.getText().toString().trim();
			publish();
			break;
			
		case R.id.create_create_article_view_bottom_menu_image_image: // 图片
			chooseImages(); 
			break;

		case R.id.create_create_article_view_bottom_menu_camera_image: // 照相
			takePhoto();
			break;

		case R.id.create_create_article_view_bottom_menu_video_image: // 视频
			showVideoUnsupported();
			break;
		
		case R.id.create_create_article_view_bottom_menu_shooting_image: // 拍摄短视频
			showShootingUnsupported();
			break;
			
		case R.id.create_create_article_view_bottom_menu_topic_imageview: // 话题
			chooseTopics();
			break;
		
		default:
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Consumes the back key on press, so the activity closes only through handleBack, which
		// may ask about saving a draft first.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			handleBack();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CHOOSE_IMAGES: // 选图片
				if (data != null && data.getExtras() != null) {
					ArrayList<String> paths = data.getStringArrayListExtra("choosed_images_filepath");
					boolean shouldOrigin = data.getBooleanExtra("should_origin", false);
					int count = CollectionUtils.size((Collection) paths);
					if (count > 0) {
						// With should_origin set, the images are compressed before upload;
						// otherwise one path goes to the single upload and several to the batch
						// upload.
						if (shouldOrigin) {
							compressImages(paths);
						} else if (count == 1) {
							uploadImage(paths.get(0));
						} else {
							uploadImages(paths);
						}
					}
				}
				break;

			case REQUEST_CAMERA: // 拍照
				ArrayList<String> paths = new ArrayList<String>();
				// The camera writes to cameraImageFile, which may have been restored from the
				// saved state; the photo is always compressed before upload.
				paths.add(cameraImageFile.getAbsolutePath());
				compressImages(paths);
				break;

			case REQUEST_CHOOSE_TOPICS: // 选话题
				if (data != null && data.getExtras() != null) {
					// New topics are merged into the current list by addTopics.
					ArrayList<String> topics = data.getStringArrayListExtra("choosed_topics");
					addTopics(topics);
				}
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Grid adapter over imagePaths, with a trailing add cell while fewer than nine images exist.
	 */
	private class ImageAdapter extends BaseAdapter {

		private Context context;
		private int imageSize;

		public ImageAdapter(Context context) {
			this.context = context;
			// Pixel width used to request thumbnails of the right size.
			imageSize = (int) getResources().getDimension(
					R.dimen.gridview_item_create_article_image_width);
		}

		@Override
		public int getCount() {
			// One extra cell for the add button, capped at nine: 4 images give 5 cells, 9 images
			// give 9 image cells and no add cell.
			return Math.min(imagePaths.size() + 1, 9);
		}

		@Override
		public Object getItem(int position) {
			// The add cell has no path, so it returns an empty string.
			return (position == getCount() - 1 && imagePaths.size() < 9) ? "" : imagePaths
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The add cell is inflated fresh each time, while image cells go through
			// ViewHolder.get.
			if (position == getCount() - 1 && imagePaths.size() < 9) {
				// add button
				convertView = View.inflate(context, R.layout.gridview_item_add_article_image, null);
			} else {
				final ViewHolder holder = ViewHolder.get(context, convertView, parent,
						R.layout.gridview_item_create_article_image, position);
				ImageLoaderUtils.displayLoading((ImageView) holder.getView(R.id.gridview_item_imageview),
						QiniuUploader.getThumbnailUrlWidth((String) getItem(position), imageSize));
				convertView = holder.getConvertView();
			}
			return convertView;
		}
	}
}
