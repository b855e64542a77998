/*
 * Lists the current user's projects from the server, lets the user filter them by stage in a
 * dialog, and opens a project when a row is tapped. onCreate wires the views, reads the user id,
 * shows the loading state and requests the list for that id. A successful load fills the cached
 * projects list, reveals the filter icon and shows every project. Picking a stage then filters
 * that cache locally without a new request. NetworkLoadingLayout switches between loading,
 * content, empty and error states, and its retry callback repeats the request.
 */
package com.melderio.yingxia.activity.me;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.activity.search.SearchProjectActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.ProjectInfo;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.ProjectStrings;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.viewadapter.BaseListAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.service.api.ProjectApi;

import java.util.ArrayList;

public class ReadMyProjectActivity extends MyBaseActivity implements View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {

    private ImageView backImageView;
    private TextView titleTextView;
    private ImageView searchImageView;
    private ImageView filterImageView;
    private ListView listView;
    private NetworkLoadingLayout loadingLayout;

    private ProjectAdapter adapter;
    private String userId;
    /**
     * Cache of the last successful load. Filtering reads from it, and loadProjects clears it
     * before refilling, so repeated loads do not duplicate rows.
     */
    private ArrayList<ProjectInfo> projects = new ArrayList<ProjectInfo>();

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Takes the item from the list's adapter at the tapped position, so the row opened is
            // whatever list is currently shown, filtered or not.
            ProjectInfo project = (ProjectInfo) ((Adapter) parent.getAdapter()).getItem(position);
            ActivityNavigator.openProject(ReadMyProjectActivity.this.getSelf(), project);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_read_my_project_view);
        initViews();
        // The user id must be read before loadProjects, which sends it as the uid parameter.
        initUserId();
        loadingLayout.showLoading();
        loadProjects();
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
        backImageView = (ImageView) findViewById(R.id.me_read_my_project_view_back_imageview);
        backImageView.setOnClickListener(this);
        titleTextView = (TextView) findViewById(R.id.me_read_my_project_view_title_textview);
        searchImageView = (ImageView) findViewById(R.id.me_read_my_project_view_search_imageview);
        searchImageView.setOnClickListener(this);
        filterImageView = (ImageView) findViewById(R.id.me_read_my_project_view_filter_imageview);
        filterImageView.setOnClickListener(this);
        // Hidden until a load returns at least one project, since there is nothing to filter
        // before then.
        filterImageView.setVisibility(View.INVISIBLE);
        listView = (ListView) findViewById(R.id.me_read_my_project_view_listview);
        // Starts with no values. Rows arrive later through replaceAll in showProjects.
        adapter = new ProjectAdapter(this, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
        loadingLayout.setOnRetryClickListner(this);
    }

    private void initUserId() {
        userId = AuthStorage.getUid(this);
    }

    private void showProjects(ArrayList<ProjectInfo> projects, int stage) {
        // Stage 0 gets a fixed label, and other stages get their name from ProjectStrings. The
        // title becomes the my_project string followed by that label in parentheses.
        String label = (stage == 0) ? "全部" : ProjectStrings.getStageName(stage);
        titleTextView.setText(String.format("%s(%s)", getString(R.string.my_project), label));

        adapter.replaceAll(projects);
        // A filter with no matches lands here and shows the empty state instead of a blank list.
        if (CollectionUtils.isEmpty(projects)) {
            loadingLayout.showEmpty();
        } else {
            loadingLayout.showContent();
        }
    }

    private void showStageFilter() {
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog position is used directly as the stage number. getStageNames must
                // therefore list the all-projects entry at position 0 and each later entry at its
                // own stage value.
                ArrayList<ProjectInfo> projects = filterProjectsByStage(position);
                showProjects(projects, position);
            }
        };
        ListDialog.show(this, R.string.choose_project_stage, ProjectStrings.getStageNames(), listener);
    }

    // Stage 0 stands for all projects
    private ArrayList<ProjectInfo> filterProjectsByStage(int stage) {
        // For stage 0 this returns the cached list object itself, not a copy.
        if (stage == 0) {
            return projects;
        }

        // This stays null when the cache has no entries. Otherwise it collects matching projects
        // in cache order; for example, stages [1, 2, 1] filtered by 1 give the first and third
        // projects.
        ArrayList<ProjectInfo> filteredProjects = null;
        int count = CollectionUtils.size(projects);
        if (count > 0) {
            filteredProjects = new ArrayList<ProjectInfo>();
            for (ProjectInfo one : projects) {
                if (one.getStage() == stage) {
                    filteredProjects.add(one);
                }
            }
        }
        return filteredProjects;
    }

    private void loadProjects() {
        ContentValues params = new ContentValues();
        params.put("uid", userId);
        ProjectApi.listProjects(this, params, new ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                // Clearing happens before the result is checked, so a reload that returns nothing
                // also empties the cache.
                projects.clear();
                @SuppressWarnings("unchecked")
                ArrayList<ProjectInfo> allProjects = (ArrayList<ProjectInfo>) obj;
                if (CollectionUtils.size(allProjects) > 0) {
                    projects.addAll(allProjects);
                    filterImageView.setVisibility(View.VISIBLE);
                    // Shows all projects under the stage-0 title.
                    showProjects(allProjects, 0);
                } else {
                    loadingLayout.showEmpty();
                }
            }

            @Override
            public void onFailure(String failureInfo) {
                // Failure shows the error state. onError also shows the server's message as a
                // toast.
                loadingLayout.showError();
            }

            @Override
            public void onError(int errCode, String errorInfo) {
                loadingLayout.showError();
                ToastUtils.show2(getSelf(), errorInfo);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.me_read_my_project_view_back_imageview:
            finish();
            break;
        case R.id.me_read_my_project_view_search_imageview:
            startActivity(new Intent(getSelf(), SearchProjectActivity.class));
            break;
        case R.id.me_read_my_project_view_filter_imageview:
            showStageFilter();
            break;
        }
    }

    @Override
    public void onRetryClick(View v) {
        // Repeats the request with the same user id. Unlike onCreate, it does not switch to the
        // loading state first.
        loadProjects();
    }

    private class ProjectAdapter extends BaseListAdapter<ProjectInfo> {

        public ProjectAdapter(Context context, ArrayList<ProjectInfo> values) {
            super(context, R.layout.listview_item_project, values);
        }

        @Override
        public void bindView(ViewHolder holder, ProjectInfo value, int position) {
            holder.setText(R.id.listview_item_name_textview, value.getName());
            // Zero-pads the id to eight digits after a P; for example, id 42 becomes P00000042.
            holder.setText(R.id.listview_item_number_textview, String.format("P%08d", value.getId()));
            holder.setText(R.id.listview_item_opposite_role_textview, ProjectStrings.getPartyName(value));
            holder.setText(R.id.listview_item_status_textview, ProjectStrings.getStatusText(value));
        }
    }
}
