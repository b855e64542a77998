/*
 * Edits a community's intro text and its intro images, with at most three images. imageUrls is a
 * working copy of the community's image list. Picking a file compresses and uploads it, then
 * appends the returned URL, and tapping an image removes it after a confirm dialog. Every change
 * to imageUrls must be followed by refreshImages, which resizes the grid and shows or hides the
 * add button. On save, the current list is compared with the original to build lists of added and
 * removed URLs, which are sent with the trimmed intro. A successful save returns the updated
 * CommunityInfo and finishes. initData must run before initViews, because the views read community
 * and imageAdapter.
 */
package com.melderio.yingxia.activity.update;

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
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.callback.UploadCallback2;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.config.AuthStorage;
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

public class UpdateCommunityIntroActivity extends MyBaseActivity implements View.OnClickListener{
	
	/**
	 * Carries the CommunityInfo in both directions: the screen reads it from the start Intent and
	 * returns the server's updated copy.
	 */
	public static final String EXTRA_COMMUNITY_INFO = "community_info";
	
	/**
	 * Request code for the image picker; onActivityResult matches on it.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 0X00;
	
	private ImageView backImageView;
	private TextView saveTextView;
	private EditText introEditText;
	private GridView imageGridView;
	private ImageView addImageView;
	
	private String uid;
	private CommunityInfo community;
	private IntroImageAdapter imageAdapter;
	/**
	 * Pixel width of one image cell. It sets the grid's column width and total width, and is added
	 * as a width parameter to each image URL.
	 */
	private int imageWidth;
	/**
	 * A separate list from the community's own, so the save step can compare the edited images
	 * with the original ones.
	 */
	private ArrayList<String> imageUrls;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.update_update_community_intro_view);
		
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

	private void initData(){
		imageUrls = new ArrayList<String>();
		uid = AuthStorage.getUid(this);
		// getDimension returns pixels as a float; the cast drops the fraction.
		imageWidth = (int)getResources().getDimension(R.dimen.gridview_item_edit_intro_image_width);
		community = (CommunityInfo) getIntent().getSerializableExtra(EXTRA_COMMUNITY_INFO);
		
		ArrayList<String> images = community.getIntroimgs();
		if (CollectionUtils.size(images)> 0){
			imageUrls.addAll(images);
		}
		
		// The adapter starts with imageUrls; refreshImages later passes the same list to
		// replaceAll after each change.
		imageAdapter = new IntroImageAdapter(this, imageUrls);
	}
	
	private void initViews(){
		backImageView = (ImageView) findViewById(R.id.update_update_community_intro_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		saveTextView = (TextView)findViewById(R.id.update_update_community_intro_view_save_textview);
		saveTextView.setOnClickListener(this);
		
		introEditText = (EditText)findViewById(R.id.update_update_community_intro_view_edittext);
		introEditText.setText(community.getIntro());
		// Puts the cursor at the end of the existing intro.
		introEditText.setSelection(community.getIntro().length());
		
		imageGridView = (GridView)findViewById(R.id.update_update_community_intro_view_image_gridview);
		imageGridView.setAdapter(imageAdapter);
		imageGridView.setOnItemClickListener(imageClickListener);
		
		addImageView = (ImageView) findViewById(R.id.update_update_community_intro_view_add_image_gridview);
		addImageView.setOnClickListener(this);
		
		refreshImages();
	}
	
	/**
	 * Lays the images out in a single row, one column per image, and sizes the grid to fit them
	 * exactly.
	 */
	private void refreshImages(){
		int count = CollectionUtils.size(imageUrls);
		int spacingW = getResources().getDimensionPixelSize(R.dimen.margin_tiny);
		
		imageGridView.setColumnWidth(imageWidth);
		imageGridView.setNumColumns(count);
		imageGridView.setHorizontalSpacing(spacingW);

		// all images sit in one row, so the grid is as wide as the images plus the gaps between them
		int w = imageWidth *count + spacingW * Math.max(count - 1, 0);
		
		LinearLayout.LayoutParams imagesParams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
		imageGridView.setLayoutParams(imagesParams);
		
		imageAdapter.replaceAll(imageUrls);

		// Hiding the add button once there are three images is the only check that limits the
		// count, since picking is only reachable through this button.
		addImageView.setVisibility(count >= 3 ? View.GONE : View.VISIBLE);
	}
	
	private AdapterView.OnItemClickListener imageClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The URL is read before the dialog opens, and removal is by value, so the confirm
			// action removes the first equal entry.
			final String url = imageUrls.get(position);
			confirmDeleteImage(url);
		}
	};
	
	private void confirmDeleteImage(final String url){
		ConfirmDialog.show(this, 
				R.string.prompt, 
				R.string.is_sure_delete, 
				R.string.cancel, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, 
				R.string.sure, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						imageUrls.remove(url);
						refreshImages();
					}
				});
	}

	private class IntroImageAdapter extends BaseListAdapter<String> {

		public IntroImageAdapter(Context context, ArrayList<String> datas) {
			super(context, R.layout.gridview_item_edit_intro_image, datas);
		}

		@Override
		public void bindView(ViewHolder holder, String imageUrl, int position) {
			ImageView photoImageView = (ImageView) holder.getView(R.id.gridview_item_intro_photo_imageview);
			
			ImageLoaderUtils.displayLoading(photoImageView, QiniuUploader.appendWidthParam(imageUrl, imageWidth));
		}
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.update_update_community_intro_view_back_imageview:{
			KeyboardUtil.hideKeyboard(getSelf());
			finish();
			break;
		}
		case R.id.update_update_community_intro_view_save_textview:{
			KeyboardUtil.hideKeyboard(getSelf());
			
			// A null original list counts as empty, so every current URL is treated as added.
			ArrayList<String> oldImgs = community.getIntroimgs() != null ? community.getIntroimgs() : new ArrayList<String>();
			
			ArrayList<Object> addTmpImgs = new ArrayList<Object>();
			ArrayList<Object> removeTmpImgs = new ArrayList<Object>();
			
			// For example, original [a, b] and current [b, c] give add [c] and remove [a]. The
			// lists are typed Object to match the parameter type of saveIntro.
			for (String imgUrl : imageUrls) {
				if (!oldImgs.contains(imgUrl)){
					addTmpImgs.add(imgUrl);
				}
			}
			
			for (String imgUrl : oldImgs) {
				if (!imageUrls.contains(imgUrl)){
					removeTmpImgs.add(imgUrl);
				}
			}
			
			String introString = introEditText.getText().toString().trim();

			saveIntro(introString, addTmpImgs, removeTmpImgs);
		    
			break;
		}
		case R.id.update_update_community_intro_view_add_image_gridview:{
			pickImage();
			break;
		}
		default:
			break;
		}
	}
	
	private void pickImage(){
		// Picking starts only when external storage is mounted; otherwise the user sees a toast.
		if (StorageUtils.isExternalStorageMounted()){
			ImagePicker.pickImage(this, REQUEST_CODE_PICK_IMAGE);
		}else{
			ToastUtils.show2(this, getString(R.string.nonexistence_sdcard_status));
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each failed step shows a toast and returns at once, which also skips the super call at
		// the end of this method.
		if (resultCode == RESULT_OK){
			switch (requestCode) {
			case REQUEST_CODE_PICK_IMAGE:{
				if (data == null || data.getData() == null){
					ToastUtils.show2(getSelf(), "选择图片文件出错");
					return;
				}
				
		        Uri uri = data.getData();
		        String path = UriPathUtil.getPath(getSelf(), uri);
				if (TextUtils.isEmpty(path)){
					ToastUtils.show2(getSelf(), "获取图片文件路径出错");
					return;
				}
				
				// The picked file is compressed to a new path, and an empty result means the
				// compression failed.
				String outputPath = BitmapUtils.compressImageFile(path, 524288L, 720);
				if (TextUtils.isEmpty(outputPath)){
					ToastUtils.show2(getSelf(), "压缩图片文件出错");
					return;
				}
				
				File imageFile = new File(outputPath);
				// The upload is typed "intro". The grid only changes when the upload succeeds.
				uploadImage(uid, imageFile,"intro");
				break;
			}
			default:
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * Sends uid, cid and the intro text along with the lists of added and removed URLs. The
     * loading dialog is dismissed on every outcome. A failure keeps the screen open with its
     * edits, so the user can save again.
     */
    private void saveIntro(final String intro, ArrayList<Object> addImgs, ArrayList<Object> delImgs){
    	LoadingDialog.show(this, R.string.in_saving);
		
		ContentValues  values = new ContentValues();
		values.put("uid", uid);
		values.put("cid", community.getCid());
		values.put("intro", intro);
		
		CommunityService.updateCommunity(this, values,addImgs,delImgs, new ApiCallback() {

			@Override
			public void onSuccess(Object object) {
				LoadingDialog.dismiss();
				CommunityInfo data = (CommunityInfo)object;
				
				Intent intent = new Intent();
				// The returned CommunityInfo is the server's copy, not one built from local state.
				intent.putExtra(EXTRA_COMMUNITY_INFO, data);
				
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onFailure(String trace) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), trace);
			}

			@Override
			public void onError(int status, String error) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), error);
			}
			
		});
    }
    /**
     * The loading dialog covers the upload, and every callback dismisses it. On success the URL
     * under the "url" key of the result map is appended and the grid is refreshed.
     */
    private void uploadImage(String uid, File imageFile, String type){
    	LoadingDialog.show(this, R.string.in_updating);
    	
		QiniuUploader.uploadFile(this, uid, imageFile, type, new UploadCallback2(){

			@Override
			public void onSuccess(Object object) {
				LoadingDialog.dismiss();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> reApiData = (HashMap<String, Object>) object;
				
				String imageUrl = (String) reApiData.get("url");
				
				imageUrls.add(imageUrl);
				refreshImages();
			}

			@Override
			public void onFailure(String trace) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), trace);
			}

			@Override
			public void onError(int status, String error) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), error);
			}

			@Override
			public void onFail() {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), "图片文件没有成功上传");
			}
		});
    }
}
