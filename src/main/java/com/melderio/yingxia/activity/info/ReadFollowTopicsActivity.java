/*
 * Lists the topics a given user follows, twenty per request, and opens a topic by name when a row
 * is tapped. onCreate wires the views, reads the signed-in uid and the target user id from the
 * intent, shows the loading state and requests page 1. Responses either hand a page to the paging
 * list or switch the loading layout to content, empty or error. Scrolling to the end fetches
 * nextPage, and retry fetches page 1.
 */
package com.melderio.yingxia.activity.info;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.TopicInfo;
import com.melderio.yingxia.service.api.TopicService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadFollowTopicsActivity extends MyBaseActivity implements View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {
    /**
     * Intent extra key for the target user; it is read as a long, and 0 is used when the extra is
     * absent.
     */
    public static final String UID_EXTRA = "uid";

    private ImageView backImageView;

    private NetworkLoadingLayout loadingLayout;
    private PagingListView listView;
    private TopicListAdapter adapter;

    private String currentUserId;
    private long targetUserId;

    /**
     * Advanced only after a successful response, so a later page that failed is requested again on
     * the next scroll.
     */
    private int nextPage;
    private ArrayList<TopicInfo> topics = new ArrayList<TopicInfo>();

    /**
     * Fires when the list end is reached with paging enabled, and loads the page the last success
     * recorded.
     */
    private PagingListView.Pagingable pagingListener = new PagingListView.Pagingable() {

        @Override
        public void onLoadMoreItems() {
            loadTopics(nextPage);
        }
    };

    private android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {

        // Topics are opened by name rather than by an id.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TopicInfo topicInfo = (TopicInfo) parent.getAdapter().getItem(position);
            ActivityNavigator.openTopic(getSelf(), topicInfo.getName());
        }
    };

    /**
     * Views must exist before showLoading, and the user ids must be read before the first request
     * uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_read_follow_topics_view);
        initViews();
        initData();

        loadingLayout.showLoading();
        loadTopics(1);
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
        backImageView = findViewById(R.id.info_read_follow_topics_view_back_imageview);
        backImageView.setOnClickListener(this);

        listView = findViewById(R.id.info_read_follow_topics_view_paginglistview);
        adapter = new TopicListAdapter(getSelf(), topics);
        listView.setAdapter(adapter);
        // Keeps the end-of-list listener quiet until page 1 has loaded.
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
     * Fetches one page of followed topics with the signed-in uid, the target user_id, a count of
     * 20 and the page number.
     */
    private void loadTopics(final int page) {
        ContentValues params = new ContentValues();
        params.put("uid", currentUserId);
        params.put("user_id", targetUserId);
        params.put("count", 20);
        params.put("page", page);
        TopicService.getUserFollowTopics(this, params, new ApiCallback() {

            @Override
            public void onSuccess(Object result) {
                nextPage = page + 1;
                HashMap data = (HashMap) result;
                ArrayList<TopicInfo> dataList = (ArrayList<TopicInfo>) data.get("topics");
                int length = CollectionUtils.size(dataList);

                // a full page means more items may follow
                boolean hasMoreItems = false;
                // A full page of 20, the same value as count, keeps paging on; 12 rows end it, and
                // an exact multiple of 20 costs one more request that returns nothing.
                if (length >= 20) {
                    hasMoreItems = true;
                }

                if (page > 1) {
                    listView.onFinishLoading(hasMoreItems, dataList);
                } else {
                    // An empty first page shows the empty state instead of an empty list.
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
                // A failed later page leaves paging enabled with no rows added so it can be
                // retried by scrolling; a failed first page shows the error state.
                if (page > 1) {
                    listView.onFinishLoading(true, null);
                } else {
                    loadingLayout.showError();
                }
            }

            @Override
            public void onError(int status, String errors) {
                // The server's error text is shown as a toast before the list or layout is
                // updated.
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
            case R.id.info_read_follow_topics_view_back_imageview:
                finish();
                break;
        }
    }

    @Override
    public void onRetryClick(View view) {
        // Restarts from page 1; success sets nextPage back to 2.
        loadTopics(1);
    }

    /**
     * Adapter over the activity's topics list; each row shows only the topic name.
     */
    private class TopicListAdapter extends com.paging.listview.PagingBaseAdapter<TopicInfo> {
        private Context context;

        public TopicListAdapter(Context context, ArrayList<TopicInfo> topics) {
            super(topics);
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
            // Positions serve as item ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TopicInfo topicInfo = (TopicInfo) getItem(position);
            ViewHolder viewHolder = ViewHolder.get(context, convertView, null, R.layout.listview_item_follow_topic, position);
            viewHolder.setText(R.id.listview_item_title_textview, topicInfo.getName());

            return viewHolder.getConvertView();
        }
    }
}
