/*
 * Shows the signed-in user's own profile and lets them change the avatar, open editors for text
 * fields, and bind or unbind phone and WeChat login. Display always comes from the local user
 * table through refreshView. It runs on resume, after the server load in onCreate, and after each
 * save, unbind or bind via the shared refreshCallback. An avatar change goes through a chain: pick
 * an image, crop it into photoFile, upload that file, then save the returned URL on the user
 * record. Until userInfo is loaded, most row taps are ignored.
 */
package com.melderio.yingxia.activity.me;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.account.BindPhoneStepOneActivity;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.activity.others.UserLevelActivity;
import com.melderio.yingxia.activity.update.UpdateUserCompanyActivity;
import com.melderio.yingxia.activity.update.UpdateUserIntroActivity;
import com.melderio.yingxia.activity.update.UpdateUserNameActivity;
import com.melderio.yingxia.activity.update.UpdateUserNoteActivity;
import com.melderio.yingxia.bean.UserInfo;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.callback.UploadCallback2;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.service.database.UserInfoDao;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.LevelTitles;
import com.melderio.yingxia.util.QiniuUploader;
import com.melderio.yingxia.util.StorageUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.UriPathUtil;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 查看和修改自己的个人资料
 */
public class ReadMyUserInfoActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell the picker result from the crop result.
     */
    private static final int REQUEST_PICK_IMAGE = 0;
    private static final int REQUEST_CROP_LOGO = 1;

    /**
     * 裁剪后头像的边长(像素)
     */
    private static final int LOGO_SIZE = 200;

    /**
     * Signed-in user's id as a string from auth storage. It is parsed to a long to read the local
     * table and sent as "uid" with every request.
     */
    private String uid;
    /**
     * Latest row read from the local user table; null when no row exists yet, which makes onClick
     * ignore most rows.
     */
    private UserInfo userInfo;
    /**
     * 裁剪输出及上传的头像文件
     */
    private File photoFile;

    private ImageView logoImageView;
    private TextView nameTextView;
    private TextView noteTextView;
    private TextView companyTextView;
    private TextView introTextView;
    private TextView levelTextView;
    private TextView phoneTextView;
    private TextView wechatTextView;

    /**
     * Social SDK service used by bindWechat for WeChat authorization and for reading the WeChat
     * profile.
     */
    private UMSocialService socialService = UMServiceFactory.getUMSocialService("com.umeng.login");

    // 保存、解绑或绑定后重新显示资料，出错时提示
    private ApiCallback refreshCallback = new ApiCallback() {

        @Override
        public void onSuccess(Object data) {
            // Every outcome dismisses the loading dialog that the caller (saveHeadImg's chain,
            // unbind or wxBind) opened before the request.
            LoadingDialog.dismiss();
            // Success rereads the local user table, so the screen shows the change only as far as
            // that table holds it.
            refreshView();
        }

        @Override
        public void onFailure(String message) {
            LoadingDialog.dismiss();
            ToastUtils.show2(getSelf(), message);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            LoadingDialog.dismiss();
            ToastUtils.show2(getSelf(), errorMessage);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_read_my_userinfo_view);
        uid = AuthStorage.getUid(this);
        // photoFile is restored because the activity can be recreated while the picker or cropper
        // is open. The crop writes into that file and the upload reads it.
        if (savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable("photo_file");
        }
        initViews();
        // Server data is requested once per creation; onResume has already shown whatever the
        // local table holds.
        loadMyInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 各修改页面只把结果存到本地用户表，回来时重新读取
        refreshView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same "photo_file" key that onCreate reads back.
        outState.putSerializable("photo_file", photoFile);
    }

    private void initViews() {
        // Every row listed here routes its taps to onClick, including rows that still work when
        // userInfo is null.
        int[] clickableIds = { R.id.me_read_my_userinfo_view_back_imageview,
                R.id.me_read_my_userinfo_view_logo_layout_rl,
                R.id.me_read_my_userinfo_view_name_layout_rl,
                R.id.me_read_my_userinfo_view_note_layout_rl,
                R.id.me_read_my_userinfo_view_company_layout_rl,
                R.id.me_read_my_userinfo_view_intro_layout_rl,
                R.id.me_read_my_userinfo_view_level_layout_rl,
                R.id.me_read_my_userinfo_view_phone_layout_rl,
                R.id.me_read_my_userinfo_view_wechat_layout_rl };
        for (int id : clickableIds) {
            findViewById(id).setOnClickListener(this);
        }
        logoImageView = (ImageView) findViewById(R.id.me_read_my_userinfo_view_logo_imageview);
        nameTextView = (TextView) findViewById(R.id.me_read_my_userinfo_view_name_textview);
        noteTextView = (TextView) findViewById(R.id.me_read_my_userinfo_view_note_textview);
        companyTextView = (TextView) findViewById(R.id.me_read_my_userinfo_view_company_textview);
        introTextView = (TextView) findViewById(R.id.me_read_my_userinfo_view_intro_textview);
        levelTextView = (TextView) findViewById(R.id.me_read_my_userinfo_view_level_textview);
        phoneTextView = (TextView) findViewById(R.id.me_read_my_userinfo_view_phone_textview);
        wechatTextView = (TextView) findViewById(R.id.me_read_my_userinfo_view_wechat_textview);
    }

    private void refreshView() {
        // When no local row exists, the views keep their previous contents.
        userInfo = UserInfoDao.getInstance(this).findByUid(Long.valueOf(uid));
        if (userInfo != null) {
            ImageLoaderUtils.displayAvatar(logoImageView, userInfo.getHead_img());
            nameTextView.setText(userInfo.getName());
            noteTextView.setText(userInfo.getNote());
            companyTextView.setText(userInfo.getCompany());
            introTextView.setText(userInfo.getIntro());
            levelTextView.setText(LevelTitles.getLevelTitle(userInfo.getLevel()));
            // Empty phone shows "未绑定". WeChat shows only bound or unbound, depending on whether an
            // openid is stored, never the id itself.
            phoneTextView.setText(TextUtils.isEmpty(userInfo.getPhone()) ? "未绑定" : userInfo.getPhone());
            wechatTextView.setText(TextUtils.isEmpty(userInfo.getWx_openid()) ? "未绑定" : "已绑定");
        }
    }

    // 从服务器获取最新资料，getMyInfo会存到本地用户表
    private void loadMyInfo() {
        ContentValues params = new ContentValues();
        params.put("uid", uid);
        UserApi.getMyInfo(this, params, new ApiCallback() {

            @Override
            public void onSuccess(Object data) {
                // Success only rereads the local table; failures below just show the message and
                // keep the local data on screen.
                refreshView();
            }

            @Override
            public void onFailure(String message) {
                ToastUtils.show2(getSelf(), message);
            }

            @Override
            public void onError(int errorCode, String message) {
                ToastUtils.show2(getSelf(), message);
            }
        });
    }

    /**
     * The editor gets the current value as its "value" extra. Its result reaches this screen
     * through the local table when onResume runs.
     */
    private void openEditor(Class<?> activityClass, String value) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("value", value);
        startActivity(intent);
    }

    private void uploadLogo() {
        // This dialog stays open across upload and saveHeadImg; it is closed by the failure paths
        // here or by refreshCallback once the URL is saved.
        LoadingDialog.show(this, R.string.in_saving);
        QiniuUploader.uploadFile(this, uid, photoFile, "head", new UploadCallback2() {

            @Override
            public void onSuccess(Object data) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> result = (HashMap<String, Object>) data;
                saveHeadImg((String) result.get("url"));
            }

            @Override
            public void onFailure(String message) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), message);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), errorMessage);
            }

            @Override
            public void onFail() {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), "图片文件没有成功上传");
            }
        });
    }

    private void saveHeadImg(String url) {
        ContentValues params = new ContentValues();
        params.put("uid", uid);
        params.put("head_img", url);
        // Only head_img is changed; the two null arguments are passed through to updateUser, and
        // refreshCallback closes the dialog and redraws.
        UserApi.updateUser(this, params, null, null, refreshCallback);
    }

    // phone为true时解绑手机号，否则解绑微信
    private void confirmUnbind(String message, final boolean phone) {
        // Cancel has no listener and just closes the dialog; only the confirm button starts the
        // unbind.
        ConfirmDialog.show(this, R.string.prompt, message, R.string.cancel, null,
                R.string.sure, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unbind(phone);
                    }
                });
    }

    private void unbind(boolean phone) {
        // The dialog is closed by refreshCallback when the unbind request finishes.
        LoadingDialog.show(this, R.string.in_processing);
        ContentValues params = new ContentValues();
        params.put("uid", uid);
        // true sends the phone unbind request, false the WeChat unbind; both use the same params
        // and callback.
        if (phone) {
            UserApi.wxPhoneUnbind(this, params, refreshCallback);
        } else {
            UserApi.wxUnbind(this, params, refreshCallback);
        }
    }

    // 未绑定微信时，先经微信授权取其用户信息，再绑定到当前账号
    private void bindWechat() {
        // The WeChat handler is registered with the social SDK, with refresh tokens disabled,
        // before authorization starts.
        UMWXHandler weixinController = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        weixinController.setRefreshTokenAvailable(false);
        weixinController.addToSocialSDK();
        // Two steps: authorize with WeChat, then on completion read the WeChat profile and pass
        // its ids and avatar to wxBind.
        socialService.doOauthVerify(this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {

            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                // Authorization errors show the exception text; cancel and start do nothing, so a
                // cancelled login ends silently.
                ToastUtils.show2(getSelf(), "授权出错:" + e.toString());
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                socialService.getPlatformInfo(getSelf(), SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(int status, Map<String, Object> info) {
                        // Binding goes ahead only when status is 200 and the map is present;
                        // otherwise the status is shown, e.g. "发生错误:500".
                        if (status == 200 && info != null) {
                            // Reads openid, unionid and headimgurl from the profile map and
                            // converts each with toString.
                            wxBind(info.get("openid").toString(), info.get("unionid").toString(),
                                    info.get("headimgurl").toString());
                        } else {
                            ToastUtils.show2(getSelf(), "发生错误:" + status);
                        }
                    }
                });
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
            }
        });
    }

    /**
     * Sends the WeChat ids together with the WeChat avatar as head_img, so binding also sets the
     * avatar.
     */
    private void wxBind(String openId, String unionId, String wxImg) {
        LoadingDialog.show(this, R.string.in_processing);
        ContentValues params = new ContentValues();
        params.put("uid", uid);
        params.put("openid", openId);
        params.put("unionid", unionId);
        params.put("head_img", wxImg);
        UserApi.wxBind(this, params, refreshCallback);
    }

    @Override
    public void onClick(View v) {
        // Before userInfo is loaded, only back, avatar and level rows respond, because every other
        // branch below reads userInfo.
        if (userInfo == null && v.getId() != R.id.me_read_my_userinfo_view_back_imageview
                && v.getId() != R.id.me_read_my_userinfo_view_logo_layout_rl
                && v.getId() != R.id.me_read_my_userinfo_view_level_layout_rl) {
            return;
        }
        switch (v.getId()) {
        case R.id.me_read_my_userinfo_view_back_imageview:
            finish();
            break;
        case R.id.me_read_my_userinfo_view_logo_layout_rl:
            String filepath = StorageUtil.createImagePath(uid);
            // A null path means no image location could be created, so the picker is not opened
            // and the storage prompt is shown.
            if (filepath == null) {
                ToastUtils.showResource(getSelf(), R.string.unavailable_sdcard_status);
            } else {
                // photoFile is set before picking so the later crop step has its output file.
                photoFile = new File(filepath);
                ImagePicker.pickImage(getSelf(), REQUEST_PICK_IMAGE);
            }
            break;
        case R.id.me_read_my_userinfo_view_name_layout_rl:
            openEditor(UpdateUserNameActivity.class, userInfo.getName());
            break;
        case R.id.me_read_my_userinfo_view_note_layout_rl:
            openEditor(UpdateUserNoteActivity.class, userInfo.getNote());
            break;
        case R.id.me_read_my_userinfo_view_company_layout_rl:
            openEditor(UpdateUserCompanyActivity.class, userInfo.getCompany());
            break;
        case R.id.me_read_my_userinfo_view_intro_layout_rl:
            Intent intent = new Intent(this, UpdateUserIntroActivity.class);
            // The intro editor gets the whole profile object as "user_info", unlike the
            // single-value editors.
            intent.putExtra("user_info", userInfo);
            startActivity(intent);
            break;
        case R.id.me_read_my_userinfo_view_level_layout_rl:
            startActivity(new Intent(this, UserLevelActivity.class));
            break;
        case R.id.me_read_my_userinfo_view_phone_layout_rl:
            // No phone opens the bind flow. A bound phone can be unbound only while WeChat is also
            // bound; otherwise the tap does nothing.
            if (TextUtils.isEmpty(userInfo.getPhone())) {
                startActivity(new Intent(this, BindPhoneStepOneActivity.class));
            } else if (!TextUtils.isEmpty(userInfo.getWx_openid())) {
                // 手机号与微信至少保留一个登录方式
                confirmUnbind("确定解除手机号绑定吗？", true);
            }
            break;
        case R.id.me_read_my_userinfo_view_wechat_layout_rl:
            // Mirror of the phone row: no WeChat starts binding, and unbinding needs a bound
            // phone; otherwise the tap does nothing.
            if (TextUtils.isEmpty(userInfo.getWx_openid())) {
                bindWechat();
            } else if (!TextUtils.isEmpty(userInfo.getPhone())) {
                confirmUnbind("确定解除微信绑定吗？", false);
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results from the picker or cropper are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                // Resolves the picked image's content URI to a file path; missing data or URI
                // gives null, which shows the path error.
                String path = data != null && data.getData() != null ? UriPathUtil.getPath(getSelf(),
                        data.getData()) : null;
                if (TextUtils.isEmpty(path)) {
                    ToastUtils.show2(getSelf(), "获取图片文件路径出错");
                } else {
                    // Crops the picked file at a 1:1 ratio to a LOGO_SIZE by LOGO_SIZE square,
                    // writing into photoFile, with the result returned as REQUEST_CROP_LOGO.
                    ImagePicker.cropImage(getSelf(), Uri.fromFile(new File(path)),
                            Uri.fromFile(photoFile), 1, 1, LOGO_SIZE, LOGO_SIZE, REQUEST_CROP_LOGO);
                }
                break;
            case REQUEST_CROP_LOGO:
                // A successful crop has written photoFile, which is now uploaded as the new
                // avatar.
                uploadLogo();
                break;
            }
        }
        // The base class receives every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
