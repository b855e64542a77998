/*
 * Shows the user's favorited answers in a paged list, opening an answer on tap and offering to
 * cancel the favorite on long press. onCreate reads the user id, and the first onCreateView builds
 * the cached views and requests page 1 of 20. Later pages come from the load-more callback through
 * nextPage. The server is asked first when cancelling, and the row is removed only on success.
 * updateAnswer and removeAnswerById apply an outside change to the shown rows, match them by
 * answer id, and do nothing before the first load has started.
 */
package com.melderio.yingxia.activity.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseFragment;
import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.BeanHelper;
import com.melderio.yingxia.bean.QuestionInfoSimple;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingBaseAdapter;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteAnswerFragment extends MyBaseFragment implements NetworkLoadingLayout.OnRetryClickListener {

    /**
     * 收藏回答列表
     */
    private PagingListView listView;

    /**
     * 收藏回答列表Adapter
     */
    private FavoriteAnswerAdapter adapter;
    private NetworkLoadingLayout loadingLayout;
    /**
     * Kept across onCreateView calls so the inflated views, adapter and listeners survive when the
     * fragment's view is recreated.
     */
    private View rootView;

    /**
     * 收藏的回答列表数据
     */
    private ArrayList<AnswerInfo> answers = new ArrayList<AnswerInfo>();

    private String uid;
    /**
     * Cleared by the first onCreateView. While it is still true, updateAnswer and removeAnswerById
     * return at once, since no page has been requested yet.
     */
    private boolean firstLoad = true;

    /** 下一页数据 */
    private int nextPage;

    /**
     * 初始化各个视图
     * 
     * @param rootView
     */
    private void initViews(View rootView) {
        listView = (PagingListView) rootView.findViewById(R.id.fragment_favorite_answer_view_paginglistview);
        adapter = new FavoriteAnswerAdapter(getActivity(), answers);
        listView.setAdapter(adapter);
        // Load-more stays off until the first page reports whether more may follow.
        listView.setHasMoreItems(false);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setPagingableListener(pagingListener);

        loadingLayout = (NetworkLoadingLayout) rootView.findViewById(R.id.networkloadinglayout);
        loadingLayout.setOnRetryClickListner(this);
    }

    /**
     * Index -1 means the answer is not listed and nothing changes. If the answer is no longer a
     * favorite, its row is removed; otherwise its fields are synced into the listed object and
     * that row is replaced in place.
     */
    public void updateAnswer(AnswerInfo answer) {
        if (!firstLoad) {
            int index = BeanHelper.getAnswerInfoIndexById(answers, answer.getId());
            if (index != -1) {
                if (!answer.getMy_favorite()) {
                    // 如果是取消收藏，这还要移除一项
                    removeAnswer(index);

                } else {
                    AnswerInfo answerInfo = answers.get(index);
                    BeanHelper.syncAnswerInfo(answerInfo, answer);

                    // The listed object, now synced, is put back in place of the incoming one, so
                    // the list keeps its own instance.
                    adapter.replaceItem(index, answerInfo);
                }
            }
        }
    }

    public void removeAnswerById(long answerId) {
        if (!firstLoad) {
            // The index is found in the list handed to the adapter and is then used directly as
            // the adapter position.
            int index = BeanHelper.getAnswerInfoIndexById(answers, answerId);
            if (index != -1) {
                removeAnswer(index);
            }
        }
    }

    /**
     * Removing the last row switches the whole layout to the empty state.
     */
    private void removeAnswer(int index) {
        adapter.removeItem(index);
        if (adapter.getCount() == 0) {
            loadingLayout.showEmpty();
        }
    }

    /**
     * 加载某一页数据
     * 
     * @param page
     */
    private void loadPage(final int page) {
        // Requests one page of 20 favorite answers for this user; the request's favorite_type
        // selects answers.
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("favorite_type", "favorite:answer");
        cv.put("count", 20);
        cv.put("page", page);
        UserApi.getFavorites(getActivity(), cv, new ApiCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object o) {
                nextPage = page + 1;

                HashMap<String, Object> map = (HashMap<String, Object>) o;
                ArrayList<AnswerInfo> answerHolders = (ArrayList<AnswerInfo>) map.get("answers");
                int size = CollectionUtils.size(answerHolders);
                // No page total is read here, so a full page is taken to mean more may follow: 20
                // items keep load-more on and 13 turn it off. A last page of exactly 20 therefore
                // leads to one more load-more request.
                boolean hasMore = size >= 20 ? true : false;

                if (page > 1) {
                    listView.onFinishLoading(hasMore, answerHolders);

                } else {
                    // An empty first page shows the empty state and never reaches the list.
                    if (size > 0) {
                        loadingLayout.showContent();
                        listView.onFinishLoading(hasMore, answerHolders);

                    } else {
                        loadingLayout.showEmpty();
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                if (page > 1) {
                    // For a later page the footer is kept with more items still possible, so
                    // scrolling again retries the same nextPage, which only success advances.
                    listView.onFinishLoading(true, null);
                } else {
                    loadingLayout.showError();
                }
            }

            @Override
            public void onError(int error_code, String error_string) {
                // Unlike onFailure, a server error also shows its message as a toast before the
                // same page-dependent handling.
                ToastUtils.show2(getActivity(), error_string);

                if (page > 1) {
                    listView.onFinishLoading(true, null);
                } else {
                    loadingLayout.showError();
                }
            }
        });
    }

    /**
     * 分页请求数据接口
     */
    private PagingListView.Pagingable pagingListener = new PagingListView.Pagingable() {
        @Override
        public void onLoadMoreItems() {
            loadPage(nextPage);
        }
    };

    private class FavoriteAnswerAdapter extends PagingBaseAdapter<AnswerInfo> {
        private Context context;

        public FavoriteAnswerAdapter(Context context, ArrayList<AnswerInfo> data) {
            super(data);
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
            AnswerInfo answer = (AnswerInfo) getItem(position);
            ViewHolder vh = ViewHolder.get(context, convertView, null,
                    R.layout.listview_item_favorite_answer, position);
            QuestionInfoSimple question = answer.getQuestion();
            // A missing question leaves the title blank instead of failing.
            vh.setText(R.id.listview_item_text_textview, (question != null ? question.getTitle() : ""));
            vh.setText(R.id.listview_item_praise_textview, answer.getCount_praise() + "");
            vh.setText(R.id.listview_item_detail_textview, answer.getContent());

            ImageView logoIV = (ImageView) vh.getView(R.id.listview_item_logo_imageview);
            ImageLoaderUtils.displayAvatar(logoIV, answer.getUser().getHead_img());

            return vh.getConvertView();
        }
    }

    /***** life cycle method ****/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(getSelf(), "onCreate");

        // The user id is read here, before onCreateView issues the first request that sends it.
        loadUid();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Logger.debug(getSelf(), "onCreateView");
        // 防止重复渲染页面
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_favorite_answer_view, container, false);
            initViews(rootView);
        }

        // Only the first onCreateView shows the loading state and requests page 1; later view
        // recreations reuse the rows already loaded.
        if (firstLoad) {
            firstLoad = false;
            loadingLayout.showLoading();
            loadPage(1);
        }
        return rootView;
    }

    private void loadUid() {
        uid = AuthStorage.getUid(getActivity());
    }

    private void cancelFavorite(AnswerInfo answerHolder, final int position) {
        // The processing dialog stays up until one of the three callbacks dismisses it, and each
        // of them does.
        LoadingDialog.show(getActivity(), R.string.in_processing);
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("id", answerHolder.getId());
        cv.put("favorite_type", "favorite:answer");
        cv.put("favorite", 0);
        UserApi.addFavorite(getActivity(), cv, new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                LoadingDialog.dismiss();
                // The row is removed only after the server confirms, found by the answer's id.
                removeAnswerById(answerHolder.getId());
            }

            @Override
            public void onFailure(String error) {
                LoadingDialog.dismiss();
                // On failure the row stays listed and only the message is shown.
                ToastUtils.show2(getActivity(), error);
            }

            @Override
            public void onError(int error_code, String error_string) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getActivity(), error_string);
            }
        });
    }

    private void showCancelFavoriteDialog(final AnswerInfo answerHolder, final int position) {
        String[] choices = { getString(R.string.cancel_favorite) };
        ListDialog.show(getActivity(), R.string.choose_operation, choices, new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // The dialog offers a single choice, so any selection cancels the favorite and
                // which is ignored.
                cancelFavorite(answerHolder, position);
            }
        });
    }

    /**
     * 列表事件监听
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AnswerInfo answer = (AnswerInfo) ((Adapter) parent.getAdapter()).getItem(position);
            ActivityNavigator.openAnswerInfo(getActivity(), answer.getId());
        }
    };

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            AnswerInfo answer = (AnswerInfo) ((Adapter) parent.getAdapter()).getItem(position);

            // 显示对话框
            showCancelFavoriteDialog(answer, position);
            // Returning true consumes the long press so the item click does not also open the
            // answer.
            return true;
        }
    };

    @Override
    public void onRetryClick(View v) {
        // Retries from page 1, whose failure is the only one that shows the error state.
        loadPage(1);
    }
}
