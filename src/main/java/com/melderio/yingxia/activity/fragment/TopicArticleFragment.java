/*
 * Shows the articles of one topic as a paged list, loading 20 per page from TopicService for the
 * topic_id passed in the fragment arguments. onCreateView inflates the layout once, keeps it for
 * later re-creation and starts the first load. loadArticles reports page 1 on the full-screen
 * NetworkLoadingLayout and later pages through PagingListView. Scrolling to the end asks for
 * nextPage, the retry button reloads page 1, and tapping a row opens that article through
 * ActivityNavigator.
 */
package com.melderio.yingxia.activity.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseFragment;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.service.api.TopicService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.view.NineGridLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingBaseAdapter;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicArticleFragment extends MyBaseFragment implements NetworkLoadingLayout.OnRetryClickListener {
    private String userId;
    private long topicId;
    /**
     * Set to page + 1 only on success, so after a failed load-more the next scroll asks for the
     * same page again.
     */
    private int nextPage;
    private ArrayList<Article> articles = new ArrayList<Article>();

    private PagingListView articleList;
    private NetworkLoadingLayout loadingLayout;

    private ArticleAdapter adapter;

    /**
     * Makes sure the first page is requested only on the first onCreateView.
     */
    private boolean firstLoad = true;
    /**
     * Cached so a re-created view reuses the inflated layout and its loaded rows.
     */
    private View rootView;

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
        if (rootView != null) {
            // A view can have only one parent, so the cached root is removed from its old
            // container before being returned.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_topic_article_view, container, false);
            bindViews(rootView);
        }
        if (firstLoad) {
            firstLoad = false;
            loadingLayout.showLoading();
            loadArticles(1);
        }
        return rootView;
    }

    private void initData() {
        userId = AuthStorage.getUid(getActivity());
        // The fragment must be created with arguments holding a long under "topic_id"; without
        // arguments, getArguments returns null and this line throws.
        topicId = getArguments().getLong("topic_id");
    }

    private void bindViews(View rootView) {
        articleList = (PagingListView) rootView.findViewById(R.id.fragment_topic_article_view_paginglistview);
        adapter = new ArticleAdapter(getActivity(), articles);
        articleList.setAdapter(adapter);
        // Paging starts off; a first page that returns a full 20 turns it on through
        // onFinishLoading.
        articleList.setHasMoreItems(false);
        articleList.setOnItemClickListener(itemClickListener);
        articleList.setPagingableListener(loadMoreListener);

        loadingLayout = (NetworkLoadingLayout) rootView.findViewById(R.id.networkloadinglayout);
        loadingLayout.setOnRetryClickListner(this);
    }

    private PagingListView.Pagingable loadMoreListener = new PagingListView.Pagingable() {
        @Override
        public void onLoadMoreItems() {
            // Asks for nextPage with no further check, so the value must already reflect the last
            // successful page.
            loadArticles(nextPage);
        }
    };

    private void loadArticles(final int page) {
        ContentValues params = new ContentValues();
        params.put("uid", userId);
        params.put("topic_id", topicId);
        params.put("count", 20);
        params.put("page", page);
        TopicService.getTopicArticles(getActivity(), params, new ApiCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object obj) {
                nextPage = page + 1;
                // The response is a map, and the page's list sits under its "articles" key.
                ArrayList<Article> list = (ArrayList<Article>) ((HashMap<String, Object>) obj).get("articles");
                int size = CollectionUtils.size(list);
                // Fewer than the requested 20 marks the last page: 20 items give hasMore true and
                // nextPage 2, while 12 items give hasMore false.
                boolean hasMore = size >= 20;
                if (page > 1) {
                    articleList.onFinishLoading(hasMore, list);
                } else {
                    if (size > 0) {
                        loadingLayout.showContent();
                        // The first page is handed to the list view through onFinishLoading, the
                        // same way later pages are.
                        articleList.onFinishLoading(hasMore, list);
                    } else {
                        // An empty first page shows the empty state and leaves paging off.
                        loadingLayout.showEmpty();
                    }
                }
            }

            @Override
            public void onFailure(String desc) {
                if (page > 1) {
                    // true keeps paging enabled, so the next scroll retries the failed page.
                    articleList.onFinishLoading(true, null);
                } else {
                    // A failed first page shows the error screen, whose retry button calls
                    // onRetryClick.
                    loadingLayout.showError();
                }
            }

            @Override
            public void onError(int code, String desc) {
                // Same as onFailure apart from the toast with the server's message.
                ToastUtils.show2(getActivity(), desc);
                if (page > 1) {
                    articleList.onFinishLoading(true, null);
                } else {
                    loadingLayout.showError();
                }
            }
        });
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The parent's adapter supplies the Article at the tapped position, which is passed
            // whole to the navigator.
            Article article = (Article) parent.getAdapter().getItem(position);
            ActivityNavigator.openArticle(getActivity(), article);
        }
    };

    @Override
    public void onRetryClick(View view) {
        loadArticles(1);
    }

    /**
     * Builds each row from one Article: author avatar and name, relative creation time, tagged
     * text and an optional image grid.
     */
    private class ArticleAdapter extends PagingBaseAdapter<Article> {
        private Context context;

        public ArticleAdapter(Context context, ArrayList<Article> list) {
            super(list);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Article article = (Article) getItem(position);
            // The article's user supplies both the avatar and the display name.
            UserInfoSimple user = article.getUser();
            ViewHolder holder = ViewHolder.get(context, convertView, null, R.layout.listview_item_topic_article,
                    position);
            ImageView logoImageView = (ImageView) holder.getView(R.id.listview_item_logo_imageview);
            TextView nameTextView = (TextView) holder.getView(R.id.listview_item_name_textview);
            TextView createTimeTextView = (TextView) holder.getView(R.id.listview_item_create_time_textview);
            TextView textTextView = (TextView) holder.getView(R.id.listview_item_text_textview);
            NineGridLayout imagesGridLayout = (NineGridLayout) holder.getView(R.id.listview_item_images_gridlayout);

            ImageLoaderUtils.displayAvatar(logoImageView, user.getHead_img());
            nameTextView.setText(user.getName());
            createTimeTextView.setText(DateUtils2.formatRelativeSeconds(article.getT_create()));
            // Topic tags come before the body text; the text view is hidden when the combined
            // string is empty.
            String content = StringUtils.toTagString(article.getTopics()) + article.getContent();
            textTextView.setText(content);
            textTextView.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
            ArrayList<String> images = article.getImgs();
            // Rows are recycled, so visibility is set in both branches to clear whatever state an
            // earlier article left on the grid.
            if (CollectionUtils.isEmpty(images)) {
                imagesGridLayout.setVisibility(View.GONE);
            } else {
                imagesGridLayout.setVisibility(View.VISIBLE);
                imagesGridLayout.setChildrenViewClickable(false);
                imagesGridLayout.setImagesData(images);
            }

            return holder.getConvertView();
        }
    }
}
