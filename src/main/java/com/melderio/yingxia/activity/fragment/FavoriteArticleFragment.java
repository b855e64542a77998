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
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.activity.base.MyBaseFragment;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.BeanHelper;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.view.NineGridLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 收藏文章列表。
 */
public class FavoriteArticleFragment extends MyBaseFragment implements NetworkLoadingLayout.OnRetryClickListener {
    private PagingListView listView;
    private ArticleAdapter articleAdapter;
    private String userId; // 用户Id
    private int nextPage; // 服务器要读取的页数

    private NetworkLoadingLayout loadingLayout;
    private ArrayList<Article> articles = new ArrayList<Article>();
    private boolean initialLoad = true;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(getSelf(), "onCreate");

        initUserId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.debug(getSelf(), "onCreateView");

        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_favorite_article_view, container, false);
            initViews(rootView);
        }

        if (initialLoad) {
            initialLoad = false;
            loadingLayout.showLoading();
            loadArticles(1);
        }

        return rootView;
    }

    private void initUserId() {
        userId = AuthStorage.getUid(getActivity());
    }

    private void initViews(View rootView) {
        listView = (PagingListView) rootView.findViewById(R.id.fragment_favorite_article_view_paginglistview);
        articleAdapter = new ArticleAdapter(getActivity(), articles);
        listView.setAdapter(articleAdapter);
        listView.setHasMoreItems(false);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setPagingableListener(pagingListener);

        loadingLayout = (NetworkLoadingLayout) rootView.findViewById(R.id.networkloadinglayout);
        loadingLayout.setOnRetryClickListner(this);
    }

    /**
     * 刷新文章内容.
     */
    public void updateArticle(Article article) {
        if (!initialLoad) {
            int index = BeanHelper.getArticleIndexById(articles, article.getId());
            if (index != -1) {
                if (!article.getMy_favorite()) {
                    removeArticleAt(index);
                } else {
                    // 同步到原来的对象中
                    Article tmpArticle = articles.get(index);
                    BeanHelper.syncArticle(tmpArticle, article);
                    articleAdapter.replaceItem(index, tmpArticle);
                }
            }
        }
    }

    public void removeArticleById(long articleId) {
        if (!initialLoad) {
            int index = BeanHelper.getArticleIndexById(articles, articleId);
            if (index != -1) {
                removeArticleAt(index);
            }
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Article article = (Article) parent.getAdapter().getItem(position);
            ActivityNavigator.openArticle(getActivity(), article);
        }

    };

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Article article = (Article) parent.getAdapter().getItem(position);
            showCancelFavoriteDialog(article, position);
            return true;
        }

    };

    private PagingListView.Pagingable pagingListener = new PagingListView.Pagingable() {

        @Override
        public void onLoadMoreItems() {
            loadArticles(nextPage);
        }
    };

    /**
     * 取消收藏称功后同步更新列表.
     */
    private void removeArticleAt(int index) {
        articleAdapter.removeItem(index);
        if (articleAdapter.getCount() == 0) {
            loadingLayout.showEmpty();
        }
    }

    private void loadArticles(final int page) {
        ContentValues params = new ContentValues();
        params.put("uid", userId);
        params.put("favorite_type", "favorite:article");
        params.put("count", 20);
        params.put("page", page);

        UserApi.getFavorites(getActivity(), params, new ApiCallback() {

            @Override
            public void onSuccess(Object object) {
                nextPage = page + 1;
                HashMap<String, Object> map = (HashMap<String, Object>) object;
                ArrayList<Article> tmpList = (ArrayList<Article>) map.get("articles");

                int len = CollectionUtils.size(tmpList);
                boolean hasMore = len >= 20;

                if (page > 1) {
                    // 分页
                    listView.onFinishLoading(hasMore, tmpList);
                } else {
                    // 首次加载
                    if (len > 0) {
                        loadingLayout.showContent();
                        listView.onFinishLoading(hasMore, tmpList);
                    } else {
                        loadingLayout.showEmpty();
                    }
                }

            }

            @Override
            public void onFailure(String failureInfo) {
                if (page > 1) {
                    // 分页
                    listView.onFinishLoading(true, null);
                } else {
                    // 首次加载
                    loadingLayout.showError();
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
                    loadingLayout.showError();
                }
            }
        });
    }

    private void showCancelFavoriteDialog(final Article article, final int position) {
        String[] items = new String[1];
        items[0] = getString(R.string.cancel_favorite);
        ListDialog.show(getActivity(), R.string.choose_operation, items, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // 只有一项操作，不需要判断
                cancelFavorite(article, position);
            }
        });
    }

    /**
     * 取消文章收藏
     */
    private void cancelFavorite(final Article article, final int position) {
        LoadingDialog.show(getActivity(), R.string.in_processing);
        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("id", article.getId()); // 文章ID
        values.put("favorite_type", "favorite:article");
        values.put("favorite", 0); // 取消收藏

        UserApi.addFavorite(getActivity(), values, new ApiCallback() {

            @Override
            public void onSuccess(Object object) {
                LoadingDialog.dismiss();
                removeArticleById(article.getId());
            }

            @Override
            public void onFailure(String failureInfo) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getActivity(), failureInfo);
            }

            @Override
            public void onError(int errorNo, String errorInfo) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getActivity(), errorInfo);
            }
        });

    }

    @Override
    public void onRetryClick(View v) {
        loadArticles(1);
    }

    private class ArticleAdapter extends com.paging.listview.PagingBaseAdapter<Article> {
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
            UserInfoSimple user = article.getUser();
            CommunityInfo community = article.getFrom_community();

            ViewHolder viewHolder = ViewHolder.get(context, convertView, null, R.layout.listview_item_favorite_article, position);

            ImageView logoImageView = (ImageView) viewHolder.getView(R.id.listview_item_logo_imageview);
            TextView nameTextView = (TextView) viewHolder.getView(R.id.listview_item_name_textview);
            TextView textTextView = (TextView) viewHolder.getView(R.id.listview_item_text_textview);
            TextView sourceTextView = (TextView) viewHolder.getView(R.id.listview_item_source_textview);
            NineGridLayout imagesGridView = (NineGridLayout) viewHolder.getView(R.id.listview_item_images_gridlayout);

            ImageLoaderUtils.displayAvatar(logoImageView, user.getHead_img());

            nameTextView.setText(user.getName());

            String topicAndContent = StringUtils.toTagString(article.getTopics()); // 标题
            topicAndContent += article.getContent(); // 标题+内容， 如果标题，内容都空，将不显示内容
            textTextView.setText(topicAndContent);
            textTextView.setVisibility(TextUtils.isEmpty(topicAndContent) ? View.GONE : View.VISIBLE);

            sourceTextView.setText(community.getName());

            ArrayList<String> images = article.getImgs();
            if (CollectionUtils.isEmpty(images)) {
                imagesGridView.setVisibility(View.GONE);
            } else {
                imagesGridView.setVisibility(View.VISIBLE);
                imagesGridView.setChildrenViewClickable(false);
                imagesGridView.setImagesData(images);
            }

            return viewHolder.getConvertView();
        }

    }

}
