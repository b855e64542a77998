/*
 * Shows a community the current user manages and lets them edit its name, note, intro and logo.
 * onCreate binds views, reads the uid, the target cid and the logo pixel size, then requests the
 * community. A successful load fills the logo, a three-row info list and a member preview grid.
 * Each row opens an edit screen for a result, and onActivityResult writes the returned value into
 * community and rebuilds the rows. A logo change goes from a picked or captured photo to a crop
 * into photoFile, then an upload, then a head_img update on the server. photoFile is shared by the
 * menu, the result handler and the upload, and is kept across activity recreation.
 */
package com.melderio.yingxia.activity.info;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.callback.UploadCallback2;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.activity.update.UpdateCommunityIntroActivity;
import com.melderio.yingxia.activity.update.UpdateCommunityNameActivity;
import com.melderio.yingxia.activity.update.UpdateCommunityNoteActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.ListViewMeasure;
import com.melderio.yingxia.util.QiniuUploader;
import com.melderio.yingxia.util.StorageUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.UriPathUtil;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.view.TouchInterceptGridViewForScrollView;
import com.melderio.yingxia.viewadapter.KeyValueAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ReadMyCommunityInfoActivity extends MyBaseActivity implements
        View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {

    /**
     * Intent extra key for the community id; a caller that omits it leaves cid at -1 in initData.
     */
    public static final String CID_EXTRA = "cid";

    /**
     * Request codes for the logo flow, handled in onActivityResult: picking or taking a photo
     * leads to a crop request, and a finished crop leads to the upload.
     */
    private static final int REQUEST_PICK_IMAGE = 0;
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_CROP_LOGO = 2;

    /**
     * Row positions in the logo menu, so the order of communityinfo_logo_edit_operate_array must
     * match them.
     */
    private static final int OPTION_PICK_IMAGE = 0;
    private static final int OPTION_TAKE_PHOTO = 1;

    /**
     * Row positions in the basic-info list. They match because buildBasicInfo fills details in the
     * order name, note, intro.
     */
    private static final int OPTION_EDIT_NAME = 0;
    private static final int OPTION_EDIT_NOTE = 1;
    private static final int OPTION_EDIT_INTRO = 2;

    /**
     * Request codes for the three edit screens. They differ from the logo codes 0 to 2, so one
     * onActivityResult switch can tell them all apart.
     */
    private static final int REQUEST_EDIT_NAME = 3;
    private static final int REQUEST_EDIT_NOTE = 4;
    private static final int REQUEST_EDIT_INTRO = 5;

    private String uid;

    private long cid;

    private CommunityInfo community;

    private ImageView backImageView;
    private RelativeLayout logoLayout;
    private ImageView logoImageView;
    private ListView basicInfoListView;
    private View membersLayout;
    private TextView membersPromptTextView;
    private TouchInterceptGridViewForScrollView membersGridView;
    private Button quitButton;

    private NetworkLoadingLayout networkLoadingLayout;

    /**
     * Target file for the picked or captured logo and the crop output, later uploaded. It must
     * survive process recreation while the camera or cropper is in front, so it is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private File photoFile;
    /**
     * Edge length in pixels that crops are scaled to, read from a dimension resource.
     */
    private int logoSize;

    private KeyValueAdapter basicInfoAdapter;

    /**
     * One map per info row with the keys title, hint and detail, rebuilt in place by
     * buildBasicInfo and handed to KeyValueAdapter.
     */
    private ArrayList<HashMap<String, Object>> basicInfoList = new ArrayList<HashMap<String, Object>>();

    /**
     * Members returned by the load. Only the first five are shown by MemberGridAdapter.
     */
    private ArrayList<UserInfoSimple> members = new ArrayList<UserInfoSimple>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is restored before anything else, so a crop result delivered after recreation
        // still finds its file.
        if (savedInstanceState != null && savedInstanceState.getString("photo_file") != null) {
            photoFile = new File(savedInstanceState.getString("photo_file"));
        }
        setContentView(R.layout.info_read_my_communityinfo_view);
        initViews();
        initData();
        // The loading state stays until loadCommunity's callback switches to the content or error
        // state.
        networkLoadingLayout.showLoading();
        loadCommunity();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photo_file", photoFile.getAbsolutePath());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.info_read_my_communityinfo_view_back_imageview);
        backImageView.setOnClickListener(this);
        logoLayout = (RelativeLayout) findViewById(R.id.info_read_my_communityinfo_view_logo_layout_rl);
        logoLayout.setOnClickListener(this);
        logoImageView = (ImageView) findViewById(R.id.info_read_my_communityinfo_view_logo_imageview);
        basicInfoListView = (ListView) findViewById(R.id.info_read_my_communityinfo_view_basicinfo_listview);
        membersLayout = findViewById(R.id.info_read_my_communityinfo_view_members_layout_ll);
        membersLayout.setOnClickListener(this);
        membersPromptTextView = (TextView) findViewById(R.id.info_read_my_communityinfo_view_members_prompt_textview);
        membersGridView = (TouchInterceptGridViewForScrollView) findViewById(R.id.info_read_my_communityinfo_view_members_gridview);
        quitButton = (Button) findViewById(R.id.info_read_my_communityinfo_view_quit_button);
        quitButton.setOnClickListener(this);

        networkLoadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
        networkLoadingLayout.setOnRetryClickListner(this);
    }

    /**
     * uid and cid must be set before loadCommunity runs, because both are sent as request
     * parameters.
     */
    private void initData() {
        uid = AuthStorage.getUid(this);
        logoSize = getResources().getDimensionPixelSize(
                R.dimen.logo_communityinfo_size_large);
        cid = getIntent().getLongExtra(CID_EXTRA, -1);
    }

    /**
     * Builds one row per entry in the title array, indexing hints and details by the same
     * position. Those arrays therefore need at least as many entries as titles, and details has
     * exactly three.
     */
    private void buildBasicInfo() {
        basicInfoList.clear();
        String[] titles = getResources().getStringArray(
                R.array.community_basic_info_title_array);
        String[] hints = getResources().getStringArray(
                R.array.community_basic_info_hint_array);
        String[] details = {
                community.getName(), community.getNote(), community.getIntro() };
        for (int i = 0; i < titles.length; i++) {
            HashMap<String, Object> info = new HashMap<String, Object>();
            info.put("title", titles[i]);
            info.put("hint", hints[i]);
            info.put("detail", details[i]);
            basicInfoList.add(info);
        }
    }

    /**
     * Does nothing until a load has set community. On each call it creates a new adapter for both
     * the info list and the member grid.
     */
    private void refreshView() {
        if (community != null) {
            ImageLoaderUtils.displayAvatar(logoImageView,
                    community.getHead_img());
            // The image gets its own listener so that taps on it open the same logo menu as the
            // surrounding layout.
            logoImageView.setOnClickListener(this);

            buildBasicInfo();
            basicInfoAdapter = new KeyValueAdapter(this, basicInfoList);
            basicInfoListView.setAdapter(basicInfoAdapter);
            // Sets the list height from its rows, presumably so the whole list shows inside the
            // scrolling screen rather than scrolling by itself.
            ListViewMeasure.measureListViewHeight(basicInfoListView);
            basicInfoListView.setOnItemClickListener(basicInfoClickListener);

            // Shows the server's member count, which can be larger than the five avatars in the
            // grid.
            membersPromptTextView.setText(String.format("圈子成员(%d)",
                    community.getCount_member()));
            membersGridView.setAdapter(new MemberGridAdapter(this));
        }
    }

    private void startEditName() {
        Intent intent = new Intent(this, UpdateCommunityNameActivity.class);
        intent.putExtra("cid",
                community.getCid());
        intent.putExtra("value",
                community.getName());
        startActivityForResult(intent, REQUEST_EDIT_NAME);
    }

    private void startEditNote() {
        Intent intent = new Intent(this, UpdateCommunityNoteActivity.class);
        intent.putExtra("cid",
                community.getCid());
        intent.putExtra("value",
                community.getNote());
        startActivityForResult(intent, REQUEST_EDIT_NOTE);
    }

    /**
     * Unlike name and note, the intro editor receives the whole community object and returns one
     * under the same key, because it also carries the intro images.
     */
    private void startEditIntro() {
        Intent intent = new Intent(this, UpdateCommunityIntroActivity.class);
        intent.putExtra("community_info",
                community);
        startActivityForResult(intent, REQUEST_EDIT_INTRO);
    }

    private void openMembers() {
        Intent intent = new Intent(this, ReadCommunityMembersActivity.class);
        intent.putExtra("cid",
                community.getCid());
        startActivity(intent);
    }

    /**
     * Sends uid and cid. On success it stores the community, appends the returned members and
     * redraws. On failure it shows the retry state, and onRetryClick calls it again.
     */
    private void loadCommunity() {
        ContentValues params = new ContentValues();
        params.put("uid", uid);
        params.put("cid", cid);
        CommunityService.loadInfo(this, params, new ApiCallback() {

            @Override
            public void onSuccess(Object data) {
                networkLoadingLayout.showContent();
                @SuppressWarnings("unchecked")
                HashMap<String, Object> result = (HashMap<String, Object>) data;
                ArrayList<UserInfoSimple> userList = (ArrayList<UserInfoSimple>) result
                        .get("members");
                community = (CommunityInfo) result.get("community");
                // A null or empty member list adds nothing, and the grid then shows no avatars.
                if (CollectionUtils.size(userList) > 0) {
                    members.addAll(userList);
                }
                refreshView();
            }

            @Override
            public void onFailure(String message) {
                networkLoadingLayout.showError();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                networkLoadingLayout.showError();
                ToastUtils.show2(getSelf(), errorMessage);
                // For error code 10202 the screen also closes after showing the message.
                if (errorCode == 10202) {
                    finish();
                }
            }
        });
    }

    private AdapterView.OnItemClickListener basicInfoClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            switch (position) {
            case OPTION_EDIT_NAME:
                startEditName();
                break;
            case OPTION_EDIT_NOTE:
                startEditNote();
                break;
            case OPTION_EDIT_INTRO:
                startEditIntro();
                break;
            default:
                break;
            }
        }
    };

    /**
     * The cancel button only closes the dialog. Confirming quit makes no request; it only shows a
     * toast saying the creator cannot leave their own circle.
     */
    private void showQuitDialog() {
        ConfirmDialog.show(this, R.string.prompt,
                R.string.is_sure_quit_this_community, R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, R.string.quit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showCannotQuitToast();
                    }
                });
    }

    private void showCannotQuitToast() {
        ToastUtils.show2(this, "暂无法退出自己创建的圈子");
    }

    /**
     * Runs when a logo menu row is tapped. It first reserves an image path for this uid, and a
     * null path means storage is unavailable, so nothing is launched.
     */
    private AdapterView.OnItemClickListener logoMenuClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            String filepath = StorageUtil.createImagePath(uid);
            if (filepath == null) {
                ToastUtils.showResource(getSelf(),
                        R.string.unavailable_sdcard_status);
            } else {
                // photoFile is set before either launch, because both the crop target and the
                // camera output use it.
                photoFile = new File(filepath);
                if (position == OPTION_PICK_IMAGE) {
                    ImagePicker.pickImage(getSelf(), REQUEST_PICK_IMAGE);
                } else if (position == OPTION_TAKE_PHOTO) {
                    // The camera writes straight into photoFile, which later becomes both the
                    // source and the output of the crop.
                    ImagePicker.takePhoto(getSelf(),
                            Uri.fromFile(photoFile), REQUEST_TAKE_PHOTO);
                }
            }
        }
    };

    /**
     * Shows a saving dialog and uploads the file under the name logo. Each outcome of the uploader
     * dismisses the dialog, except success, which leaves it up until saveHeadImg finishes.
     */
    private void uploadLogo(final String uid, final File file, String fileName) {
        LoadingDialog.show(this, R.string.in_saving);
        QiniuUploader.uploadFile(this, uid, file, fileName,
                new UploadCallback2() {

                    @Override
                    public void onSuccess(Object data) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> result = (HashMap<String, Object>) data;
                        String url = (String) result.get("url");
                        // The server record is only changed after the upload succeeds, using the
                        // URL from the upload result.
                        saveHeadImg(uid, url, file);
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

    /**
     * Sends the new head_img URL for this cid. On success the in-memory community is updated too,
     * so later edits carry the new logo.
     */
    private void saveHeadImg(String uid, final String url, final File imgfile) {
        ContentValues params = new ContentValues();
        params.put("uid", uid);
        params.put("cid", cid);
        params.put("head_img", url);
        CommunityService.updateCommunity(this, params, null, null,
                new ApiCallback() {

                    @Override
                    public void onSuccess(Object data) {
                        LoadingDialog.dismiss();
                        community.setHead_img(url);
                        // show the local cropped file instead of reloading the uploaded one
                        ImageLoaderUtils.displayAvatar(logoImageView, Uri
                                .fromFile(imgfile).toString());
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
                });
    }

    /**
     * Clicks from the back image, the logo image and its layout, the members area and the quit
     * button all arrive here and are told apart by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.info_read_my_communityinfo_view_back_imageview:
            finish();
            break;
        case R.id.info_read_my_communityinfo_view_logo_imageview:
        case R.id.info_read_my_communityinfo_view_logo_layout_rl:
            ListDialog.show(this, R.string.set_flag,
                    getResources().getStringArray(
                            R.array.communityinfo_logo_edit_operate_array),
                    logoMenuClickListener);
            break;
        case R.id.info_read_my_communityinfo_view_members_layout_ll:
            AnalyticsEvents
                    .onEvent(getSelf(), "communityinfo_members_cli");
            openMembers();
            break;
        case R.id.info_read_my_communityinfo_view_quit_button:
            AnalyticsEvents.onEvent(getSelf(),
                    "communityinfo_quit_cli");
            showQuitDialog();
            break;
        }
    }

    @Override
    public void onRetryClick(View v) {
        loadCommunity();
    }

    /**
     * Results other than RESULT_OK, such as a cancelled crop or edit, change nothing here and go
     * straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    String name = UriPathUtil.getPath(getSelf(), uri);
                    if (TextUtils.isEmpty(name)) {
                        ToastUtils.show2(getSelf(), "获取图片文件路径出错");
                        return;
                    } else {
                        // Crops the picked file at a 1:1 aspect into photoFile at logoSize by
                        // logoSize pixels. For example, with a logoSize of 240 the saved logo is
                        // 240x240.
                        ImagePicker.cropImage(getSelf(), Uri.fromFile(new File(
                                name)), Uri.fromFile(photoFile), 1, 1, logoSize,
                                logoSize, REQUEST_CROP_LOGO);
                    }
                } else {
                    ToastUtils.show2(getSelf(), "选择图片文件出错");
                    return;
                }
                break;
            case REQUEST_TAKE_PHOTO:
                // The captured photo is cropped in place, since the input and output URIs are the
                // same file.
                Uri uri = Uri.fromFile(photoFile);
                ImagePicker.cropImage(getSelf(), uri, uri, 1, 1, logoSize, logoSize,
                        REQUEST_CROP_LOGO);
                break;
            case REQUEST_CROP_LOGO:
                // By this point the crop has written its output to photoFile, in either flow.
                uploadLogo(uid, photoFile, "logo");
                break;
            case REQUEST_EDIT_NAME:
                // Both checks are needed before reading the value. A result without extras leaves
                // the row unchanged. On success the rows are rebuilt and pushed into the existing
                // adapter.
                if (data != null && data.getExtras() != null) {
                    String name = data
                            .getStringExtra("value");
                    community.setName(name);
                    buildBasicInfo();
                    basicInfoAdapter.replaceAll(basicInfoList);
                }
                break;
            case REQUEST_EDIT_NOTE:
                if (data != null && data.getExtras() != null) {
                    String note = data
                            .getStringExtra("value");
                    community.setNote(note);
                    buildBasicInfo();
                    basicInfoAdapter.replaceAll(basicInfoList);
                }
                break;
            case REQUEST_EDIT_INTRO:
                if (data != null && data.getExtras() != null) {
                    CommunityInfo item = (CommunityInfo) data
                            .getSerializableExtra("community_info");
                    // Only the intro text and images are copied from the returned object. The rest
                    // of community keeps its loaded values.
                    community.setIntro(item.getIntro());
                    community.setIntroimgs(item.getIntroimgs());
                    buildBasicInfo();
                    basicInfoAdapter.replaceAll(basicInfoList);
                }
                break;
            default:
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inner class, so it reads the activity's members list directly and needs no list of its own.
     */
    private class MemberGridAdapter extends BaseAdapter {

        private Context context;

        public MemberGridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // only the first five members are previewed
            return Math.min(members.size(), 5);
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses or inflates the avatar cell through ViewHolder, then loads the member's head
         * image into it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserInfoSimple item = (UserInfoSimple) getItem(position);
            ViewHolder holder = ViewHolder.get(context, convertView, parent,
                    R.layout.gridview_item_user_logo, position);
            ImageLoaderUtils.displayAvatar(
                    (ImageView) holder.getView(R.id.gridview_item_logo_imageview),
                    item.getHead_img());
            return holder.getConvertView();
        }
    }

}
