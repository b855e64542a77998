package com.melderio.yingxia.activity.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.activity.find.FindCommunityActivity;
import com.melderio.yingxia.bean.BeanHelper;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.BadgeView;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 关注的社区。
 */
public class FollowCommunityFragment extends BaseFollowFragment implements View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {
    private PagingListView listView;
    private CommunityAdapter communityAdapter;
    private String userId;   // 用户Id
    private int nextPage; // 服务器要读取的页数

    private Button findCommunityButton;
    private NetworkLoadingLayout loadingLayout;
    private ArrayList<CommunityInfo> communities = new ArrayList<CommunityInfo>();
    private boolean initialLoad = true;
    private boolean hasLoaded = false;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(getSelf(), "onCreate");

        initUserId();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(getSelf(), "onCreateView");

        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // 初始化布局
            rootView = inflater.inflate(R.layout.fragment_follow_community_view, container, false);
            initViews(rootView);
        }

        if (initialLoad) {
            initialLoad = false;
            loadingLayout.showLoading();
            loadCommunities(1, true);
        }

        return rootView;
    }


    private void initUserId() {
        userId = AuthStorage.getUid(getActivity());

        communities.clear();
    }

    private void initViews(View rootView) {
        // 社区列表
        listView = (PagingListView) rootView.findViewById(R.id.fragment_follow_community_view_listview);
        communityAdapter = new CommunityAdapter(getActivity(), communities);
        listView.setAdapter(communityAdapter);
        listView.setHasMoreItems(false);
        listView.setOnItemClickListener(itemClickListener);
        listView.setPagingableListener(pagingListener);

        // 发现社区按钮
        findCommunityButton = (Button) rootView.findViewById(R.id.fragment_follow_community_view_findcommunity_button);
        findCommunityButton.setOnClickListener(this);
        findCommunityButton.setVisibility(View.GONE);

        loadingLayout = (NetworkLoadingLayout) rootView.findViewById(R.id.networkloadinglayout);
        loadingLayout.setOnRetryClickListner(this);
    }

    public void addCommunity(CommunityInfo community) {
        if (!initialLoad) {
            if (!hasLoaded) {
                // 首次加载
                loadingLayout.showLoading();
                loadCommunities(1, true);
            } else {
                long communityId = community.getCid();
                int index = BeanHelper.getCommunityInfoIndexById(communities, communityId);
                if (index == -1) {
                    // 插入
                    loadingLayout.showContent();
                    findCommunityButton.setVisibility(View.GONE);
                    communities.add(0, community);
                    communityAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void removeCommunity(long communityId) {
        if (!initialLoad) {
            if (!hasLoaded) {
                // 首次加载
                loadingLayout.showLoading();
                loadCommunities(1, true);
            } else {
                int index = BeanHelper.getCommunityInfoIndexById(communities, communityId);
                if (index != -1) {
                    // 删除
                    communities.remove(index);
                    communityAdapter.notifyDataSetChanged();
                    if (communities.isEmpty()) {
                        findCommunityButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * 刷新小组内容.
     */
    public void updateCommunity(CommunityInfo community) {
        if (!initialLoad) {
            int size = communities.size();
            for (int i = 0; i < size; i++) {
                if (communities.get(i).getCid() == community.getCid()) {
                    communities.set(i, community);
                    communityAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * 刷新列表
     */
    @Override
    public void refresh() {
        if (!initialLoad) {
            if (!hasLoaded) {
                // 首次加载
                loadingLayout.showLoading();
                loadCommunities(1, true);
            } else {
                loadCommunities(1, communities.isEmpty());
            }

        }
    }

    @Override
    public long getUnreadCount() {
        // 汇总关注中的小组的未读消息
        long count = 0;
        for (CommunityInfo community : communities) {
            count += community.getCount_new_article();
        }

        return count;
    }

    private void loadCommunities(final int page, final boolean showLoadingView) {
        ContentValues params = new ContentValues();
        params.put("uid", userId);
        params.put("count", 20);
        params.put("page", page);

        CommunityService.loadMyList(getActivity(), params, new ApiCallback() {

            @Override
            public void onSuccess(Object object) {
                hasLoaded = true;
                nextPage = page + 1;
                HashMap<String, Object> map = (HashMap<String, Object>) object;
                ArrayList<CommunityInfo> tmpList = (ArrayList<CommunityInfo>) map.get("communities");

                int len = CollectionUtils.size(tmpList);
                boolean hasMore = len >= 20;

                if (page > 1) {
                    // 分页
                    listView.onFinishLoading(hasMore, tmpList);
                } else {
                    loadingLayout.showContent();
                    communities.clear();
                    listView.onFinishLoading(hasMore, tmpList);

                    findCommunityButton.setVisibility(len > 0 ? View.GONE : View.VISIBLE);
                }

                // 发送关注更新通知
                AppBroadcasts.sendFollowNoticeChanged(getActivity(), 0);
            }

            @Override
            public void onFailure(String failureInfo) {
                if (page > 1) {
                    // 分页
                    listView.onFinishLoading(true, null);
                } else {
                    // 首次加载
                    if (showLoadingView) {
                        loadingLayout.showError();
                    }
                }
            }

            @Override
            public void onError(int errorNo, String errorInfo) {
                ToastUtils.show2(getActivity(), errorInfo);
                if (page > 1) {
                    // 分页
                    listView.onFinishLoading(true, null);
                } else {
                    // 首次加载
                    if (showLoadingView) {
                        loadingLayout.showError();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_follow_community_view_findcommunity_button:
                AnalyticsEvents.onEvent(getActivity(), "followcommunity_find_cli");
                Intent intent = new Intent(getActivity(), FindCommunityActivity.class);
                getActivity().startActivity(intent);
                break;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getAdapter().getItem(position) == null) {
                AnalyticsEvents.onEvent(getActivity(), "followcommunity_find_cli");
                // 发现更多按钮
                Intent intent = new Intent(getActivity(), FindCommunityActivity.class);
                getActivity().startActivity(intent);

            } else {
                AnalyticsEvents.onEvent(getActivity(), "followcommunity_item_cli");
                // 小组小条目
                CommunityInfo community = (CommunityInfo) parent.getAdapter().getItem(position);
                // 清除未读数
                community.setCount_new_article(0L);
                communityAdapter.replaceItem(position, community);
                AppBroadcasts.sendFollowNoticeChanged(getActivity(), 0);
                ActivityNavigator.openCommunityArticles(getActivity(), community.getCid());
            }
        }

    };

    private PagingListView.Pagingable pagingListener = new PagingListView.Pagingable() {

        @Override
        public void onLoadMoreItems() {
            loadCommunities(nextPage, false);
        }
    };


    @Override
    public void onRetryClick(View v) {
        loadCommunities(1, true);
    }

    private class CommunityAdapter extends com.paging.listview.PagingBaseAdapter<CommunityInfo> {
        private Context context;

        public CommunityAdapter(Context context, ArrayList<CommunityInfo> list) {
            super(list);
            this.context = context;
        }

        @Override
        public int getCount() {
            // 列表非空时末尾多一项“发现社区”
            return items.isEmpty() ? 0 : items.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == getCount() - 1 ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            if (position == getCount() - 1) {
                // 发现更多
                view = View.inflate(context, R.layout.listview_item_footer_view, null);
                TextView findMoreTextView = (TextView) view.findViewById(R.id.listview_item_textview);
                findMoreTextView.setText(context.getString(R.string.find_community));
            } else {
                // 小组条目
                CommunityInfo community = (CommunityInfo) getItem(position);
                ViewHolder viewHolder = ViewHolder.get(context, convertView, parent, R.layout.listview_item_follow_community, position);

                ImageView logoImageView = (ImageView) viewHolder.getView(R.id.listview_item_imageview);
                TextView titleTextView = (TextView) viewHolder.getView(R.id.listview_item_title_textview);
                TextView subtitleTextView = (TextView) viewHolder.getView(R.id.listview_item_subtitle_textview);
                BadgeView badgeView = (BadgeView) viewHolder.getView(R.id.listview_item_badgeview);

                ImageLoaderUtils.displayAvatar(logoImageView, community.getHead_img());
                titleTextView.setText(community.getName());
                subtitleTextView.setText(community.getNote());

                long count = community.getCount_new_article();
                badgeView.setText(String.valueOf(count));
                if (count > 0) {
                    badgeView.show();
                } else {
                    badgeView.hide();
                }

                view = viewHolder.getConvertView();
            }

            return view;
        }

    }


}
