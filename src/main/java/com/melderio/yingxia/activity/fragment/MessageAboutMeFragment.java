/*
 * Shows the signed-in user's "about me" messages in a pull-to-refresh paging list and lets a long
 * press delete a row. onCreateView builds the views once and starts the first full load. Later
 * full loads come from pull-to-refresh, the public refresh() call or the retry button, and each
 * goes through loadMessages, which replaces the list with the newest 20 messages. Scrolling to the
 * end calls the paging listener, which asks loadMoreMessages for up to 20 messages older than the
 * last row's id. The messages list handed to the adapter is the state these paths share, and the
 * refresh status and the list's loading flag are checked so a full reload and a page load are not
 * started together.
 */
package com.melderio.yingxia.activity.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseFragment;
import com.melderio.yingxia.bean.ChatMessage;
import com.melderio.yingxia.bean.ExtraInfo;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.EmotionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.MessageState;
import com.melderio.yingxia.util.QiniuUploader;
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;

/**
 * 与我相关消息
 *
 */
public class MessageAboutMeFragment extends MyBaseFragment
        implements BGARefreshLayout.BGARefreshLayoutDelegate, NetworkLoadingLayout.OnRetryClickListener {

    private BGARefreshLayout refreshLayout;
    private PagingListView listView;

    private static final int INITIAL_OFFSET = 0;
    private AboutMeAdapter adapter;

    private NetworkLoadingLayout loadingLayout;

    /**
     * Set to false by the first onCreateView, so the initial load runs once per fragment instance
     * even when the view is rebuilt; refresh() ignores calls until then.
     */
    private boolean isFirstLoad = true;
    /**
     * Kept across onCreateView calls, so a rebuilt view reuses the inflated layout and its loaded
     * rows instead of inflating again.
     */
    private View contentView;

    /**
     * The rows given to the adapter. loadMessages clears and refills it, the paging listener reads
     * its last element for the before_id cursor, and deleteMessage checks its size for the empty
     * state.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
    /**
     * Read once in onCreate and sent as uid on every load and delete request.
     */
    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(getSelf(), "onCreate");
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(getSelf(), "onCreateView");

        // A view kept from an earlier call may still be attached to its old container, and Android
        // rejects adding a child that already has a parent, so it is detached before being
        // returned.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        } else {
            contentView = inflater.inflate(R.layout.fragment_message_aboutme_view, container, false);
            initViews(contentView);
        }
        // The loading layout is shown and the load is flagged fromLoading, so a failure shows the
        // error layout rather than a toast.
        if (isFirstLoad) {
            isFirstLoad = false;
            loadingLayout.showLoading();
            loadMessages(true);
        }
        return contentView;
    }

    private void initData() {
        userId = AuthStorage.getUid(getActivity());
        messages.clear();
    }

    public void refresh() {
        // Skipped before the first load and during a pull-to-refresh. With no rows the reload runs
        // like a first load, so errors show the error layout. With rows it runs like a
        // pull-to-refresh, so errors end the refresh and show a toast.
        if (!isFirstLoad && !(refreshLayout.getCurrentRefreshStatus() == BGARefreshLayout.RefreshStatus.REFRESHING)) {
            loadMessages(messages.isEmpty());
        }
    }

    private void initViews(View contentView) {
        refreshLayout = (BGARefreshLayout) contentView.findViewById(R.id.fragment_message_aboutme_view_refresh_layout);
        listView = (PagingListView) contentView.findViewById(R.id.fragment_message_aboutme_view_paginglistview);

        // 为BGARefreshLayout 设置代理
        refreshLayout.setDelegate(this);
        // 设置下拉刷新和上拉加载更多的风格
        cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder viewHolder =
                new cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder(getActivity(), false);
        viewHolder.setOriginalImage(R.drawable.logo_loading);
        viewHolder.setUltimateColor(R.color.theme);
        refreshLayout.setRefreshViewHolder(viewHolder);

        adapter = new AboutMeAdapter(getActivity(), messages);
        listView.setAdapter(adapter);
        // Paging stays off until the first reply tells whether a full page of 20 came back.
        listView.setHasMoreItems(false);
        listView.setPagingableListener(pagingListener);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        loadingLayout = (NetworkLoadingLayout) contentView.findViewById(R.id.networkloadinglayout);
        loadingLayout.setOnRetryClickListner(this);
    }

    /**
     * Pull-to-refresh success ends the refresh only after 350 ms, while failures call
     * refreshLayout.endRefreshing() at once.
     */
    private void stopRefreshDelayed() {
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.endRefreshing();
            }
        }, 350);
    }

    /**
     * Sends a delete request for one message and, on success, removes the row at the position that
     * was long-pressed. The loading dialog covers the request and is dismissed on success, failure
     * and error alike.
     */
    private void deleteMessage(final ChatMessage message, final int position) {
        // 显示删除中
        LoadingDialog.show(getActivity(), R.string.in_deleting);

        ContentValues params = new ContentValues();
        params.put("uid", userId);
        params.put("id", message.getId());
        ChatService.deleteMyMessages(getActivity(), params, new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                // 删除成功
                LoadingDialog.dismiss();

                // 从列表中删除
                adapter.removeItem(position);
                // Checked after adapter.removeItem(position), to switch to the empty layout once the last
                // row is gone.
                if (messages.size() > 0) {
                    loadingLayout.showContent();
                } else {
                    loadingLayout.showEmpty();
                }
                // 清空与我相关的小红点
                MessageState.clearNewAboutMeMessage(getActivity());
                AppBroadcasts.sendClearAboutMeMessage(getActivity());
            }

            @Override
            public void onFailure(String msg) {
                // 删除失败
                LoadingDialog.dismiss();
                ToastUtils.show2(getActivity(),  msg);
            }

            @Override
            public void onError(int code, String msg) {
                // 删除失败
                LoadingDialog.dismiss();
                ToastUtils.show2(getActivity(),  msg);
            }
        });
    }

    /**
     * Only the first menu entry, delete, is acted on; picking any other index does nothing.
     */
    private void showOperationMenu(final ChatMessage message, final int position) {
        String[] items = getResources().getStringArray(R.array.aboutme_message_operate_menu_array);
        ListDialog.show(getActivity(), R.string.choose_operation,
                items, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition, long id) {
                        switch (itemPosition) {
                            case 0:
                                // 删除记录
                                deleteMessage(message, position);
                                break;
                        }


                    }
                });
    }

    /**
     * Reloads from the newest message: no before_id is sent, and count caps the reply at 20.
     * fromLoading is true for the first load, for retry and for refresh() on an empty list, and
     * false for pull-to-refresh and for refresh() with rows; it decides how the end of the request
     * is shown.
     */
    private void loadMessages(final boolean fromLoading) {
        ContentValues params = new ContentValues();
        params.put("uid", userId);
        params.put("count", 20);
        ChatService.loadMyMessages(getActivity(), params, new ApiCallback() {
            @Override
            public void onSuccess(Object body) {
                // Old rows are dropped only once the reply succeeds, so a failed reload keeps what
                // was already on screen.
                messages.clear();
                adapter.notifyDataSetChanged();

                ArrayList<ChatMessage> list = (ArrayList<ChatMessage>) body;
                int size = CollectionUtils.size(list);
                // A full page means older messages may remain: 20 rows turn paging on, while 7
                // rows turn it off.
                boolean hasMoreItems = (size >= 20);
                listView.setHasMoreItems(hasMoreItems);

                if (size > 0) {
                    // 显示内容
                    loadingLayout.showContent();
                    adapter.addMoreItems(list);
                } else {
                    // 显示空
                    loadingLayout.showEmpty();
                }

                // A first load has no pull-to-refresh header to close, so the delayed end is run
                // only for refresh loads.
                if (!fromLoading) {
                    // 下拉刷新时处理下拉刷新时效果
                    stopRefreshDelayed();
                }
            }

            @Override
            public void onFailure(String msg) {
                if (fromLoading) {
                    // 显示提示信息错误
                    loadingLayout.showError();
                } else {
                    // 显示 Toast
                    refreshLayout.endRefreshing();
                    ToastUtils.show2(getActivity(), msg);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (fromLoading) {
                    // 显示提示信息错误
                    loadingLayout.showError();
                } else {
                    // 显示 Toast
                    refreshLayout.endRefreshing();
                    ToastUtils.show2(getActivity(), msg);
                }
            }
        });
    }

    /**
     * Asks for up to 20 messages older than beforeId and passes the result and the has-more flag
     * to listView.onFinishLoading.
     */
    private void loadMoreMessages(long beforeId) {
        ContentValues params = new ContentValues();
        params.put("uid", userId);
        params.put("before_id", beforeId);
        params.put("count", 20);
        ChatService.loadMyMessages(getActivity(), params, new ApiCallback() {
            @Override
            public void onSuccess(Object body) {
                ArrayList<ChatMessage> list = (ArrayList<ChatMessage>) body;
                int size = CollectionUtils.size(list);
                boolean hasMoreItems = (size >= 20);
                listView.onFinishLoading(hasMoreItems, list);
            }

            @Override
            public void onFailure(String msg) {
                // Failure reports more items with no rows, so paging stays on and a later scroll
                // to the end asks for the same before_id again.
                listView.onFinishLoading(true, null);
            }

            @Override
            public void onError(int code, String msg) {
                listView.onFinishLoading(true, null);
            }
        });
    }

    /**
     * With rows present the cursor is the id of the last row, e.g. a last row with id 71 sends
     * before_id 71. With no rows there is no cursor, so paging is switched off instead.
     */
    private PagingListView.Pagingable pagingListener = new PagingListView.Pagingable() {
        @Override
        public void onLoadMoreItems() {
            // While a pull-to-refresh runs no page request is sent; the listener completes at
            // once with no items.
            if (refreshLayout.getCurrentRefreshStatus() == BGARefreshLayout.RefreshStatus.REFRESHING) {
                listView.onFinishLoading(true, null);
            } else {
                int size = messages.size();
                if (size > 0) {
                    ChatMessage lastItem = messages.get(size - 1);
                    long beforeId = lastItem.getId();
                    loadMoreMessages(beforeId);
                } else {
                    listView.onFinishLoading(false, null);
                }
            }
        }
    };

    /**
     * Only content_type 5 rows navigate. Their content is JSON read as ExtraInfo; comment, reply
     * and praise open the article by its id, and invite_question opens the question detail. Other
     * content types, other ExtraInfo types, or content that yields no ExtraInfo do nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AnalyticsEvents.onEvent(getActivity(), "message_aboutmeitem_cli");
            Adapter listAdapter = parent.getAdapter();
            // 获取选中对象
            final ChatMessage message = (ChatMessage) listAdapter.getItem(position);

            if (message.getContent_type() == 5) {
                ExtraInfo extraInfo = JsonUtils.readBean(message.getContent(), ExtraInfo.class);
                if (extraInfo != null) {
                    String type = extraInfo.getType();
                    if (type.equals("comment") || type.equals("reply") || type.equals("praise")) {
                        ActivityNavigator.openArticleById(getActivity(), extraInfo.getId());
                    } else if (type.equals("invite_question")) {
                        ActivityNavigator.openQuestionDetail(getActivity(), extraInfo.getId());
                    }
                }
            }
        }
    };

    /**
     * Returning true consumes the long press, so the ordinary item click does not also fire for
     * the same touch.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter listAdapter = parent.getAdapter();
            // 获取选中对象
            final ChatMessage message = (ChatMessage) listAdapter.getItem(position);

            showOperationMenu(message, position);
            return true;
        }
    };

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // A pull-to-refresh that starts while a page load is running is ended at once, so a full
        // reload cannot clear the list while the page reply is still due.
        if (listView.isLoading()) {
            // 上拉加载已处于加载状态，不允许调用
            this.refreshLayout.endRefreshing();
        } else {
            loadMessages(false);
        }
    }

    /**
     * Returning false leaves the refresh layout's own load-more unused; older pages come only from
     * the list's paging listener.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        return false;
    }

    /**
     * Retry from the error layout reloads as a first load, so another failure shows the error
     * layout again.
     */
    @Override
    public void onRetryClick(View view) {
        loadMessages(true);
    }

    /**
     * Builds one row per message through a recycled ViewHolder. getItemId returns the position,
     * because the rows are identified only by their place in the list.
     */
    private class AboutMeAdapter extends com.paging.listview.PagingBaseAdapter<ChatMessage> {
        private Context context;
        /**
         * Thumbnail size in pixels, appended to each image URL by QiniuUploader.appendWidthParam
         * as the requested width.
         */
        private int imageSize;

        public AboutMeAdapter(Context context, ArrayList<ChatMessage> data) {
            super(data);
            this.context = context;

            Resources resource = context.getResources();
            imageSize = resource.getDimensionPixelSize(R.dimen.message_aboutme_image_size);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 加载布局为一个视图
            ChatMessage message = (ChatMessage) getItem(position);
            ViewHolder viewHolder = ViewHolder.get(context, convertView, null, R.layout.listview_item_message_aboutme, position);

            ImageView logoImageView = (ImageView) viewHolder.getView(R.id.listview_item_logo_imageview);
            TextView nameTextView = (TextView) viewHolder.getView(R.id.listview_item_name_textview);
            TextView textTextView = (TextView) viewHolder.getView(R.id.listview_item_text_textview);
            ImageView praiseImageView = (ImageView) viewHolder.getView(R.id.listview_item_praise_imageview);
            TextView timeTextView = (TextView) viewHolder.getView(R.id.listview_item_create_time_textview);
            ImageView imageImageView = (ImageView) viewHolder.getView(R.id.listview_item_image_imageview);
            TextView extraTextView = (TextView) viewHolder.getView(R.id.listview_item_extra_text_textview);

            timeTextView.setText(DateUtils2.formatRelativeSeconds(message.getT()));
            UserInfoSimple userInfoSimple = message.getFrom_user();
            // Avatar and sender name are set only when the message carries a sender.
            if (userInfoSimple != null) {
                ImageLoaderUtils.displayAvatar(logoImageView, userInfoSimple.getHead_img());
                nameTextView.setText(userInfoSimple.getName());
            }

            // Every optional view is hidden first, because a recycled row may come from
            // another type; each branch below re-shows only its own views.
            // 文本
            textTextView.setVisibility(View.GONE);
            // 点赞
            praiseImageView.setVisibility(View.GONE);
            // 图标
            imageImageView.setVisibility(View.GONE);
            // 资源信息（目前是资源的描述信息）
            extraTextView.setVisibility(View.GONE);
            if (message.getContent_type() == 5) {
                ExtraInfo extraInfo = JsonUtils.readBean(message.getContent(), ExtraInfo.class);
                if (extraInfo != null) {
                    String type = extraInfo.getType();
                    // comment and reply show the subtitle through EmotionUtils.toEmotionText, and
                    // reply also appends the replied-to-you text to the sender name. praise shows
                    // only the praise icon. invite_question puts the title in the name view and
                    // shows the subtitle as plain text.
                    if (type.equals("comment")) {
                        textTextView.setVisibility(View.VISIBLE);
                        textTextView.setText(EmotionUtils.toEmotionText(context, extraInfo.getSubtitle()));
                    } else if (type.equals("reply")) {
                        textTextView.setVisibility(View.VISIBLE);
                        textTextView.setText(EmotionUtils.toEmotionText(context, extraInfo.getSubtitle()));

                        if (userInfoSimple != null) {
                            nameTextView.setText(userInfoSimple.getName() + " " + "回复了你");
                        }
                    } else if (type.equals("praise")) {
                        praiseImageView.setVisibility(View.VISIBLE);
                    } else if (type.equals("invite_question")) {
                        textTextView.setVisibility(View.VISIBLE);
                        textTextView.setText(extraInfo.getSubtitle());
                        nameTextView.setText(extraInfo.getTitle());
                    }

                    String imageUrl = extraInfo.getImg();
                    // Each content_type 5 row shows exactly one of these: the thumbnail when img
                    // is a URL, otherwise the extra text.
                    if (StringUtils.isUrl(imageUrl)) {
                        imageImageView.setVisibility(View.VISIBLE);
                        ImageLoaderUtils.displayLoading(imageImageView, QiniuUploader.appendWidthParam(imageUrl, imageSize));
                    } else {
                        extraTextView.setVisibility(View.VISIBLE);
                        extraTextView.setText(extraInfo.getExtra());
                    }
                }
            }

            return viewHolder.getConvertView();
        }
    }
}
