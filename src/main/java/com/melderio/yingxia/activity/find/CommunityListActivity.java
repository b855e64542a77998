/*
 * Shows a paged list of communities of one ranking type and opens a community's articles when a
 * row is tapped. onCreate reads the list type and user id, wires the views, shows the loading
 * state and requests page 1. Each later page is requested by the paging list's load-more callback
 * using nextPage, which only a successful response advances. The response for page 1 chooses
 * between the content, empty and error states of the loading layout, while later pages only append
 * rows or report failure to the list.
 */
package com.melderio.yingxia.activity.find;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.RankingTitles;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingBaseAdapter;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class CommunityListActivity extends MyBaseActivity implements View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {

    /**
     * Intent extra holding the list type; it picks the title and is sent as the request's type,
     * and defaults to 0 when absent.
     */
    public static final String EXTRA_LIST_TYPE = "list_type";

    private ImageView backImageView;

    private TextView titleTextView;

    private PagingListView listView;
    private NetworkLoadingLayout loadingLayout;

    private CommunityListAdapter adapter;

    private ArrayList<CommunityInfo> communityList = new ArrayList<CommunityInfo>();

    private String uid;

    private int listType;
    /**
     * Page to request on the next load-more; it is set to page + 1 only on success, so after a
     * failed later page the same number is requested again.
     */
    private int nextPage;

    private PagingListView.Pagingable pagingListener = new PagingListView.Pagingable() {
        @Override
        public void onLoadMoreItems() {
            loadPage(nextPage);
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the item through the list's own adapter rather than the field, so the position
            // is resolved by whatever adapter the list reports.
            CommunityInfo communityInfo = (CommunityInfo)((Adapter)parent.getAdapter()).getItem(position);
            ActivityNavigator.openCommunityArticles(getSelf(), communityInfo.getCid());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_community_list_view);
        initData();
        initViews();

        // The loading state is shown before the first request so that the page-1 callback can swap
        // it for content, empty or error.
        loadingLayout.showLoading();
        loadPage(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /** 获取相关参数 */
    private void initData() {
        uid = AuthStorage.getUid(this);
        listType = getIntent().getIntExtra(EXTRA_LIST_TYPE, 0);
    }

    /** 初始化各个视图 */
    private void initViews() {
        backImageView = (ImageView)findViewById(R.id.find_community_list_view_back_imageview);
        backImageView.setOnClickListener(this);

        titleTextView = (TextView)findViewById(R.id.find_community_list_view_title_textview);
        titleTextView.setText(RankingTitles.getRankingTitle(listType));

        listView = (PagingListView)findViewById(R.id.find_community_list_view_paginglistview);
        adapter = new CommunityListAdapter(this, communityList);
        listView.setAdapter(adapter);
        // Load-more stays off until the first page reports whether more pages exist, so the paging
        // callback cannot ask for a page before page 1 returns.
        listView.setHasMoreItems(false);
        listView.setOnItemClickListener(itemClickListener);
        listView.setPagingableListener(pagingListener);

        loadingLayout = (NetworkLoadingLayout)findViewById(R.id.networkloadinglayout);
        loadingLayout.setOnRetryClickListner(this);
    }

    /**
     * Requests one page of 20 communities for this user and list type. The callbacks drive the
     * loading layout for page 1 and the list footer for later pages.
     */
    private void loadPage(final int page) {
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("type", listType);
        cv.put("count", 20);
        cv.put("page", page);
        CommunityService.loadList(this, cv, new ApiCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object o) {
                nextPage = page + 1;

                HashMap<String, Object> map = (HashMap<String, Object>)o;
                ArrayList<CommunityInfo> communities = (ArrayList<CommunityInfo>)map.get("communities");
                int totalPage = (Integer)map.get("total_page");
                // More pages exist while total_page exceeds the page just loaded: with total_page
                // 3, page 2 gives true and page 3 gives false, which stops paging.
                boolean hasMore = totalPage > page ? true : false;

                if (page > 1) {
                    listView.onFinishLoading(hasMore, communities);

                } else {
                    // An empty first page shows the empty state and never reaches the list, so
                    // load-more stays off.
                    if (CollectionUtils.size(communities) > 0) {
                        loadingLayout.showContent();
                        listView.onFinishLoading(hasMore, communities);

                    } else {
                        loadingLayout.showEmpty();
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                if (page > 1) {
                    // For a later page the footer is kept with more items still possible, so
                    // scrolling again retries the same nextPage; nothing is appended.
                    listView.onFinishLoading(true, null);
                } else {
                    loadingLayout.showError();
                }
            }

            @Override
            public void onError(int error_code, String error_string) {
                // Unlike onFailure, a server error also shows its message as a toast before the
                // same page-dependent handling.
                ToastUtils.show2(getSelf(), error_string);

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
            case R.id.find_community_list_view_back_imageview:
                finish();
                break;
        }
    }

    @Override
    public void onRetryClick(View v) {
        // Reloads page 1, whose failure is the only one that shows the error state.
        loadPage(1);
    }

    /**
     * Renders each community as logo, name and note, reusing the recycled row view through
     * ViewHolder.
     */
    private class CommunityListAdapter extends PagingBaseAdapter<CommunityInfo> {
        private Context context;

        public CommunityListAdapter(Context context, ArrayList<CommunityInfo> list) {
            super(list);
            this.context = context;
        }

        public int getCount() {
            return CollectionUtils.size(items);
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            CommunityInfo communityInfo = items.get(position);
            ViewHolder vh = ViewHolder.get(this.context, convertView, null, R.layout.listview_item_community_list, position);
            ImageView logoIV = (ImageView)vh.getView(R.id.listview_item_imageview);
            TextView titleTV = (TextView)vh.getView(R.id.listview_item_title_textview);
            TextView subTitleTV = (TextView)vh.getView(R.id.listview_item_subtitle_textview);

            ImageLoaderUtils.displayAvatar(logoIV, communityInfo.getHead_img());
            titleTV.setText(communityInfo.getName());
            subTitleTV.setText(communityInfo.getNote());

            return vh.getConvertView();
        }
    }

}
