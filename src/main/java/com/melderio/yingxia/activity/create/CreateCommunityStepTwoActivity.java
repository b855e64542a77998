/*
 * Second step of creating a community: the user supplies a logo and a note, and the community is
 * created under the name passed in from the previous step. Tapping the logo row offers gallery or
 * camera, and either way the image ends up cropped into photoFile. The cropped file is then
 * uploaded and the returned URL is kept in logoUrl. Tapping the note row opens a separate editor
 * whose result fills the note text. The logoUploaded and noteFilled flags gate the next button,
 * and submitting sends everything to CommunityService and moves on to the finish page. The back
 * image and the hardware back key both go through an exit confirmation.
 */
package com.melderio.yingxia.activity.create;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.callback.UploadCallback2;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.util.QiniuUploader;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.UriPathUtil;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.StorageUtil;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.view.LoadingDialog;

import java.io.File;
import java.util.HashMap;

/**
 * 创建圈子第二步
 *
 */
public class CreateCommunityStepTwoActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * extra: 圈子名称,类型:String
     */
    public static final String NAME_EXTRA = "name";

    /**
     * Row positions in the logo option list; logoOptionListener compares the clicked position with
     * these, so their order must match the communityinfo_logo_edit_operate_array resource.
     */
    private static final int ITEM_GALLERY = 0;
    private static final int ITEM_CAMERA = 1;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each one,
     * including REQUEST_NOTE, must be distinct.
     */
    private static final int REQUEST_GALLERY = 0;
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_CROP = 2;

    private static final int REQUEST_NOTE = 3;

    private ImageView backImageView;
    private TextView titleTextView;
    private TextView nextTextView;

    private RelativeLayout logoLayout;
    private ImageView logoImageView;

    private RelativeLayout noteLayout;
    private TextView noteTextView;

    private String uid;

    /**
     * Remote URL returned by a successful upload and sent as head_img on submit; it stays null
     * until an upload succeeds.
     */
    private String logoUrl;
    /**
     * Local target file: the camera writes into it and the cropper writes its output into it. A
     * new one is allocated each time a logo option is chosen, and it survives activity recreation
     * through the "photo_file" key.
     */
    private File photoFile;

    private String communityName;
    /**
     * Pixel width and height of the cropped logo, read from a dimension resource.
     */
    private int logoSize;
    /**
     * Both flags start false and only refreshNextButton reads them, so submit stays disabled until
     * a logo has uploaded and a non-empty note has come back.
     */
    private boolean logoUploaded = false;
    private boolean noteFilled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_create_community_step_two_view);
        // Restores the photo path if the activity was recreated while the camera or cropper was
        // open, so onActivityResult still knows which file to crop and upload.
        if (savedInstanceState != null && savedInstanceState.getString("photo_file") != null) {
            photoFile = new File(savedInstanceState.getString("photo_file"));
        }
        // Data must load before the views are bound, because bindViews puts communityName into the
        // title.
        loadInitialData();
        bindViews();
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when set; onCreate reads the same key back.
        if (photoFile != null) {
            outState.putString("photo_file", photoFile.getAbsolutePath());
        }
    }

    private void loadInitialData() {
        // This uid is used for the image path, for the upload and for the create request.
        this.uid = AuthStorage.getUid(this);
        this.communityName = getIntent().getStringExtra(NAME_EXTRA);
        this.logoSize = getResources().getDimensionPixelSize(R.dimen.logo_communityinfo_size_large);
    }

    /**
     * Handles the chosen logo option. It first asks for a new image path under this uid; if none
     * is returned, it shows a storage-unavailable toast and opens nothing. Otherwise the gallery
     * picker's result is later cropped into photoFile, while the camera writes straight into
     * photoFile.
     */
    private AdapterView.OnItemClickListener logoOptionListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String path = StorageUtil.createImagePath(CreateCommunityStepTwoActivity.this.uid);
            if (path == null) {
                ToastUtils.showResource(getSelf(), R.string.unavailable_sdcard_status);
            } else {
                photoFile = new File(path);
                if (position == ITEM_GALLERY) {
                    ImagePicker.pickImage(getSelf(), REQUEST_GALLERY);
                } else if (position == ITEM_CAMERA) {
                    ImagePicker.takePhoto(getSelf(), Uri.fromFile(photoFile), REQUEST_CAMERA);
                }
            }
        }
    };

    private void bindViews() {
        backImageView = (ImageView) findViewById(R.id.create_create_community_step_two_view_back_imageview);
        backImageView.setOnClickListener(this);

        titleTextView = (TextView) findViewById(R.id.create_create_community_step_two_view_title_textview);
        titleTextView.setText(communityName);

        nextTextView = (TextView) findViewById(R.id.create_create_community_step_two_view_next_textview);
        nextTextView.setOnClickListener(this);
        // Starts disabled; only refreshNextButton turns it on.
        nextTextView.setEnabled(false);

        logoLayout = (RelativeLayout) findViewById(R.id.create_create_community_step_two_view_logo_layout_rl);
        logoLayout.setOnClickListener(this);
        logoImageView = (ImageView) findViewById(R.id.create_create_community_step_two_view_logo_imageview);

        noteLayout = (RelativeLayout) findViewById(R.id.create_create_community_step_two_view_note_layout_rl);
        noteLayout.setOnClickListener(this);
        noteTextView = (TextView) findViewById(R.id.create_create_community_step_two_view_note_textview);
    }

    private void refreshNextButton() {
        // Enabled only when both a logo has uploaded and the note is non-empty.
        this.nextTextView.setEnabled(logoUploaded && noteFilled);
    }

    /**
     * Asks before leaving because the unfinished creation would be lost. Cancel only dismisses the
     * dialog; quit dismisses it and finishes the activity.
     */
    private void confirmExit() {
        ConfirmDialog.show(this, R.string.prompt, "创建圈子尚未完成,是否退出",
                R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, R.string.quit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitPage();
                    }
                });
    }

    private void exitPage() {
        finish();
    }

    private void submitCreate() {
        LoadingDialog.show(this, R.string.in_creating);
        ContentValues v = new ContentValues();
        v.put("uid", this.uid);
        v.put("name", this.communityName);
        // The note is read back from the text view, trimmed, rather than kept in a field.
        v.put("note", noteTextView.getText().toString().trim());
        v.put("head_img", logoUrl);
        // On success the dialog closes, a join-community broadcast goes out with the returned
        // CommunityInfo, and the finish page replaces this one. Both failure paths only close the
        // dialog and toast, so the form stays filled for a retry.
        CommunityService.createCommunity(this, v, null, new ApiCallback() {

            @Override
            public void onSuccess(Object object) {
                // 创建圈子成功
                LoadingDialog.dismiss();
                CommunityInfo community = (CommunityInfo) object;
                AppBroadcasts.sendJoinCommunity(getSelf(), community);
                // 打开完成页面
                openFinishPage(community);
            }

            @Override
            public void onFailure(String message) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), message);
            }

            @Override
            public void onError(int errorCode, String message) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), message);
            }
        });
    }

    private void openFinishPage(CommunityInfo community) {
        Intent intent = new Intent(this, CreateCommunityFinishActivity.class);
        intent.putExtra("community_info", community);
        startActivity(intent);
        // Finishing after starting the finish page means back from there does not return to this
        // form.
        finish();
    }

    private void openNoteEditor() {
        Intent intent = new Intent(this, CreateCommunityNoteActivity.class);
        // The current trimmed note goes in as "value" so the editor starts with it; the edited
        // text returns under the same key with REQUEST_NOTE.
        intent.putExtra("value", noteTextView.getText().toString().trim());
        startActivityForResult(intent, REQUEST_NOTE);
    }

    /**
     * Uploads the cropped file into the "logo" folder. On success it keeps the map's "url" entry
     * as logoUrl, shows the image, sets logoUploaded and refreshes the button. The three failure
     * callbacks only close the dialog and toast, leaving logoUploaded as it was.
     */
    private void uploadLogo(String uid, final File photoFile, String folder) {
        LoadingDialog.show(this, R.string.in_updating);
        QiniuUploader.uploadFile(this, uid, photoFile, folder, new UploadCallback2() {

            @Override
            public void onSuccess(Object object) {
                // 上传文件成功
                LoadingDialog.dismiss();
                HashMap<String, String> resultMap = (HashMap<String, String>) object;
                CreateCommunityStepTwoActivity.this.logoUrl = resultMap.get("url");
                // Shows the local cropped file rather than the remote URL.
                ImageLoaderUtils.displayAvatar(CreateCommunityStepTwoActivity.this.logoImageView, Uri.fromFile(photoFile).toString());
                CreateCommunityStepTwoActivity.this.logoUploaded = true;
                refreshNextButton();
            }

            @Override
            public void onFail() {
                // 文件没有成功上传
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), "图片文件没有成功上传");
            }

            @Override
            public void onFailure(String message) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), message);
            }

            @Override
            public void onError(int errorCode, String message) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), message);
            }
        });
    }

    // event handle
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_create_community_step_two_view_back_imageview:
                confirmExit();
                break;
            case R.id.create_create_community_step_two_view_next_textview:
                submitCreate();
                break;
            case R.id.create_create_community_step_two_view_logo_layout_rl:
                // Logs the tap before showing the option list.
                AnalyticsEvents.onEvent(getSelf(), "createcommunity_setlogo_cli");

                ListDialog.show(this, R.string.set_flag, getResources().getStringArray(
                        R.array.communityinfo_logo_edit_operate_array), logoOptionListener);
                break;
            case R.id.create_create_community_step_two_view_note_layout_rl:
                AnalyticsEvents.onEvent(getSelf(), "createcommunity_setnote_cli");
                openNoteEditor();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Only the back key's down event is intercepted, so the hardware back asks the same
        // question as the back image. The up event and all other keys go through default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK skip every case, so a cancelled crop uploads nothing and
        // a cancelled note editor keeps the old note.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 从相册获取图片文件
                case REQUEST_GALLERY:
                    if (data != null && data.getData() != null) {
                        Uri imageUri = data.getData();
                        // The gallery returns a Uri, which is resolved to a file path so the
                        // cropper can read a file Uri. An empty path means it cannot crop, so it
                        // stops with a toast.
                        String filePath = UriPathUtil.getPath(getSelf(), imageUri);
                        if (TextUtils.isEmpty(filePath)) {
                            ToastUtils.show2(getSelf(), "获取图片文件路径出错");
                            return;
                        } else {
                            File imageFile = new File(filePath);
                            // Crops the picked image square (aspect 1:1) at logoSize by logoSize,
                            // writing the output into photoFile, not over the gallery original.
                            ImagePicker.cropImage(getSelf(), Uri.fromFile(imageFile), Uri.fromFile(photoFile),
                                    1, 1, logoSize, logoSize, REQUEST_CROP);
                        }
                    } else {
                        ToastUtils.show2(getSelf(), "选择图片文件出错");
                        return;
                    }
                    break;
                // 使用摄像头获取图片文件
                case REQUEST_CAMERA:
                    // The camera has already written into photoFile, so it is cropped in place,
                    // with the same file as source and output.
                    Uri imageSrcUri = Uri.fromFile(photoFile);
                    ImagePicker.cropImage(getSelf(), imageSrcUri, imageSrcUri, 1,
                            1, logoSize, logoSize, REQUEST_CROP);
                    break;
                // 剪切图片
                case REQUEST_CROP:
                    // Upload starts only once the crop has returned OK, using whatever is now in
                    // photoFile.
                    uploadLogo(uid, photoFile, "logo");
                    break;
                // 编辑圈子说明
                case REQUEST_NOTE:
                    if (data != null && data.getExtras() != null) {
                        String note = data.getStringExtra("value");
                        noteTextView.setText(note);
                        // An empty or null note sets noteFilled false; for example, clearing the
                        // note disables next even after a logo has uploaded.
                        noteFilled = !TextUtils.isEmpty(note);
                        refreshNextButton();
                    }
                    break;
                default:
                    break;
            }
        }
        // Reached for every result except the two early returns in the gallery branch.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
