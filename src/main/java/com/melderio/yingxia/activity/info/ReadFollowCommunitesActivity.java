/*
 * Lists the questions a given user follows, twenty per request, and opens a question's detail
 * screen when a row is tapped. onCreate wires the views, reads the signed-in uid and the target
 * user id from the intent, shows the loading state and asks for page 1. Each response either feeds
 * a page to the paging list or switches the loading layout to content, empty or error. Reaching
 * the list's end asks for nextPage, and the retry button asks for page 1 again.
 */
package com.melderio.yingxia.activity.info;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.BadgeView;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadFollowCommunitesActivity extends MyBaseActivity implements View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {
    /**
     * Intent extra key for the user whose followed communities are shown; it is read with
     * getLongExtra, so a missing extra yields 0.
     */
    public static final String UID_EXTRA = "uid";

    private ImageView backImageView;

    private NetworkLoadingLayout loadingLayout;
    private PagingListView listView;
    private CommunityListAdapter adapter;

    private String currentUserId;
    private long targetUserId;

    /**
     * Page for the next scroll-triggered load; it is set only on success, so if page 2 fails it
     * stays 2 and the next scroll asks for page 2 again.
     */
    private int nextPage;
    private ArrayList<CommunityInfo> communities = new ArrayList<CommunityInfo>();

    /**
     * The paging list calls this when the user reaches the end while paging is enabled; it
     * requests whatever page the last successful response prepared.
     */
    private PagingListView.Pagingable pagingListener = new PagingListView.Pagingable() {

        @Override
        public void onLoadMoreItems() {
            loadCommunities(nextPage);
        }
    };

    private android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {

        // Reads the row back through the list's own adapter and opens that community's articles by
        // its cid.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CommunityInfo communityInfo = (CommunityInfo) parent.getAdapter().getItem(position);
            ActivityNavigator.openCommunityArticles(getSelf(), communityInfo.getCid());
        }
    };

    /**
     * initViews must run before showLoading because loadingLayout is null until then, and initData
     * must run before loadCommunities(1) because the request reads both user ids.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_read_follow_communities_view);
        initViews();
        initData();

        loadingLayout.showLoading();
        loadCommunities(1);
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
        backImageView = findViewById(R.id.info_read_follow_communities_view_back_imageview);
        backImageView.setOnClickListener(this);

        listView = findViewById(R.id.info_read_follow_communities_view_paginglistview);
        adapter = new CommunityListAdapter(getSelf(), communities);
        listView.setAdapter(adapter);
        // Paging starts off so the end-of-list listener cannot request a page before page 1 has
        // arrived; onFinishLoading turns it on after a full page.
        listView.setHasMoreItems(false);
        listView.setOnItemClickListener(itemClickListener);
        listView.setPagingableListener(pagingListener);

        loadingLayout = findViewById(R.id.networkloadinglayout);
        loadingLayout.setOnRetryClickListner(this);
    }

    private void initData() {
        currentUserId = AuthStorage.getUid(this);
        targetUserId = getIntent().getLongExtra(UID_EXTRA, 0);
    }

    /**
     * Requests one page of the target user's followed communities, sending the signed-in uid, the
     * target user_id, a page size of 20 and the page number; the callback drives the list and
     * layout states.
     */
    private void loadCommunities(final int page) {
        ContentValues params = new ContentValues();
        params.put("uid", currentUserId);
        params.put("user_id", targetUserId);
        params.put("count", 20);
        params.put("page", page);
        CommunityService.loadUserList(this, params, new ApiCallback() {

            @Override
            public void onSuccess(Object result) {
                // Recorded before the data is read, so the next scroll asks for the page after the
                // one that just arrived.
                nextPage = page + 1;
                HashMap data = (HashMap) result;
                ArrayList<CommunityInfo> dataList = (ArrayList<CommunityInfo>) data.get("communities");
                int length = CollectionUtils.size(dataList);

                // a full page means more items may follow
                boolean hasMoreItems = false;
                // The 20 must match the count parameter: 20 rows keep paging on with page 2 next,
                // 7 rows turn it off, and exactly 20 total rows cost one more request that returns
                // an empty page.
                if (length >= 20) {
                    hasMoreItems = true;
                }

                // A later page goes straight to the list; an empty later page arrives with
                // hasMoreItems false and ends paging.
                if (page > 1) {
                    listView.onFinishLoading(hasMoreItems, dataList);
                } else {
                    // Only page 1 decides between the content and empty states, so an empty first
                    // result shows the empty view instead of a blank list.
                    if (length > 0) {
                        loadingLayout.showContent();
                        listView.onFinishLoading(hasMoreItems, dataList);
                    } else {
                        loadingLayout.showEmpty();
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                // A later page that failed keeps paging enabled and adds no rows, so the same page
                // can be requested by scrolling; a failed first page shows the error state, whose
                // retry button leads to onRetryClick.
                if (page > 1) {
                    listView.onFinishLoading(true, null);
                } else {
                    loadingLayout.showError();
                }
            }

            @Override
            public void onError(int status, String errors) {
                // Unlike onFailure, this path also shows the server's error text as a toast.
                ToastUtils.show2(getSelf(), errors);

                if (page > 1) {
                    listView.onFinishLoading(true, null);
                } else {
                    loadingLayout.showError();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info_read_follow_communities_view_back_imageview:
                finish();
                break;
        }
    }

    @Override
    public void onRetryClick(View view) {
        // Restarts from page 1; a successful response then resets nextPage to 2.
        loadCommunities(1);
    }

    /**
     * Adapter built over the activity's communities list; rows show the avatar, name and note.
     */
    private class CommunityListAdapter extends com.paging.listview.PagingBaseAdapter<CommunityInfo> {
        private Context context;

        public CommunityListAdapter(Context context, ArrayList<CommunityInfo> communities) {
            super(communities);
            this.context = context;
        }

        @Override
        public int getCount() {
            return CollectionUtils.size(items);
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id because rows carry no separate numeric key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommunityInfo communityInfo = items.get(position);

            ViewHolder viewHolder = ViewHolder.get(context, convertView, null, R.layout.listview_item_follow_community, position);

            ImageView imageView = (ImageView) viewHolder.getView(R.id.listview_item_imageview);
            TextView titleView = (TextView) viewHolder.getView(R.id.listview_item_title_textview);
            TextView subtitleView = (TextView) viewHolder.getView(R.id.listview_item_subtitle_textview);
            BadgeView badgeView = (BadgeView) viewHolder.getView(R.id.listview_item_badgeview);

            ImageLoaderUtils.displayAvatar(imageView, communityInfo.getHead_img());
            titleView.setText(communityInfo.getName());
            subtitleView.setText(communityInfo.getNote());
            // The badge is hidden on every bind, so a reused row never shows one.
            badgeView.hide();

            return viewHolder.getConvertView();
        }
    }
}
