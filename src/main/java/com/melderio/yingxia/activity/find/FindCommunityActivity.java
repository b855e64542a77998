/*
 * Entry screen for finding communities. On open it loads a suggested list for the stored user and
 * shows it with loading, empty and error states, and retry reloads it. Four ranking buttons open
 * CommunityListActivity with their array index as list_type, and a search button opens the search
 * screen. Creating a community is a chain of asynchronous steps: ask the server whether the user
 * may create another, prompt for a name, check its length locally, ask the server whether the name
 * is taken, and only then start the second creation step with that name. Each of these server
 * calls shows a loading dialog that every callback dismisses.
 */
package com.melderio.yingxia.activity.find;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.activity.create.CreateCommunityStepTwoActivity;
import com.melderio.yingxia.activity.search.SearchCommunityActivity;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.RankingTitles;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.BaseListAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 发现圈子：推荐圈子、各类圈子榜、搜索和创建圈子的入口
 */
public class FindCommunityActivity extends MyBaseActivity implements View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {

    /**
     * 圈子名称的最大长度
     */
    private static final int NAME_MAX_LENGTH = 20;

    /**
     * 圈子榜入口，下标即CommunityListActivity的list_type
     */
    private static final int[] LIST_TYPE_VIEW_IDS = { R.id.find_find_community_view_activelist_textview,
            R.id.find_find_community_view_fanslist_textview, R.id.find_find_community_view_latestlist_textview,
            R.id.find_find_community_view_activearticlelist_textview };
    /**
     * Kept parallel to LIST_TYPE_VIEW_IDS: entry i of each array belongs to the same ranking, so
     * both must keep the same length and order.
     */
    private static final String[] LIST_TYPE_EVENTS = { AnalyticsEvents.FINDCOMMUNITY_ACTIVELIST_CLI,
            AnalyticsEvents.FINDCOMMUNITY_FANSLIST_CLI, AnalyticsEvents.FINDCOMMUNITY_LATESTLIST_CLI,
            AnalyticsEvents.FINDCOMMUNITY_ACTIVEARTICLELIST_CLI };

    /**
     * Read once in onCreate and sent as uid with every request on this screen.
     */
    private String uid;

    private ListView listView;
    private NetworkLoadingLayout loadingLayout;

