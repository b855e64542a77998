/*
 * Loads one project by the id from the intent and shows its name with a padded id, its description
 * and a grid of attached files. loadProject replaces the file list on each success. refreshView
 * then updates the text, shows the file prompt only when files exist, and notifies the adapter
 * created once in initViews. Tapping a file first checks that its name has no path parts. If a
 * local copy of the expected size exists it is opened; otherwise the copy is deleted and a fresh
 * download is queued. Load failures show a retry state that calls loadProject again.
 */
package com.melderio.yingxia.activity.info;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.ChatMessage;
import com.melderio.yingxia.bean.ProjectInfo;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.api.ProjectApi;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.DownloadUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.StorageUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.ViewUtils;
import com.melderio.yingxia.view.GridViewForScrollView;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ReadProjectDetailActivity extends MyBaseActivity implements
        View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {

    /**
     * Intent extra key for the project id; when it is absent initData falls back to 0.
     */
    public static final String PROJECT_ID_EXTRA = "project_id";

    private ImageView backImageView;
    private ScrollView scrollView;
    private TextView nameTextView;
    private TextView descTextView;
    private TextView filePromptTextView;
    private GridViewForScrollView fileGridView;

    private NetworkLoadingLayout networkLoadingLayout;

    private String uid;

    private long projectId;

    private ProjectInfo project;

    private ArrayList<ChatMessage> files = new ArrayList<ChatMessage>();

    private ProjectFileAdapter fileAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_read_project_detail_view);
        initViews();
        initData();
        networkLoadingLayout.showLoading();
        loadProject();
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
        backImageView = (ImageView) findViewById(R.id.info_read_project_detail_view_back_imageview);
        backImageView.setOnClickListener(this);
        scrollView = (ScrollView) findViewById(R.id.info_read_project_detail_view_scrollview);
        nameTextView = (TextView) findViewById(R.id.info_read_project_detail_view_name_textview);
        descTextView = (TextView) findViewById(R.id.info_read_project_detail_view_desc_textview);
        filePromptTextView = (TextView) findViewById(R.id.info_read_project_detail_view_file_prompt_textview);
        // The prompt starts hidden, so it does not show before refreshView learns whether any
        // files exist.
        filePromptTextView.setVisibility(View.INVISIBLE);
        fileGridView = (GridViewForScrollView) findViewById(R.id.info_read_project_detail_view_file_gridview);
        fileAdapter = new ProjectFileAdapter(this);
        fileGridView.setAdapter(fileAdapter);
        fileGridView.setOnItemClickListener(fileItemClickListener);
        networkLoadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
        networkLoadingLayout.setOnRetryClickListner(this);
    }

    private void initData() {
        uid = AuthStorage.getUid(this);
        projectId = getIntent().getLongExtra(PROJECT_ID_EXTRA, 0);
    }

    /**
     * Formats the name and id on two lines, with the id zero-padded to eight digits. For example,
     * name Demo and id 42 give "Demo\nP00000042". The file part runs even when project is null.
     */
    @SuppressLint("DefaultLocale")
    private void refreshView() {
        if (project != null) {
            String name = String.format("%s\nP%08d", project.getName(),
                    project.getId());
            nameTextView.setText(name);
            descTextView.setText(project.getDesc());
        }
        filePromptTextView.setVisibility(files.isEmpty() ? View.INVISIBLE
                : View.VISIBLE);
        fileAdapter.notifyDataSetChanged();
    }

    private void loadProject() {
        ContentValues params = new ContentValues();
        params.put("uid", uid);
        params.put("id", projectId);
        ProjectApi.getProjectDetail(this, params, new ApiCallback() {

            @Override
            public void onSuccess(Object data) {
                networkLoadingLayout.showContent();
                @SuppressWarnings("unchecked")
                HashMap<String, Object> result = (HashMap<String, Object>) data;
                project = (ProjectInfo) result.get("project");
                // Clearing before adding means a retry or a reload never duplicates files.
                files.clear();
                ArrayList<ChatMessage> list = (ArrayList<ChatMessage>) result
                        .get("files");
                if (CollectionUtils.size(list) > 0) {
                    files.addAll(list);
                }
                refreshView();
                // After the content is redrawn the view returns to the top, so a reload does not
                // leave the old scroll position.
                ViewUtils.scrollToTop(scrollView);
            }

            @Override
            public void onFailure(String message) {
                networkLoadingLayout.showError();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                networkLoadingLayout.showError();
                ToastUtils.show2(getSelf(), errorMessage);
                // For error code 10702 the screen also closes after showing the message.
                if (errorCode == 10702) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.info_read_project_detail_view_back_imageview:
            finish();
            break;
        }
    }

    @Override
    public void onRetryClick(View v) {
        loadProject();
    }

    /**
     * True only for a bare file name. File.getName must return the name unchanged, so "a/b.txt"
     * becomes "b.txt" and fails. Backslashes and the names "." and ".." are also rejected.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null) {
            return true;
        }
        return name.equals(new File(name).getName()) && name.indexOf('\\') < 0
                && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Stops with a failure toast when the name is not a bare file name. Otherwise the name is
     * resolved inside the download directory, and a null path means storage is unavailable.
     */
    private void openFile(ChatMessage item) {
        if (!isPlainFileName(item.getFilename())) {
            ToastUtils.showResource(this, R.string.open_file_failure_prompt);
            return;
        }
        String path = StorageUtil.getDownloadFilePath(item.getFilename());
        if (path == null) {
            ToastUtils.showResource(this, R.string.unavailable_sdcard_status);
        } else {
            File file = new File(path);
            // a local copy of the expected size is opened directly, anything else is downloaded again
            if (file.exists() && file.length() == item.getSize()) {
                try {
                    // An exception from opening, for example when no app can handle the file,
                    // becomes a failure toast instead of a crash.
                    ImagePicker.openFile(this, file);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showResource(this,
                            R.string.open_file_failure_prompt);
                }
            } else {
                if (file.exists()) {
                    // A copy of the wrong size, such as a partial one, is deleted first, so the
                    // download writes into a fresh file at the same path.
                    file.delete();
                }
                ToastUtils.showResource(this, R.string.in_downloading);
                // The source URL is built from the message content, and the download goes to the
                // same local path that the size check reads next time.
                DownloadUtils.enqueueDownload(this, Uri
                        .parse("http://files.example/" + item.getContent()),
                        Uri.fromFile(file));
            }
        }
    }

    private AdapterView.OnItemClickListener fileItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            AnalyticsEvents.onEvent(getSelf(),
                    "projectdetail_downloadfile_cli");
            // The item is read from the adapter at the tapped position, which is an index into
            // files.
            ChatMessage item = (ChatMessage) parent.getAdapter().getItem(position);
            openFile(item);
        }
    };

    private class ProjectFileAdapter extends BaseAdapter {

        private Context context;

        public ProjectFileAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each cell shows an icon chosen from the file name, the name itself and the size
         * formatted from the byte count.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = ViewHolder.get(context, convertView, parent,
                    R.layout.gridview_item_project_file, position);
            ChatMessage item = (ChatMessage) getItem(position);
            holder.setImageResource(R.id.gridview_item_file_icon_imageview,
                    StorageUtil.getFileIconResId(context, item.getFilename()));
            holder.setText(R.id.gridview_item_file_name_textview,
                    item.getFilename());
            holder.setText(R.id.gridview_item_file_size_textview,
                    StorageUtil.formatFileSize(item.getSize()));
            return holder.getConvertView();
        }

    }
}
