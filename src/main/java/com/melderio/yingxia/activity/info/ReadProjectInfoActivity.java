/*
 * Shows one project's details, fetched by the id in the launching intent, and lets the current
 * user join it. onCreate reads the stored uid and that id, shows the loading state and requests
 * the detail. The success callback stores the result in projectInfo, and refreshView draws it.
 * Joining posts the same uid and id, then marks the cached projectInfo accepted and calls
 * refreshView again. For any accepted project, refreshView starts the schedule screen and closes
 * this one.
 */
package com.melderio.yingxia.activity.info;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.ProjectInfo;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.api.ProjectApi;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;

import java.util.HashMap;

public class ReadProjectInfoActivity extends MyBaseActivity implements View.OnClickListener,
        NetworkLoadingLayout.OnRetryClickListener {

    /**
     * Intent extra key for the project id. It is also used as the key when forwarding to
     * ReadProjectScheduleActivity, so both screens read the id under the same name.
     */
    public static final String PROJECT_ID = "project_id";

    private ImageView backImage;
    private TextView nameTextView;
    private TextView descTextView;
    private TextView deadlineTextView;
    private TextView myPartyTextView;
    private Button joinButton;
    private NetworkLoadingLayout networkLayout;

    private String uid;
    /**
     * 0 when the launching intent carries no PROJECT_ID extra, since that is the default passed to
     * getLongExtra.
     */
    private long projectId;
    private ProjectInfo projectInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_read_project_info_view);
        initViews();
        initData();
        // The loading state stays up until a callback of loadProjectInfo switches the layout to
        // content or error.
        networkLayout.showLoading();
        loadProjectInfo();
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
        backImage = (ImageView)findViewById(R.id.info_read_project_info_view_back_imageview);
        backImage.setOnClickListener(this);

        nameTextView = (TextView)findViewById(R.id.info_read_project_info_view_name_textview);
        descTextView = (TextView)findViewById(R.id.info_read_project_info_view_desc_textview);
        deadlineTextView = (TextView)findViewById(R.id.info_read_project_info_view_deadline_textview);
        myPartyTextView = (TextView)findViewById(R.id.info_read_project_info_view_my_party_textview);

        joinButton = (Button)findViewById(R.id.info_read_project_info_view_join_button);
        joinButton.setOnClickListener(this);

        networkLayout = ((NetworkLoadingLayout) findViewById(R.id.networkloadinglayout));
        networkLayout.setOnRetryClickListner(this);
    }

    private void initData() {
        uid = AuthStorage.getUid(this);
        projectId = getIntent().getLongExtra(PROJECT_ID, 0);
    }

    private void refreshView() {
        boolean joined = false;
        if (projectInfo != null) {
            // An accepted value of 0 means the project is still open, so its details are drawn
            // here. For my_party, "a" shows 甲方 and any other value shows 乙方.
            if (projectInfo.getAccepted()==0) {
                nameTextView.setText(projectInfo.getName());
                descTextView.setText(projectInfo.getDesc());
                deadlineTextView.setText(projectInfo.getDeadlline());
                myPartyTextView.setText(projectInfo.getMy_party().equals("a") ? "甲方" : "乙方");

                // The creator waits for the other party to join
                joined = (projectInfo.getCreator_uid()==Long.valueOf(uid));

                // When the current user is the creator, the button shows the waiting text and is
                // disabled, so only the other party can tap join.
                joinButton.setText(getString(joined ? R.string.wait_for_the_other_to_join : R.string.join_project));
                joinButton.setEnabled(!joined);
            } else {
                // An accepted project opens its schedule instead
                openSchedule();
                // Finishing right after starting the schedule screen removes this screen from the
                // back stack, so leaving the schedule does not return to it.
                finish();
            }
        }
    }

    private void loadProjectInfo() {
        ContentValues params = new ContentValues();
        params.put("uid", uid);
        params.put("id", projectId);

        ProjectApi.getProjectDetail(this, params, new ApiCallback() {
            @Override
            public void onSuccess(Object json) {
                networkLayout.showContent();
                @SuppressWarnings("unchecked")
                HashMap<String, Object> maps = (HashMap<String, Object>) json;
                // When the map has no "project" entry, projectInfo becomes null and refreshView
                // leaves the views untouched.
                projectInfo = (ProjectInfo) maps.get("project");
                refreshView();
            }

            @Override
            public void onFailure(String message) {
                networkLayout.showError();
            }

            @Override
            public void onError(int errorCode, String message) {
                networkLayout.showError();
                ToastUtils.show2(getSelf(), message);
                // After the toast, error code 10702 closes the screen. Any other code leaves the
                // error state up, so the user can retry.
                if (errorCode==10702) {
                    finish();
                }
            }
        });
    }

    private void joinProject() {
        // Every callback branch below dismisses this dialog before doing anything else.
        LoadingDialog.show(this, R.string.in_processing);

        ContentValues params = new ContentValues();
        params.put("uid", uid);
        params.put("id", projectId);

        ProjectApi.joinProject(this, params, new ApiCallback() {
            @Override
            public void onSuccess(Object json) {
                LoadingDialog.dismiss();
                // The cached info is marked accepted locally instead of being reloaded.
                // refreshView then takes the accepted branch, opens the schedule and finishes.
                projectInfo.setAccepted(1);
                refreshView();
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

    private void openSchedule() {
        Intent intent = new Intent(this, ReadProjectScheduleActivity.class);
        intent.putExtra(PROJECT_ID, projectId);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.info_read_project_info_view_back_imageview:
                this.finish();
                break;
            case R.id.info_read_project_info_view_join_button:
                // The event is logged before the request is sent, so it counts taps rather than
                // successful joins.
                AnalyticsEvents.onEvent(getSelf(), "projectinfo_join_cli");
                joinProject();
                break;
        }
    }

    @Override
    public void onRetryClick(View v) {
        // Retry repeats the detail request with the same uid and projectId.
        loadProjectInfo();
    }
}
