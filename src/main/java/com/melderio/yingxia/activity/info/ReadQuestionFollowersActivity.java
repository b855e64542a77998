/*
 * Lists the users who follow one question, one page at a time, in a PagingListView. The question
 * id and an initial follower count come from the intent. That count fills the title until the
 * first page returns the server's total_count. loadFollowers(page) asks for 20 users and, on
 * success, stores page + 1 in the page field, which the load-more listener passes on next time.
 * Only the first page decides between the content, empty and error states of the network layout.
 * Later pages only report back to the list. Tapping a row opens that user's profile.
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
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadQuestionFollowersActivity extends MyBaseActivity implements View.OnClickListener,
        NetworkLoadingLayout.OnRetryClickListener {

    /**
     * Intent extra keys. When either is missing, the question id or the initial count defaults to
     * 0.
     */
    public static final String QUESTION_ID = "question_id";
    public static final String COUNT_FOLLOW = "count_follow";

    private ImageView backImage;
    private TextView titleTextView;
    private PagingListView listView;
    private NetworkLoadingLayout networkLayout;
    private FollowersAdapter adapter;

    private String uid;
    /**
     * Next page to request. After page 1 succeeds it is 2, after page 2 it is 3, and so on. It is
     * not advanced when a request fails.
     */
    private int page;
    private long questionId;
    private long followCount;
    /**
     * Backing list handed to the adapter in initViews. The success callback declares its own local
     * users, which shadows this field.
     */
    private ArrayList<UserInfoSimple> users = new ArrayList<UserInfoSimple>();

    private PagingListView.Pagingable loadMoreListener = new PagingListView.Pagingable() {
        @Override
        public void onLoadMoreItems() {
            // Reads the page field, which onSuccess has already advanced past the last page that
            // loaded.
            loadFollowers(page);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UserInfoSimple user = (UserInfoSimple) parent.getAdapter().getItem(position);
            ActivityNavigator.openUserInfo(getSelf(), user.getUid());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_read_question_followers_view);
        readArguments();
        initViews();
        networkLayout.showLoading();
        loadFollowers(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void readArguments() {
        uid = AuthStorage.getUid(this);
        questionId = getIntent().getLongExtra(QUESTION_ID, 0);
        followCount = getIntent().getLongExtra(COUNT_FOLLOW, 0);
    }

    private void initViews() {
        backImage = (ImageView)findViewById(R.id.info_read_question_followers_view_back_imageview);
        backImage.setOnClickListener(this);

        titleTextView = (TextView)findViewById(R.id.info_read_question_followers_view_title_textview);
        // Placeholder title built from the intent count. The first successful page replaces it
        // with total_count.
        titleTextView.setText(String.format("%d个关注", followCount));

        listView = (PagingListView)findViewById(R.id.info_read_question_followers_view_paginglistview);
        adapter = new FollowersAdapter(this, users);
        listView.setAdapter(adapter);
        // The list starts with no further items announced; the first onFinishLoading call sets the
        // real flag.
        listView.setHasMoreItems(false);
        listView.setOnItemClickListener(itemClickListener);
        listView.setPagingableListener(loadMoreListener);

        networkLayout = ((NetworkLoadingLayout) findViewById(R.id.networkloadinglayout));
        networkLayout.setOnRetryClickListner(this);
    }

    private void loadFollowers(final int page) {
        ContentValues params = new ContentValues();
        params.put("uid", uid);
        params.put("id", questionId);
        // Page size 20. This matches the threshold that decides hasMore below.
        params.put("count", 20);
        params.put("page", page);

        QuestionService.getQuestionFollowers(this, params, new ApiCallback() {
            @Override
            public void onSuccess(Object json) {
                // Advanced on every success, even when the page comes back empty.
                ReadQuestionFollowersActivity.this.page = page + 1;
                @SuppressWarnings("unchecked")
                HashMap<String, Object> maps = (HashMap<String, Object>) json;
                @SuppressWarnings("unchecked")
                ArrayList<UserInfoSimple> users = (ArrayList<UserInfoSimple>) maps.get("users");
                int size = CollectionUtils.size(users);
                long totalCount = (Long) maps.get("total_count");
                // A full page means more items may follow
                boolean hasMore = size >= 20 ? true : false;
                // Example: 20 users gives hasMore true, while 7 users gives false and ends paging.
                // Pages after the first only pass their users and this flag to the list. The title
                // and layout state are set only from page 1.
                if (page > 1) {
                    listView.onFinishLoading(hasMore, users);
                } else {
                    titleTextView.setText(String.format("%d个关注", totalCount));
                    if (size > 0) {
                        networkLayout.showContent();
                        listView.onFinishLoading(hasMore, users);
                    } else {
                        // An empty first page shows the empty state, and no items are handed to
                        // the list.
                        networkLayout.showEmpty();
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (page > 1) {
                    // A failed later page finishes loading with no new items and still flags more.
                    // The page field is unchanged, so the next load asks for the same page again.
                    listView.onFinishLoading(true, null);
                } else {
                    networkLayout.showError();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Apart from this toast of the server message, errors are handled the same way as
                // failures.
                ToastUtils.show2(getSelf(), message);
                if (page > 1) {
                    listView.onFinishLoading(true, null);
                } else {
                    networkLayout.showError();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.info_read_question_followers_view_back_imageview:
                this.finish();
                break;
        }
    }

    @Override
    public void onRetryClick(View v) {
        // Retry restarts from page 1, which again sets the title and the layout state.
        loadFollowers(1);
    }

    /**
     * Adapter over the users list passed to its constructor. items is the list held by
     * PagingBaseAdapter.
     */
    private class FollowersAdapter extends com.paging.listview.PagingBaseAdapter<UserInfoSimple> {

        private Context context;

        public FollowersAdapter(Context context, ArrayList<UserInfoSimple> users) {
            super(users);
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
            // The row position doubles as its id, so ids are not stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserInfoSimple info = (UserInfoSimple) getItem(position);
            // The row view comes from ViewHolder.get with the followers row layout. getConvertView
            // returns the view that is handed back to the list.
            ViewHolder vh = ViewHolder.get(context, convertView, null, R.layout.listview_item_question_followers, position);
            ImageView imageView = (ImageView) vh.getView(R.id.listview_item_imageview);
            TextView titleTextView = (TextView) vh.getView(R.id.listview_item_title_textview);
            TextView subtitleTextView = (TextView) vh.getView(R.id.listview_item_subtitle_textview);
            ImageLoaderUtils.displayAvatar(imageView, info.getHead_img());
            titleTextView.setText(info.getName());
            subtitleTextView.setText(info.getNote());
            return vh.getConvertView();
        }

    }
}