    /**
     * Suggested communities open their article list by cid; the item comes from the adapter set in
     * loadSuggested.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AnalyticsEvents.onEvent(getSelf(), AnalyticsEvents.FINDCOMMUNITY_RECOMMENDITEM_CLI);
            CommunityInfo communityInfo = (CommunityInfo) parent.getAdapter().getItem(position);
            ActivityNavigator.openCommunityArticles(getSelf(), communityInfo.getCid());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_find_community_view);
        uid = AuthStorage.getUid(this);
        initViews();

        // The loading state is shown before the first request; onRetryClick itself only calls
        // loadSuggested.
        loadingLayout.showLoading();
        loadSuggested();
    }

    private void initViews() {
        findViewById(R.id.find_find_community_view_back_imageview).setOnClickListener(this);
        findViewById(R.id.find_find_community_view_create_textview).setOnClickListener(this);
        findViewById(R.id.find_find_community_view_search_textview).setOnClickListener(this);
        // Titles come from RankingTitles by the same index that later becomes list_type, so button
        // i, its title and its event all refer to ranking i.
        for (int i = 0; i < LIST_TYPE_VIEW_IDS.length; i++) {
            TextView listTypeView = (TextView) findViewById(LIST_TYPE_VIEW_IDS[i]);
            listTypeView.setText(RankingTitles.getRankingTitle(i));
            listTypeView.setOnClickListener(this);
        }

        listView = (ListView) findViewById(R.id.find_find_community_view_listview);
        listView.setOnItemClickListener(itemClickListener);

        loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
        loadingLayout.setOnRetryClickListner(this);
    }

    private void loadSuggested() {
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        CommunityService.loadSuggested(this, cv, new ApiCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object o) {
                ArrayList<CommunityInfo> communities = (ArrayList<CommunityInfo>) o;
                // Content is shown only when at least one community came back; otherwise the empty
                // state is shown and no adapter is set.
                if (CollectionUtils.size(communities) > 0) {
                    loadingLayout.showContent();
                    // A new adapter replaces the old one on each successful load, so a retry never
                    // appends to earlier results.
                    listView.setAdapter(new CommunityAdapter(getSelf(), communities));
                } else {
                    loadingLayout.showEmpty();
                }
            }

            @Override
            public void onFailure(String error) {
                loadingLayout.showError();
            }

            @Override
            public void onError(int error_code, String error_string) {
                // onError carries a server message that is shown before switching to the error
                // state; onFailure only switches state.
                ToastUtils.show2(getSelf(), error_string);
                loadingLayout.showError();
            }
        });
    }

    // 创建圈子：先检查还能否创建，再输入名称
    private void checkCreate() {
        LoadingDialog.show(this, R.string.in_checking);
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        CommunityService.checkCreate(this, cv, new ApiCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object o) {
                LoadingDialog.dismiss();
                HashMap<String, Object> map = (HashMap<String, Object>) o;
                // The result is read as a map whose can_create is unboxed directly as a Boolean,
                // and whose count, as a Long, fills the refusal message.
                if ((Boolean) map.get("can_create")) {
                    showNameDialog();
                } else {
                    // For example, a count of 3 gives a toast saying the user has already created
                    // 3 communities and cannot create more.
                    ToastUtils.show2(getSelf(), String.format("你已创建%d个圈子，不能再创建了", (Long) map.get("count")));
                }
            }

            @Override
            public void onFailure(String error) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), error);
            }

            @Override
            public void onError(int error_code, String error_string) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), error_string);
            }
        });
    }

    /**
     * The name field is created in code and captured by the positive button's listener, which
     * reads it when the button is pressed.
     */
    private void showNameDialog() {
        final EditText nameEditText = new EditText(this);
        nameEditText.setSingleLine(true);
        nameEditText.setHint("圈子名称");
        new ConfirmDialog.Builder(this).setTitle("创建圈子").setContentView(nameEditText, Gravity.CENTER)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameEditText.getText().toString().trim();
                        // Length is checked after trimming: an all-space name gives 0 and is
                        // refused, as is a 21-character one; 1 to 20 characters go on to the
                        // server check.
                        if (name.length() == 0 || name.length() > NAME_MAX_LENGTH) {
                            ToastUtils.show2(getSelf(), "圈子名称为1到" + NAME_MAX_LENGTH + "个字");
                        } else {
                            AnalyticsEvents.onEvent(getSelf(), AnalyticsEvents.CREATECOMMUNITY_NEXT_CLI);
                            // The dialog is passed along so checkName dismisses it only once the
                            // name has been accepted.
                            checkName(dialog, name);
                        }
                    }
                }).create().show();
    }

    private void checkName(final DialogInterface dialog, final String name) {
        LoadingDialog.show(this, R.string.in_checking);
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("name", name);
        CommunityService.checkName(this, cv, new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                LoadingDialog.dismiss();
                // True means the name already exists; only false dismisses the name dialog and
                // moves on.
                if ((Boolean) o) {
                    ToastUtils.show2(getSelf(), "该圈子名称已存在");
                } else {
                    dialog.dismiss();
                    Intent intent = new Intent(getSelf(), CreateCommunityStepTwoActivity.class);
                    // The next step receives just the name, under the key "name".
                    intent.putExtra("name", name);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(String error) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), error);
            }

            @Override
            public void onError(int error_code, String error_string) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), error_string);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_find_community_view_back_imageview:
                finish();
                break;
            case R.id.find_find_community_view_create_textview:
                AnalyticsEvents.onEvent(getSelf(), AnalyticsEvents.FINDCOMMUNITY_CREATE_CLI);
                checkCreate();
                break;
            case R.id.find_find_community_view_search_textview:
                AnalyticsEvents.onEvent(getSelf(), AnalyticsEvents.FINDCOMMUNITY_SEARCH_CLI);
                startActivity(new Intent(this, SearchCommunityActivity.class));
                break;
            default:
                // Any other id is matched against the ranking buttons; the index found picks both
                // the analytics event and the list_type extra.
                for (int i = 0; i < LIST_TYPE_VIEW_IDS.length; i++) {
                    if (v.getId() == LIST_TYPE_VIEW_IDS[i]) {
                        AnalyticsEvents.onEvent(getSelf(), LIST_TYPE_EVENTS[i]);
                        Intent intent = new Intent(this, CommunityListActivity.class);
                        intent.putExtra("list_type", i);
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    @Override
    public void onRetryClick(View v) {
        loadSuggested();
    }

    /**
     * Binds each suggested community's avatar, name and note into the shared community list row.
     */
    private class CommunityAdapter extends BaseListAdapter<CommunityInfo> {

        public CommunityAdapter(Context context, ArrayList<CommunityInfo> items) {
            super(context, R.layout.listview_item_community_list, items);
        }

        @Override
        public void bindView(ViewHolder holder, CommunityInfo item, int position) {
            ImageLoaderUtils.displayAvatar((ImageView) holder.getView(R.id.listview_item_imageview), item.getHead_img());
            holder.setText(R.id.listview_item_title_textview, item.getName());
            holder.setText(R.id.listview_item_subtitle_textview, item.getNote());
        }
    }

}
