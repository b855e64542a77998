/*
 * Edits the user's introduction text together with up to three intro images. The images start from
 * the UserInfo passed in EXTRA_USER_INFO and live in imageList, which backs a single-row grid.
 * Tapping an image asks to delete it, and the add button starts an image pick whose result is
 * compressed, uploaded and appended to the list. On save, the current list is compared with the
 * original one to build separate lists of added and removed URLs, which go to UserApi.updateUser
 * with the trimmed text. Every change to imageList is followed by refreshImageGrid, so the grid
 * width, column count and add button stay in step.
 */
package com.melderio.yingxia.activity.update;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.callback.UploadCallback2;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.UserInfo;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.util.BitmapUtils;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.QiniuUploader;
import com.melderio.yingxia.util.StorageUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.UriPathUtil;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.viewadapter.BaseListAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UpdateUserIntroActivity extends MyBaseActivity implements View.OnClickListener {

    public static final String EXTRA_USER_INFO = "user_info";

    /**
     * Request code passed to ImagePicker and matched in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 0;

    private ImageView backImageView;
    private TextView  saveTextView;

    private EditText introEditText;

    private GridView  imageGridView;
    private ImageView addImageView;

    private String   userId;
    private UserInfo userInfo;

    private int imageWidth;

    /**
     * URLs currently shown, in display order. The adapter is built on this same list, and the save
     * step diffs it against the original UserInfo images.
     */
    private ArrayList<String> imageList = new ArrayList<String>();

    private ImageGridAdapter imageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.update_update_user_intro_view);

	initData();
	initViews();
    }

    @Override
    protected void onResume() {
	super.onResume();
    }

    @Override
    protected void onPause() {
	super.onPause();
    }

    private void initData() {
	userId = AuthStorage.getUid(this);

	// getDimension returns a float in pixels, and the cast truncates it. The result serves both as
	// the grid column width and as the width passed with each image URL.
	imageWidth = (int) getResources()
		.getDimension(R.dimen.gridview_item_edit_intro_image_width);
	userInfo = (UserInfo) getIntent().getSerializableExtra(EXTRA_USER_INFO);

	ArrayList<String> _images = userInfo.getIntro_imgs();
	if (CollectionUtils.size(_images) > 0) {
	    imageList.addAll(_images);
	}
	imageAdapter = new ImageGridAdapter(this, imageList);
    }

    private void initViews() {
	backImageView = (ImageView) findViewById(R.id.update_update_user_intro_view_back_imageview);
	backImageView.setOnClickListener(this);
	saveTextView = (TextView) findViewById(R.id.update_update_user_intro_view_save_textview);
	saveTextView.setOnClickListener(this);

	introEditText = (EditText) findViewById(R.id.update_update_user_intro_view_edittext);
	introEditText.setText(userInfo.getIntro());
	introEditText.setSelection(userInfo.getIntro().length());

	imageGridView = (GridView) findViewById(R.id.update_update_user_intro_view_image_gridview);
	imageGridView.setAdapter(imageAdapter);
	imageGridView.setOnItemClickListener(itemClickListener);

	addImageView = (ImageView) findViewById(R.id.update_update_user_intro_view_add_image_gridview);
	addImageView.setOnClickListener(this);

	refreshImageGrid();
    }

    /**
     * Lays the grid out as one row with a column per image and sets its width to fit exactly. For
     * example, 3 images 100 px wide with 8 px spacing give 3*100 + 8*2 = 316 px. With 0 images,
     * Math.max stops the spacing term from going to -8, so the width is 0.
     */
    private void refreshImageGrid() {
	int count = CollectionUtils.size(imageList);
	int w = getResources().getDimensionPixelSize(R.dimen.margin_tiny);

	imageGridView.setColumnWidth(imageWidth);
	imageGridView.setNumColumns(count);
	imageGridView.setHorizontalSpacing(w);

	int width = imageWidth * count + Math.max(w * (count - 1), 0);
	LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(width,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	imageGridView.setLayoutParams(gridParams);

	imageAdapter.replaceAll(imageList);

	// At three images the add button disappears, which caps how many can be picked from this
	// screen.
	addImageView.setVisibility(count >= 3 ? View.GONE : View.VISIBLE);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    // The URL at the tapped position is captured now, but removal happens only after the user
	    // confirms.
	    final String url = imageList.get(position);
	    confirmDeleteImage(url);
	}
    };

    private void confirmDeleteImage(final String url) {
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
		// Removes the first entry equal to this URL, then redraws so the column count and width
		// shrink and the add button can return.
		imageList.remove(url);
		refreshImageGrid();
	    }
	});
    }

    private class ImageGridAdapter extends BaseListAdapter<String> {

	public ImageGridAdapter(Context context, ArrayList<String> items) {
	    super(context, R.layout.gridview_item_edit_intro_image, items);
	}

	@Override
	public void bindView(ViewHolder viewHolder, String item, int position) {
	    // Each cell loads its URL after QiniuUploader.appendWidthParam adds the cell width
	    // computed in initData.
	    ImageLoaderUtils.displayLoading(
		    (ImageView) viewHolder.getView(R.id.gridview_item_intro_photo_imageview),
		    QiniuUploader.appendWidthParam(item, imageWidth));
	}
    }

    /**
     * The picker opens only when external storage is mounted; otherwise a toast explains why
     * nothing happens.
     */
    private void pickImage() {
	if (StorageUtils.isExternalStorageMounted()) {
	    ImagePicker.pickImage(this, REQUEST_PICK_IMAGE);
	} else {
	    ToastUtils.show2(this, getString(R.string.nonexistence_sdcard_status));
	}
    }

    private void uploadImage(String userId, File file, String key) {
	LoadingDialog.show(this, R.string.in_updating);
	QiniuUploader.uploadFile(this, userId, file, key, new UploadCallback2() {

	    @SuppressWarnings("unchecked")
	    @Override
	    public void onSuccess(Object result) {
		LoadingDialog.dismiss();
		// The upload result is read as a map whose "url" entry is appended to imageList. The image
		// is only held locally until save sends it in the uploads list.
		HashMap<String, Object> res = (HashMap<String, Object>) result;
		String url = (String) res.get("url");
		imageList.add(url);
		refreshImageGrid();
	    }

	    @Override
	    public void onFailure(String msg) {
		LoadingDialog.dismiss();
		ToastUtils.show2(getSelf(), msg);
	    }

	    @Override
	    public void onError(int errorCode, String message) {
		LoadingDialog.dismiss();
		ToastUtils.show2(getSelf(), message);
	    }

	    @Override
	    public void onFail() {
		LoadingDialog.dismiss();
		ToastUtils.show2(getSelf(), "图片文件没有成功上传");
	    }
	});
    }
    
    private void saveIntro(String intro, ArrayList<Object> uploads, ArrayList<Object> deletes) {
	LoadingDialog.show(this, R.string.in_saving);
	ContentValues cv = new ContentValues();
	cv.put("uid", userId);
	cv.put("intro", intro);

	UserApi.updateUser(this, cv, uploads, deletes, new ApiCallback() {

	    @Override
	    public void onSuccess(Object result) {
		LoadingDialog.dismiss();
		finish();
	    }

	    @Override
	    public void onFailure(String msg) {
		LoadingDialog.dismiss();
		ToastUtils.show2(getSelf(), msg);
	    }

	    @Override
	    public void onError(int errorCode, String message) {
		LoadingDialog.dismiss();
		ToastUtils.show2(getSelf(), message);
	    }
	});
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.update_update_user_intro_view_back_imageview:
	    KeyboardUtil.hideKeyboard(getSelf());
	    finish();
	    break;
	case R.id.update_update_user_intro_view_save_textview:
	    KeyboardUtil.hideKeyboard(getSelf());
	    
	    // A null original list is treated as empty so the diff below still works.
	    ArrayList<String> oldList = userInfo.getIntro_imgs();
	    if (oldList == null)
		oldList = new ArrayList<String>();
	    ArrayList<Object> uploads = new ArrayList<Object>();
	    ArrayList<Object> deletes = new ArrayList<Object>();
	    // upload
	    for (String location : imageList) {
		// Uploads are URLs in the current list that were not there originally, and deletes are the
		// reverse. For example, original [a, b] and current [b, c] give uploads [c] and deletes
		// [a]. An image added and then removed before saving appears in neither list.
		if (!oldList.contains(location))
		    uploads.add(location);
	    }
	    // delete
	    for (String location : oldList) {
		if (!imageList.contains(location))
		    deletes.add(location);
	    }
	    saveIntro(introEditText.getText().toString().trim(), uploads, deletes);	    
	    break;
	case R.id.update_update_user_intro_view_add_image_gridview:
	    pickImage();
	    break;

	default:
	    break;
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	// Only successful results are handled; a cancelled pick falls straight through to the super
	// call.
	if (resultCode == Activity.RESULT_OK) {
	    switch (requestCode) {
	    case REQUEST_PICK_IMAGE:
		if (intent != null && intent.getData() != null) {
		    Uri uriPick = intent.getData();
		    String uriPath = UriPathUtil.getPath(getSelf(), uriPick);
		    if (TextUtils.isEmpty(uriPath)) {
			ToastUtils.show2(getSelf(), "获取图片文件路径出错");
			return;
		    }

		    // Compression aims at 524288 bytes (512 KB) with the longer side at most 720 px. An
		    // empty result path means compression failed, and the upload is skipped.
		    long targetFileSize = 1024 * 512;
		    int maxAxis = 720;
		    String compressImageFile = BitmapUtils.compressImageFile(uriPath, targetFileSize,
			    maxAxis);
		    if (TextUtils.isEmpty(compressImageFile)) {
			ToastUtils.show2(getSelf(), "压缩图片文件出错");
			return;
		    }

		    File file = new File(compressImageFile);
		    // The upload runs under the key "intro". The new image reaches the grid only in the
		    // upload success callback.
		    uploadImage(userId, file, "intro");		    
		} else {
		    ToastUtils.show2(getSelf(), "选择图片文件出错");
		    return;
		}
		break;

	    default:
		break;
	    }
	}
	super.onActivityResult(requestCode, resultCode, intent);
    }
}
