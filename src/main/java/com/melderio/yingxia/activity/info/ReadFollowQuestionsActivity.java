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
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.BadgeView;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadFollowQuestionsActivity extends MyBaseActivity implements View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {
    /**
     * Intent extra key for the user whose followed questions are listed; it is read with
     * getLongExtra, so a missing extra yields 0.
     */
    public static final String UID_EXTRA = "uid";

    private ImageView backImageView;

    private NetworkLoadingLayout loadingLayout;
    private PagingListView listView;
    private QuestionListAdapter adapter;

    private String currentUserId;
    private long targetUserId;

    /**
     * Page for the next scroll-triggered load; it is advanced only on success, so a failed page 3
     * is asked for again on the next scroll.
     */
    private int nextPage;
    private ArrayList<QuestionInfo> questions = new ArrayList<QuestionInfo>();

    /**
     * Called by the paging list when the user reaches the end while paging is enabled; it requests
     * whichever page the last successful response prepared.
     */
    private PagingListView.Pagingable pagingListener = new PagingListView.Pagingable() {

        @Override
        public void onLoadMoreItems() {
            loadQuestions(nextPage);
        }
    };

    private android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {

        // Passes the tapped row's question id to the detail screen.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            QuestionInfo qestionInfo = (QuestionInfo) parent.getAdapter().getItem(position);
            ActivityNavigator.openQuestionDetail(getSelf(), qestionInfo.getId());
        }
    };

    /**
     * initViews must come before showLoading because loadingLayout is null until then, and
     * initData must come before loadQuestions(1) because the request reads both user ids.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_read_follow_questions_view);
        initViews();
        initData();

        loadingLayout.showLoading();
        loadQuestions(1);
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
        backImageView = findViewById(R.id.info_read_follow_questions_view_back_imageview);
        backImageView.setOnClickListener(this);

        listView = findViewById(R.id.info_read_follow_questions_view_paginglistview);
        adapter = new QuestionListAdapter(getSelf(), questions);
        listView.setAdapter(adapter);
        // Paging stays off until page 1 arrives so the end-of-list listener cannot fire early;
        // onFinishLoading enables it after a full page.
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
     * Requests one page of the target user's followed questions, sending the signed-in uid, the
     * target user_id, a page size of 20 and the page number; the callback runs the list and layout
     * updates.
     */
    private void loadQuestions(final int page) {
        ContentValues params = new ContentValues();
        params.put("uid", currentUserId);
        params.put("user_id", targetUserId);
        params.put("count", 20);
        params.put("page", page);
        QuestionService.getUserFollowQuestions(this, params, new ApiCallback() {

            @Override
            public void onSuccess(Object result) {
                // Set before the data is read, so the next scroll asks for the page after this
                // one.
                nextPage = page + 1;
                HashMap data = (HashMap) result;
                ArrayList<QuestionInfo> dataList = (ArrayList<QuestionInfo>) data.get("questions");
                int length = CollectionUtils.size(dataList);

                // a full page means more items may follow
                boolean hasMoreItems = false;
                // The 20 here must match the count parameter: 20 rows keep paging on (page 2 is
                // next), while 5 rows, or an exact multiple of 20 followed by an empty page, turn
                // it off.
                if (length >= 20) {
                    hasMoreItems = true;
                }

                // A later page goes straight to the list, while page 1 also decides between the
                // content and the empty state.
                if (page > 1) {
                    listView.onFinishLoading(hasMoreItems, dataList);
                } else {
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
                // For a later page, paging stays enabled with no new rows so scrolling asks for
                // the same page again; for page 1, the error state offers the retry button.
                if (page > 1) {
                    listView.onFinishLoading(true, null);
                } else {
                    loadingLayout.showError();
                }
            }

            @Override
            public void onError(int status, String errors) {
                // Unlike onFailure, this path also shows the server's error text as a toast before
                // updating the list or layout.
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
            case R.id.info_read_follow_questions_view_back_imageview:
                finish();
                break;
        }
    }

    @Override
    public void onRetryClick(View view) {
        // Asks for page 1 again; a successful response then resets nextPage to 2.
        loadQuestions(1);
    }

    /**
     * Adapter over the activity's questions list; each row shows the title, the answer count and a
     * badge that is always hidden.
     */
    private class QuestionListAdapter extends com.paging.listview.PagingBaseAdapter<QuestionInfo> {
        private Context context;

        public QuestionListAdapter(Context context, ArrayList<QuestionInfo> questions) {
            super(questions);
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
            // The row position doubles as the id because the rows carry no separate numeric key
            // here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            QuestionInfo questionInfo = (QuestionInfo) getItem(position);
            ViewHolder viewHolder = ViewHolder.get(context, convertView, null, R.layout.listview_item_follow_question, position);
            viewHolder.setText(R.id.listview_item_title_textview, questionInfo.getTitle());
            // The answer count is formatted into the subtitle text.
            viewHolder.setText(R.id.listview_item_subtitle_textview, String.format("%d个方案", questionInfo.getCount_answer()));

            BadgeView badgeView = (BadgeView) viewHolder.getView(R.id.listview_item_badgeview);
            // The badge is hidden on every bind, so a reused row never shows one.
            badgeView.hide();

            return viewHolder.getConvertView();
        }
    }
}
