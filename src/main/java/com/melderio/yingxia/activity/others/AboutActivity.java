/*
 * Shows the installed version name, offers a share intent carrying the app's share text and
 * download link, and asks the server whether a newer build exists. onCreate inflates the layout,
 * wires the click targets and then reads the signed-in uid, which checkUpdate later sends to
 * InfoApi. An update check shows a cancelable loading dialog that every callback branch dismisses.
 * A success compares the server's version code with the installed one and either opens a download
 * dialog or shows a toast. Only the back, share and update views have branches in onClick.
 */
package com.melderio.yingxia.activity.others;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.VersionInfo;
import com.melderio.yingxia.service.api.InfoApi;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.PackageInfoUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.LoadingDialog;

import java.io.File;

public class AboutActivity extends MyBaseActivity implements View.OnClickListener {

    private ImageView backImageView;
    private TextView versionTextView;
    private TextView shareTextView;
    private TextView checkUpdateTextView;

    private String userId;
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.others_about_view);

        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.others_about_view_back_imageview);
        backImageView.setOnClickListener(this);

        versionTextView = (TextView) findViewById(R.id.others_about_view_version_name_textview);
        // The label is built once at creation from the installed package's version name, so it
        // reflects the running build.
        versionTextView.setText("版本: " + PackageInfoUtils.getVersionName(AboutActivity.this));
        versionTextView.setOnClickListener(this);

        shareTextView = (TextView) findViewById(R.id.others_about_view_share_textview);
        shareTextView.setOnClickListener(this);

        checkUpdateTextView = (TextView) findViewById(R.id.others_about_view_check_update_textview);
        checkUpdateTextView.setOnClickListener(this);
    }

    private void initData() {
        userId = AuthStorage.getUid(this);
    }

    private void shareApp() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + " "
                + getString(R.string.app_download_url));
        intent.setType("text/plain");
        // Wrapping the send intent in a chooser lets the user pick a target app each time; the
        // extra text is the share message and the download URL joined by one space.
        startActivity(Intent.createChooser(intent, "分享到..."));
    }

    /**
     * Builds a confirm dialog whose body is a scrollable text view holding the release notes,
     * titled with the new-version string followed by versionName. The positive button opens url
     * with ACTION_VIEW, handing the download to whatever app handles that link; the negative
     * button only closes the dialog.
     */
    private void showUpdateDialog(String versionName, String detail, final String url) {
        View contentView = View.inflate(this, R.layout.dialog_content_with_scroller_view, null);
        TextView detailTextView = (TextView) contentView.findViewById(R.id.dialog_content_with_scroller_view_textview);
        detailTextView.setText(detail);

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(getString(R.string.find_new_version) + versionName);
        builder.setContentView(contentView, Gravity.CENTER);
        builder.setPositiveButton(R.string.download_now, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.download_next_time, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Sends the stored uid to InfoApi and reacts in one of three callback branches, each of which
     * first dismisses the loading dialog so it never outlives the request.
     */
    private void checkUpdate() {
        LoadingDialog.show(this, R.string.in_checking, true, true);
        ContentValues values = new ContentValues();
        values.put("uid", userId);
        InfoApi.getVersionInfo(this, values, new ApiCallback() {

            @Override
            public void onSuccess(Object res) {
                LoadingDialog.dismiss();
                VersionInfo versionInfo = (VersionInfo) res;
                int currentVersionCode = PackageInfoUtils.getVersionCode(getSelf());
                // A dialog appears only when the server's code is strictly greater: server 12
                // against installed 11 offers the update, while 11 against 11, a lower server
                // code, or a null result all fall through to the already-latest toast.
                if (null != versionInfo && versionInfo.getVersion_code() > currentVersionCode) {
                    showUpdateDialog(versionInfo.getVersion_name(), versionInfo.getDetail(),
                            versionInfo.getUrl());
                } else {
                    ToastUtils.showResource(getSelf(), R.string.current_version_is_latest);
                }
            }

            @Override
            public void onFailure(String res) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), res);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), errorMessage);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.others_about_view_back_imageview:
                finish();
                break;
            case R.id.others_about_view_share_textview:
                shareApp();
                break;
            case R.id.others_about_view_check_update_textview:
                checkUpdate();
                break;
            default:
                break;
        }
    }

    /**
     * Request code 0 here is the one onActivityResult matches.
     */
    private void openDefaultPage() {
        ImagePicker.pickImage(this, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored; for request code 0 only the returned URI is
        // logged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    Logger.debug("uri:", data.getData().toString());
                    break;
                default:
                    break;
            }
        }
    }
}
