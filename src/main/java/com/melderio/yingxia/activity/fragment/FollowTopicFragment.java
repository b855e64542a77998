/*
 * Shows the signed-in user's followed topics as a paged list, twenty per page, and opens a topic
 * by name when a row is tapped. The first page loads when the view is first created, and scrolling
 * to the end requests mNextPage through mPagingListener. mDataList is shared by the adapter, the
 * id lookups and addTopic/removeTopic, so their edits show in the list. mIsFirst and mHasData
 * decide whether those calls edit in place, reload page 1, or do nothing.
 */
package com.melderio.yingxia.activity.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.bean.BeanHelper;
import com.melderio.yingxia.bean.TopicInfo;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.TopicService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class FollowTopicFragment extends BaseFollowFragment implements NetworkLoadingLayout.OnRetryClickListener {
    private PagingListView mListView;
    private NetworkLoadingLayout mLoadingLayout;

    /**
     * Kept across onCreateView calls so the inflated view and adapter are built once and reused.
     */
    private View mContentView;

    private ArrayList<TopicInfo> mDataList;
    private TopicAdapter mAdapter;

    private String mUid;
    /**
     * Page to request on the next scroll load, set to page + 1 after every success.
     */
    private int mNextPage;
    // true until the view has been created and the first load started
    private boolean mIsFirst;
    // true once a page has been loaded successfully
    private boolean mHasData;

    public FollowTopicFragment() {
        mDataList = new ArrayList<>();
        mIsFirst = true;
        mHasData = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(getSelf(), "onCreate");


        loadUserId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(getSelf(), "onCreateView");

        // A reused view is first detached from its previous parent, since a View can belong to
        // only one parent and adding it again would throw IllegalStateException.
        if (mContentView != null) {
            ViewGroup parent = (ViewGroup) mContentView.getParent();
            if (parent != null) {
                parent.removeView(mContentView);
            }
        } else {
            mContentView = inflater.inflate(R.layout.fragment_follow_topic_view, container, false);
            initViews(mContentView);
        }

        // Only the first creation starts a load; later recreations keep the rows already held.
        if (mIsFirst) {
            mIsFirst = false;
            mLoadingLayout.showLoading();
            loadTopics(1, true);
        }

        return mContentView;
    }

    private void loadUserId() {
        mUid = AuthStorage.getUid(getActivity());
    }

    private void initViews(View contentView) {
        mListView = (PagingListView) contentView.findViewById(R.id.fragment_follow_topic_view_listview);
        mAdapter = new TopicAdapter(getActivity(), mDataList);
        mListView.setAdapter(mAdapter);
        // Paging is off until the first page sets it in onFinishLoading.
        mListView.setHasMoreItems(false);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setPagingableListener(mPagingListener);

        mLoadingLayout = (NetworkLoadingLayout) contentView.findViewById(R.id.networkloadinglayout);
        mLoadingLayout.setOnRetryClickListner(this);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AnalyticsEvents.onEvent(getActivity(), "followtopic_item_cli");

            TopicInfo info = (TopicInfo) parent.getAdapter().getItem(position);
            // Both new-question and new-article counts are cleared on the tapped topic before the
            // broadcast is sent.
            info.setCount_new_question(0);
            info.setCount_new_article(0);
            mAdapter.replaceItem(position, info);

            // Same argument 2 as the broadcast sent after each successful loadTopics.
            AppBroadcasts.sendFollowNoticeChanged(getActivity(), 2);
            ActivityNavigator.openTopic(getActivity(), info.getName());
        }
    };

    private PagingListView.Pagingable mPagingListener = new PagingListView.Pagingable() {
        @Override
        public void onLoadMoreItems() {
            loadTopics(mNextPage, false);
        }
    };

    /**
     * No-op before the first onCreateView, when the views are still null. Until a page has loaded,
     * local edits are replaced by a page-1 reload.
     */
    public void addTopic(TopicInfo topicInfo) {
        if (!mIsFirst) {
            if (!mHasData) {
                mLoadingLayout.showLoading();
                loadTopics(1, true);
            } else {
                // Topics already present by id are not added again; new ones go to the top and
                // switch off the empty view.
                if (BeanHelper.getTopicInfoIndexById(mDataList, topicInfo.getId()) == -1) {
                    mLoadingLayout.showContent();
                    mDataList.add(0, topicInfo);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void removeTopic(long id) {
        if (!mIsFirst) {
            if (!mHasData) {
                mLoadingLayout.showLoading();
                loadTopics(1, true);
            } else {
                long index = BeanHelper.getTopicInfoIndexById(mDataList, id);
                if (index != -1) {
                    // The int cast selects remove(int); with a long the call would resolve to
                    // remove(Object) and remove nothing.
                    mDataList.remove((int) index);
                    mAdapter.notifyDataSetChanged();
                    // Removing the last row switches to the empty view.
                    if (mDataList.isEmpty()) {
                        mLoadingLayout.showEmpty();
                    }
                }
            }
        }
    }

    /**
     * Requests one page for mUid. Page 1 replaces the list and updates the loading layout, and
     * later pages are appended by the list view. showLoading controls only whether a page-1
     * failure shows the error view.
     */
    private void loadTopics(final int page, final boolean showLoading) {
        ContentValues params = new ContentValues();
        params.put("uid", mUid);
        params.put("count", 20);
        params.put("page", page);

        TopicService.getMyFollowTopics(getActivity(), params, new ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                mHasData = true;
                mNextPage = page + 1;

                HashMap<String, Object> maps = (HashMap<String, Object>) obj;
                ArrayList<TopicInfo> datas = (ArrayList<TopicInfo>) maps.get("topics");
                int size = CollectionUtils.size(datas);
                // a full page means there may be more to load
                boolean hasNext = (size >= 20);

                if (page > 1) {
                    mListView.onFinishLoading(hasNext, datas);
                } else {
                    // Cleared first so the page-1 result replaces the rows instead of following
                    // them.
                    mDataList.clear();
                    mListView.onFinishLoading(hasNext, datas);
                    if (size > 0) {
                        mLoadingLayout.showContent();
                    } else {
                        mLoadingLayout.showEmpty();
                    }
                }

                AppBroadcasts.sendFollowNoticeChanged(getActivity(), 2);
            }

            @Override
            public void onFailure(String failure) {
                if (page > 1) {
                    // Ends the loading footer but leaves paging on, so the same mNextPage is tried
                    // again on the next scroll.
                    mListView.onFinishLoading(true, null);
                } else {
                    if (showLoading) {
                        mLoadingLayout.showError();
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                // A server error also toasts its message, then is handled like onFailure.
                ToastUtils.show2(getActivity(), message);
                if (page > 1) {
                    mListView.onFinishLoading(true, null);
                } else {
                    if (showLoading) {
                        mLoadingLayout.showError();
                    }
                }
            }
        });
    }

    @Override
    public void onRetryClick(View retryView) {
        loadTopics(1, true);
    }

    /**
     * Adapter over mDataList; each row shows only the topic name.
     */
    private class TopicAdapter extends com.paging.listview.PagingBaseAdapter<TopicInfo> {
        private Context mContext;

        public TopicAdapter(Context context, ArrayList<TopicInfo> mDataList) {
            super(mDataList);
            mContext = context;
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
            // Position doubles as the id; the click listener reads items by position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TopicInfo info = (TopicInfo) getItem(position);
            ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, R.layout.listview_item_follow_topic, position);
            viewHolder.setText(R.id.listview_item_title_textview, info.getName());

            return viewHolder.getConvertView();
        }
    }
}
