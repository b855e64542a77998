/*
 * Shows the signed-in user's private chat conversations in a pull-to-refresh list that loads
 * further pages on scroll. The list is always rebuilt from the local database: after a successful
 * ChatService call, the fragment re-reads the "chat_friend" feeds from UserFeedDao into the feeds
 * list and notifies the adapter. Pull-to-refresh and paging each check the other's state, so only
 * one runs at a time. A long press offers deletion, which calls the server and then removes the
 * row. NetworkLoadingLayout switches between loading, content, empty and error views.
 */
package com.melderio.yingxia.activity.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseFragment;
import com.melderio.yingxia.bean.UserFeed;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.service.database.UserFeedDao;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.EmotionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.BadgeView;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagePrivateFragment extends MyBaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate, NetworkLoadingLayout.OnRetryClickListener {

    private View rootView;
    private BGARefreshLayout refreshLayout;
    private PagingListView pagingListView;
    /**
     * Cleared and refilled in place by reloadFeedsFromDb rather than replaced, so the list object
     * given to MessageAdapter at construction stays the one being updated.
     */
    private ArrayList<UserFeed> feeds = new ArrayList<>();
    private MessageAdapter adapter;
    private NetworkLoadingLayout networkLayout;

    /**
     * Stays true until the first onCreateView starts the initial network load; while it is true,
     * refreshList returns early, because refreshLayout and adapter may not exist yet.
     */
    private boolean firstLoad = true;
    /**
     * Holds the local UserFeedDao, not the ChatService network API.
     */
    private UserFeedDao chatService;
    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(getSelf(), "onCreate");
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Logger.debug(getSelf(), "onCreateView");

        // The inflated view is kept for the fragment's lifetime; when the view is recreated it
        // must first be detached from its old parent, because Android refuses to add a view that
        // already has a parent.
        if (rootView != null) {
            ViewGroup vg = (ViewGroup) rootView.getParent();
            if (vg != null) {
                vg.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_message_private_view, container, false);
            initViews(rootView);
        }

        // The full-screen loading state and first network load happen once per fragment instance,
        // not on every view recreation.
        if (firstLoad) {
            firstLoad = false;

            networkLayout.showLoading();

            loadMessages(true);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.debug(getSelf(), "onStart");

        // Re-reads the database each time the fragment becomes visible, so changes written while
        // it was stopped appear without a network call.
        refreshList();
    }

    /**
     * 加载初始数据
     */
    private void initData() {
        // Runs in onCreate, before any views exist, so the cached feeds are already in the list
        // when initViews builds the adapter.
        userId = AuthStorage.getUid(getActivity());
        chatService = UserFeedDao.getInstance(getActivity());

        reloadFeedsFromDb();
    }

    /**
     * 从数据库中重新加载feeds
     */
    private void reloadFeedsFromDb() {
        feeds.clear();

        // An empty or null result leaves feeds empty rather than failing.
        ArrayList<UserFeed> dbFeeds = chatService.find("chat_friend");
        if (CollectionUtils.size(dbFeeds) > 0) {
            feeds.addAll(dbFeeds);
        }
    }

    /**
     * 重新刷新列表
     */
    public void refreshList() {
        if (firstLoad)
            return;

        // A running pull refresh will reload from the database itself on success, so a second
        // reload here is skipped.
        if (refreshLayout.getCurrentRefreshStatus() == BGARefreshLayout.RefreshStatus.REFRESHING)
            return;

        reloadFeedsFromDb();
        adapter.notifyDataSetChanged();

        if (feeds.size() > 0) {
            networkLayout.showContent();
        } else {
            networkLayout.showEmpty();
        }
    }

    private void initViews(View rootView) {
        refreshLayout = (BGARefreshLayout) rootView.findViewById(R.id.fragment_message_private_view_refresh_layout);
        pagingListView = (PagingListView) rootView.findViewById(R.id.fragment_message_private_view_paginglistview);

        refreshLayout.setDelegate(this);

        cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder refreshViewHolder = new cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder(getActivity(), false);
        refreshViewHolder.setOriginalImage(R.drawable.logo_loading);
        refreshViewHolder.setUltimateColor(R.color.theme);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);

        adapter = new MessageAdapter(getActivity(), feeds);
        // 20 is the page size sent as "count"; a full cached page, say 20 rows, turns on
        // load-more, while 7 rows leaves it off.
        pagingListView.setHasMoreItems(feeds.size() >= 20);
        pagingListView.setAdapter(adapter);


        pagingListView.setPagingableListener(pagingListener);
        pagingListView.setOnItemClickListener(itemClickListener);
        pagingListView.setOnItemLongClickListener(itemLongClickListener);

        networkLayout = (NetworkLoadingLayout) rootView.findViewById(R.id.networkloadinglayout);
        networkLayout.setOnRetryClickListner(this);
    }

    private void finishRefreshDelayed() {
        // Ending the refresh animation 350 ms later keeps it from vanishing the instant a fast
        // load returns.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.endRefreshing();
            }
        }, 350L);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
            UserFeed feed = (UserFeed) parent.getAdapter().getItem(position);
            // Opens the chat screen for the row's friend and channel id.
            ActivityNavigator.openChat(getActivity(), feed.getFriend(), feed.getChannel_id());
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

            final UserFeed feed = (UserFeed) parent.getAdapter().getItem(position);

            showOperationMenu(feed, position);

            // Returning true consumes the long press, so the normal item click does not also open
            // the chat.
            return true;
        }
    };

    /**
     * Index of the delete entry in the operation menu string array; any other index chosen in the
     * dialog is ignored.
     */
    private static final int OPERATION_DELETE = 0;

    /**
     * 显示操作菜单
     */
    private void showOperationMenu(final UserFeed feed, final int position) {
        String[] operationArray = getResources().getStringArray(R.array.privateletter_message_operate_menu_array);
        ListDialog.show(getActivity(), R.string.choose_operation, operationArray, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                switch (which) {
                    case OPERATION_DELETE: {
                        deleteFeed(feed, position);
                        break;
                    }
                }
            }
        });
    }

    /**
     * 删除某一项会话
     */
    private void deleteFeed(final UserFeed feed, final int position) {
        // The dialog is dismissed in all three callbacks, so it never stays up after the request
        // ends.
        LoadingDialog.show(getActivity(), R.string.in_deleting);

        ContentValues params = new ContentValues();
        params.put("uid", userId);
        params.put("channel_id", feed.getChannel_id());

        ChatService.deleteChannel(getActivity(), params, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                LoadingDialog.dismiss();

                // Removes the row by the position captured at long-press time; the database is not
                // re-read here.
                adapter.removeItem(position);

                // Deleting the last row switches to the empty view.
                if (feeds.size() > 0)
                    networkLayout.showContent();
                else
                    networkLayout.showEmpty();

                AppBroadcasts.sendPrivateMessageChanged(getActivity());
            }

            @Override
            public void onFailure(String errorMessage) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getActivity(), errorMessage);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getActivity(), errorMessage);
            }
        });
    }

    /**
     * 加载消息
     */
    private void loadMessages(final boolean needShowLoading) {
        // needShowLoading is true for the first load and for retry, where failure shows the error
        // page; it is false for pull refresh, where failure only ends the refresh indicator and
        // shows a toast, keeping the current list.
        ContentValues params = new ContentValues();
        params.put("uid", userId);
        params.put("count", 20);

        ChatService.loadChatList(getActivity(), params, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                reloadFeedsFromDb();

                // Load-more is inferred from the reloaded count against the page size of 20, not
                // from the server response.
                pagingListView.setHasMoreItems(feeds.size() >= 20);

                adapter.notifyDataSetChanged();

                if (feeds.size() > 0)
                    networkLayout.showContent();
                else
                    networkLayout.showEmpty();

                if (!needShowLoading) {
                    // Only a pull refresh has an indicator to end; here it ends after the delay,
                    // while on failure it ends at once.
                    finishRefreshDelayed();
                }

                AppBroadcasts.sendPrivateMessageChanged(getActivity());
            }

            @Override
            public void onFailure(String errorMessage) {
                if (needShowLoading)
                    networkLayout.showError();
                else {
                    refreshLayout.endRefreshing();
                    ToastUtils.show2(getActivity(), errorMessage);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (needShowLoading)
                    networkLayout.showError();
                else {
                    refreshLayout.endRefreshing();
                    ToastUtils.show2(getActivity(), errorMessage);
                }
            }
        });
    }

    /**
     * 加载更多消息
     */
    private void loadMoreMessages(long oldestTime) {
        ContentValues params = new ContentValues();
        params.put("uid", userId);
        // The last list item's latest-message time is sent as before_t, so the server returns the
        // next page of up to 20 conversations after it.
        params.put("before_t", oldestTime);
        params.put("count", 20);

        ChatService.loadChatList(getActivity(), params, new ApiCallback() {
            @Override
            @SuppressWarnings({"unchecked"})
            public void onSuccess(Object response) {
                reloadFeedsFromDb();

                // 根据是否有更多数据(hasMoreFeed)去设置PagingListView是否显示加载更多
                HashMap<String, Object> resultMapData = (HashMap<String, Object>) response;
                // The response is read as a map whose "has_more" Boolean decides whether the
                // paging footer keeps offering more.
                boolean hasMoreFeed = (Boolean) resultMapData.get("has_more");
                pagingListView.onFinishLoading(hasMoreFeed, null);

                adapter.notifyDataSetChanged();

                AppBroadcasts.sendPrivateMessageChanged(getActivity());
            }

            @Override
            public void onFailure(String errorMessage) {
                // Passing true keeps load-more enabled, so scrolling to the end again retries the
                // failed page; unlike onError, no toast is shown.
                pagingListView.onFinishLoading(true, null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                pagingListView.onFinishLoading(true, null);
                ToastUtils.show2(getActivity(), errorMessage);
            }
        });
    }

    private PagingListView.Pagingable pagingListener = new PagingListView.Pagingable() {
        @Override
        public void onLoadMoreItems() {
            // If a pull refresh is running, the paging request is finished at once but left
            // enabled, so it can run again after the refresh ends.
            if (refreshLayout.getCurrentRefreshStatus() == BGARefreshLayout.RefreshStatus.REFRESHING) {
                // 阻止阻止上拉加载更多和下拉刷新同时操作
                pagingListView.onFinishLoading(true, null);
            } else {
                int size = feeds.size();
                // With no rows there is no timestamp to page from, so load-more is turned off.
                if (size <= 0) {
                    pagingListView.onFinishLoading(false, null);
                } else {
                    // For example, with 20 rows the 20th row's t_latest_message becomes before_t.
                    long oldestTime = feeds.get(size - 1).getT_latest_message();
                    loadMoreMessages(oldestTime);
                }
            }
        }
    };

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // The reverse guard: a pull refresh started during a page load is ended immediately.
        if (pagingListView.isLoading())
            this.refreshLayout.endRefreshing();
        else {
            loadMessages(false);
        }
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Paging is handled by PagingListView, so the refresh layout's own load-more is declined.
        return false;
    }

    @Override
    public void onRetryClick(View v) {
        // needShowLoading is true, so a failed retry shows the error page again.
        loadMessages(true);
    }

    private class MessageAdapter extends com.paging.listview.PagingBaseAdapter<UserFeed> {
        private Context context;

        public MessageAdapter(Context context, ArrayList<UserFeed> feeds) {
            super(feeds);
            this.context = context;
        }

        @Override
        public int getCount() {
            return CollectionUtils.size(items);
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Rows have no stable id, so the position serves as the id.
            return i;
        }

        @Override
        public View getView(int i, View contentView, ViewGroup viewGroup) {
            final UserFeed feed = (UserFeed) getItem(i);

            // The recycled contentView is passed in so a row view can be reused for a different
            // feed.
            ViewHolder vh = ViewHolder.get(context, contentView, viewGroup, R.layout.listview_item_message_private, i);

            ImageView listviewItemImageView = vh.getView(R.id.listview_item_imageview);
            TextView listviewItemTitleTextView = vh.getView(R.id.listview_item_title_textview);
            TextView listviewItemSubtitleTextView = vh.getView(R.id.listview_item_subtitle_textview);
            TextView listviewItemCreateTimeTextView = vh.getView(R.id.listview_item_create_time_textview);
            BadgeView listviewItemBadeView = vh.getView(R.id.listview_item_badgeview);

            ImageLoaderUtils.displayAvatar(listviewItemImageView, feed.getFriend().getHead_img());

            listviewItemTitleTextView.setText(feed.getFriend().getName());
            listviewItemSubtitleTextView.setText(EmotionUtils.toEmotionText(context, feed.getLatest_message()));
            listviewItemCreateTimeTextView.setText(DateUtils2.formatRelativeSeconds(feed.getT_latest_message()));

            long countNew = feed.getCount_new();
            // The badge is shown only for a positive unread count and hidden otherwise, so a
            // reused row never keeps the previous feed's badge.
            if (countNew > 0) {
                listviewItemBadeView.setText(String.valueOf(countNew));
                listviewItemBadeView.show();
            } else
                listviewItemBadeView.hide();

            return vh.getConvertView();
        }
    }
}
