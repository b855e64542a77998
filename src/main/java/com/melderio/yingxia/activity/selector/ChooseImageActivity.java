package com.melderio.yingxia.activity.selector;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.activity.browser.PreviewSelectedImageActivity;
import com.melderio.yingxia.bean.AlbumInfo;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.MediaStoreQuery;
import com.melderio.yingxia.util.ScreenUtil;
import com.melderio.yingxia.util.StorageUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.viewadapter.AlbumAdapter;
import com.melderio.yingxia.viewadapter.BaseListAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChooseImageActivity extends MyBaseActivity implements View.OnClickListener {

	/**
	 * Cap on how many images may be chosen; when the caller sends nothing, it is 3.
	 */
	public static final String EXTRA_MAX_NUM = "max_num";
	/**
	 * Result extra holding the chosen images as plain file paths, in the order they were tapped.
	 */
	public static final String EXTRA_CHOOSED_IMAGES_FILEPATH = "choosed_images_filepath";
	/**
	 * Result extra carrying the original-image flag, which only the preview screen can change.
	 */
	public static final String EXTRA_SHOULD_ORIGIN = "should_origin";

	private static final int MSG_ALBUM_LIST = 0;
	private static final int MSG_ALBUM_LIST_ALT = 0;
	private static final int MSG_ALBUM_PHOTOS = 1;

	private ImageView backImageView;
	private TextView doneTextView;
	private GridView gridView;
	private LinearLayout albumChooseLayout;
	private TextView albumTextView;
	private TextView previewTextView;

	private int maxNum;
	private View bottomLayout;
	private PopupWindow albumPopupWindow;
	private ViewGroup popupView;
	private ListView albumListView;
	private int popupWidth;
	private ImageGridAdapter imageAdapter;

	/**
	 * Filled once from the album query; its order matches the popup rows, so a row position can be
	 * used as an index into this list.
	 */
	private List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
	private ArrayList<String> choosedImages = new ArrayList<String>();
	private MessageHandler handler;
	private boolean shouldOrigin; // 原图

	private AdapterView.OnItemClickListener albumItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The popup closes first and a loading dialog covers the grid until MSG_ALBUM_PHOTOS
			// dismisses it.
			albumPopupWindow.dismiss();
			LoadingDialog.show(getSelf(), R.string.in_loading);
			// Row 0 loads every photo and is labelled "所有图片"; any other row queries the media
			// store by that album's name.
			if (position == 0) {
				loadAllPhotos();
			} else {
				AlbumInfo album = albums.get(position);
				loadAlbumPhotos(album.getName());
			}
		}
	};

	private AdapterView.OnItemClickListener imageItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String uri = (String) ((Adapter) parent.getAdapter()).getItem(position);
			// A tap on a chosen image always removes it; the limit is checked only when adding.
			// For example, with maxNum 3 and three chosen, a fourth tap shows a toast and changes
			// nothing.
			if (choosedImages.contains(uri)) {
				choosedImages.remove(uri);
				updateDoneButton();
			} else if (choosedImages.size() >= maxNum) {
				ToastUtils.show2(getSelf(), "选择图片已达上限");
			} else {
				choosedImages.add(uri);
				updateDoneButton();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selector_choose_image_view);
		// Extras are read before anything uses maxNum, and initGridView creates the handler before
		// loadAlbums starts a thread that posts to it.
		readIntentExtras();
		initViews();
		scanMediaFiles();
		initGridView();
		// Without mounted external storage, only a toast is shown, and no album or photo query
		// ever runs.
		if (!StorageUtils.isExternalStorageMounted()) {
			ToastUtils.show2(this, getString(R.string.unavailable_sdcard_status));
		} else {
			LoadingDialog.show(this, R.string.in_loading);
			loadAlbums();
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
	 * 读取Intent Extras数据。
	 */
	private void readIntentExtras() {
		maxNum = getIntent().getIntExtra(EXTRA_MAX_NUM, 3);
		shouldOrigin = false;
	}

	/**
	 * 初始化界面。
	 */
	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.selector_choose_image_view_back_imageview);
		backImageView.setOnClickListener(this);

		doneTextView = (TextView) findViewById(R.id.selector_choose_image_view_done_textview);
		doneTextView.setText(getString(R.string.done));
		doneTextView.setOnClickListener(this);
		doneTextView.setEnabled(false);

		gridView = (GridView) findViewById(R.id.selector_choose_image_view_gridview);
		albumChooseLayout = (LinearLayout) findViewById(R.id.selector_choose_image_view_album_choose_layout_ll);
		albumTextView = (TextView) findViewById(R.id.selector_choose_image_view_album_textview);
		previewTextView = (TextView) findViewById(R.id.selector_choose_image_view_preview_textview);
		previewTextView.setOnClickListener(this);
		previewTextView.setEnabled(false);
	}

	/**
	 * 初始化图片相册弹出菜单。
	 */
	private void initAlbumPopup() {
		// Builds one popup row per album, each with its name and recent image, and sizes the popup
		// to fit those rows without covering the bars.
		bottomLayout = findViewById(R.id.selector_choose_image_view_bottom_layout_rl);
		popupView = (ViewGroup) View.inflate(this, R.layout.popup_window_view, null);
		albumListView = (ListView) popupView.findViewById(R.id.popup_window_view_listview);

		// 构建菜单数据。
		int size = albums.size();
		ArrayList<HashMap<String, Object>> menus = new ArrayList<HashMap<String, Object>>(size);
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> menu = new HashMap<String, Object>();
			menu.put("text", albums.get(i).getName());
			menu.put("image_uri", albums.get(i).getRecent());
			menus.add(menu);
		}

		popupWidth = getResources().getDimensionPixelSize(R.dimen.popup_window_share_menu_width);
		int itemHeight = getResources().getDimensionPixelSize(R.dimen.list_item_height_small);
		// The height cap is the screen minus the status bar, the navigation bar, the bottom bar
		// and one row. For example, 1920 − 60 − 150 − 150 − 150 = 1410 px, so 12 rows of 150 px
		// (1800 px) are capped at 1410 and the list scrolls.
		int maxHeight = ScreenUtil.getScreenHeight(this) - ScreenUtil.getStatusBarHeight(this) - getResources().getDimensionPixelSize(R.dimen.navigationbar_layout_height)
				- getResources().getDimensionPixelSize(R.dimen.bottom_layout_height) - itemHeight;

		albumListView.setAdapter(new AlbumAdapter(this, menus));
		albumListView.setOnItemClickListener(albumItemClickListener);
		albumPopupWindow = new PopupWindow(popupView, popupWidth, Math.min(itemHeight * size, maxHeight), true);
		// A transparent background, together with outside-touchable, lets a touch outside the
		// popup close it.
		albumPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		albumPopupWindow.setOutsideTouchable(true);
	}

	/**
	 * 发送广播，扫描sd卡文件。
	 */
	private void scanMediaFiles() {
		// Asks the media scanner to scan the external storage root, so newly added files can show
		// up in later media-store queries.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File media = Environment.getExternalStorageDirectory();
		Uri uri = Uri.parse("file://" + media);
		mediaScanIntent.setData(uri);
		sendBroadcast(mediaScanIntent);
	}

	/**
	 * 初始化图片表格。
	 */
	private void initGridView() {
		handler = new MessageHandler(this);
		// Starts empty; dispatchMessage later fills it with replaceAll or empties it with clear.
		imageAdapter = new ImageGridAdapter(this, null);
		gridView.setAdapter(imageAdapter);
		gridView.setOnItemClickListener(imageItemClickListener);
	}

	/**
	 * 消息处理。
	 * 
	 * @param msg
	 *            消息。
	 */
	private void dispatchMessage(Message msg) {
		// Runs on the handler's thread with results posted by the worker threads. The album list
		// arrives once; photo lists arrive after each album load.
		switch (msg.what) {
		case MSG_ALBUM_LIST:
			List<AlbumInfo> albumList = (List<AlbumInfo>) msg.obj;
			// With no albums, the loading dialog closes here, and the album chooser never gets a
			// click listener.
			if (CollectionUtils.isEmpty(albumList)) {
				LoadingDialog.dismiss();
				ToastUtils.showResource(getSelf(), R.string.not_found_photo);
				break;
			}
			// The chooser is only clickable from here on, because its click handler uses the popup
			// that initAlbumPopup builds next.
			albums.addAll(albumList);
			albumChooseLayout.setOnClickListener(this);
			String name = albums.get(0).getName();
			albumTextView.setText(name);
			initAlbumPopup();
			// The loading dialog stays up through this second query and is closed in the
			// MSG_ALBUM_PHOTOS branch.
			loadAllPhotos();
			break;
		case MSG_ALBUM_PHOTOS:
			LoadingDialog.dismiss();
			HashMap<String, Object> photos = (HashMap<String, Object>) msg.obj;
			String albumName = (String) photos.get("album_name");
			albumTextView.setText(albumName);
			List<String> uris = (List<String>) photos.get("photo_uris");
			// An empty album clears the grid, so images from the previous album are not left on
			// screen.
			if (CollectionUtils.isEmpty(uris)) {
				ToastUtils.showResource(getSelf(), R.string.not_found_photo);
				imageAdapter.clear();
				break;
			}
			imageAdapter.replaceAll(uris);
			// After the new uris replace the old ones, the grid scrolls back to the first cell 100
			// ms later, so each album is shown from its top.
			gridView.postDelayed(new Runnable() {
				@Override
				public void run() {
					gridView.smoothScrollToPositionFromTop(0, 0, 100);
				}
			}, 100);
			break;
		default:
			break;
		}
	}

	/**
	 * 完成按钮文字更新。
	 */
	private void updateDoneButton() {
		// For example, with two chosen and maxNum 3, the button reads "完成(2/3)". Notifying the
		// adapter redraws the mask and check marks from choosedImages.
		int size = choosedImages.size();
		doneTextView.setText(String.format("%s(%d/%d)", getString(R.string.done), size, maxNum));
		doneTextView.setEnabled(size > 0);
		previewTextView.setEnabled(size > 0);
		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * 预览选择的图片。
	 */
	private void openPreview() {
		// Request code 0 is the one onActivityResult checks; the preview gets the current picks
		// and the original-image flag.
		Intent intent = new Intent(this, PreviewSelectedImageActivity.class);
		intent.putExtra(EXTRA_MAX_NUM, maxNum);
		intent.putStringArrayListExtra("image_uris", choosedImages);
		intent.putExtra("should_origin", shouldOrigin);
		startActivityForResult(intent, 0);
	}

	/**
	 * 确认选择。
	 */
	private void confirmSelection() {
		// 图片路径处理，把前缀去掉。
		ArrayList<String> images = new ArrayList<String>();
		String prefix = new String("file://");
		int prefixLength = prefix.length();
		for (String uri : choosedImages) {
			images.add(uri.substring(prefixLength));
		}
		Intent intent = new Intent();
		intent.putStringArrayListExtra(EXTRA_CHOOSED_IMAGES_FILEPATH, images);
		intent.putExtra(EXTRA_SHOULD_ORIGIN, shouldOrigin);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 加载相册列表。
	 */
	private void loadAlbums() {
		// The media-store queries run off the calling thread; each one posts its result through
		// the handler instead of touching views directly.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<AlbumInfo> albums = MediaStoreQuery.getAlbums(getSelf());
				Message msg = handler.obtainMessage();
				msg.what = MSG_ALBUM_LIST;
				msg.obj = albums;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 加载所有图片。
	 */
	private void loadAllPhotos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> uris = MediaStoreQuery.getImagePaths(getSelf());
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("album_name", "所有图片");
				params.put("photo_uris", uris);
				Message msg = handler.obtainMessage();
				msg.what = MSG_ALBUM_PHOTOS;
				msg.obj = params;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 加载对应相册的图片。
	 * 
	 * @param bucketName
	 *            相册名称。
	 */
	private void loadAlbumPhotos(final String bucketName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> uris = MediaStoreQuery.getBucketImagePaths(getSelf(), bucketName);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("album_name", bucketName);
				params.put("photo_uris", uris);
				Message msg = handler.obtainMessage();
				msg.what = MSG_ALBUM_PHOTOS;
				msg.obj = params;
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.selector_choose_image_view_back_imageview:
			finish();
			break;
		case R.id.selector_choose_image_view_done_textview:
			confirmSelection();
			break;
		case R.id.selector_choose_image_view_preview_textview:
			openPreview();
			break;
		case R.id.selector_choose_image_view_album_choose_layout_ll:
			int[] location = new int[2];
			bottomLayout.getLocationOnScreen(location);
			// The popup's bottom edge is placed at the top of the bottom bar: its y is the bar's
			// screen y minus the popup height.
			albumPopupWindow.showAtLocation(bottomLayout, Gravity.NO_GRAVITY, 0, location[1] - albumPopupWindow.getHeight());
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result from openPreview is handled. Uris the user deselected there are removed,
		// the original-image flag is taken over, and a "done" flag returns the selection at once.
		if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			ArrayList<String> unselectedUris = data.getStringArrayListExtra("unselected_uris");
			if (CollectionUtils.size(unselectedUris) > 0) {
				for (String uri : unselectedUris) {
					choosedImages.remove(uri);
				}
				updateDoneButton();
			}
			shouldOrigin = data.getBooleanExtra("should_origin", false);
			if (data.getBooleanExtra("done", false)) {
				confirmSelection();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** handler，处理消息 */
	private static class MessageHandler extends Handler {
		/**
		 * The weak reference means queued messages do not keep the activity alive; once it has
		 * been collected, the message is dropped.
		 */
		WeakReference<ChooseImageActivity> activityRef;

		MessageHandler(ChooseImageActivity activity) {
			this.activityRef = new WeakReference<ChooseImageActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ChooseImageActivity activity = activityRef.get();
			if (activity != null) {
				activity.dispatchMessage(msg);
			}
		}
	}

	/** 表格适配器 */
	private class ImageGridAdapter extends BaseListAdapter<String> {

		public ImageGridAdapter(Context context, List<String> dataSet) {
			super(context, R.layout.gridview_item_choose_image, dataSet);
		}

		@Override
		public void bindView(ViewHolder holder, String uri, int position) {
			ImageView imageView = (ImageView) holder.getView(R.id.gridview_item_imageview);
			View clearLayer = holder.getView(R.id.gridview_item_mask_view);
			ImageView checkImageView = (ImageView) holder.getView(R.id.gridview_item_checkbox_imageview);
			ImageLoaderUtils.displayImage(imageView, uri);
			// The mask and the check mark are both shown only for images in choosedImages, so
			// notifyDataSetChanged alone refreshes them.
			clearLayer.setVisibility(choosedImages.contains(uri) ? View.VISIBLE : View.INVISIBLE);
			checkImageView.setVisibility(choosedImages.contains(uri) ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
