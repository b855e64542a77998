/*
 * Shows the signed-in user's followed questions as a paged list, twenty per page, with a badge per
 * row for new answers. The first page loads when the view is first created; scrolling to the end
 * asks the PagingListView for the next page through mPagingListener. mDataList is shared by the
 * adapter, the id lookups, getUnreadCount and the add and remove methods, so edits made there show
 * up in the list. mIsFirst and mHasData decide whether those outside calls edit the list in place,
 * reload page 1, or do nothing.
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
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.BadgeView;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class FollowQuestionFragment extends BaseFollowFragment implements NetworkLoadingLayout.OnRetryClickListener {
    private PagingListView mListView;
    private NetworkLoadingLayout mLoadingLayout;

    /**
     * Kept across onCreateView calls so the inflated list and its rows are built once and reused
     * when the view is recreated.
     */
    private View mContentView;

    private ArrayList<QuestionInfo> mDataList;
    private QuestionAdapter mAdapter;

    private String mUid;
    /**
     * Page to request on the next scroll load; set to page + 1 after each success, e.g. a refresh
     * of page 1 resets it to 2.
     */
    private int mNextPage;
    // true until the view has been created and the first load started
    private boolean mIsFirst;
    // true once a page has been loaded successfully
    private boolean mHasData;

    public FollowQuestionFragment() {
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

        // A View can have only one parent, so a reused view is detached from its old container
        // before it is returned again. Otherwise adding it throws IllegalStateException.
        if (mContentView != null) {
            ViewGroup parent = (ViewGroup) mContentView.getParent();
            if (parent != null) {
                parent.removeView(mContentView);
            }
        } else {
            mContentView = inflater.inflate(R.layout.fragment_follow_question_view, container, false);
            initViews(mContentView);
        }

        // Only the first view creation starts a load; later recreations show whatever is already
        // in mDataList.
        if (mIsFirst) {
            mIsFirst = false;
            mLoadingLayout.showLoading();
            loadQuestions(1, true);
        }

        return mContentView;
    }

    private void loadUserId() {
        mUid = AuthStorage.getUid(getActivity());
    }

    private void initViews(View contentView) {
        mListView = (PagingListView) contentView.findViewById(R.id.fragment_follow_question_view_listview);
        mAdapter = new QuestionAdapter(getActivity(), mDataList);
        mListView.setAdapter(mAdapter);
        // Paging stays off until a page arrives; onFinishLoading then sets it from the page size.
        mListView.setHasMoreItems(false);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setPagingableListener(mPagingListener);

        mLoadingLayout = (NetworkLoadingLayout) contentView.findViewById(R.id.networkloadinglayout);
        mLoadingLayout.setOnRetryClickListner(this);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AnalyticsEvents.onEvent(getActivity(), "followquestion_item_cli");

            // The row is read back from the adapter, not from mDataList by position.
            QuestionInfo info = (QuestionInfo) parent.getAdapter().getItem(position);
            // Clearing the new-answer count hides this row's badge and lowers getUnreadCount by
            // that amount. The broadcast then lets listeners pick up the new total.
            info.setCount_new_answer(0);
            mAdapter.replaceItem(position, info);

            // Same argument 1 as the broadcast sent after each successful load in loadQuestions.
            AppBroadcasts.sendFollowNoticeChanged(getActivity(), 1);
            ActivityNavigator.openQuestionDetail(getActivity(), info.getId());
        }
    };

    private PagingListView.Pagingable mPagingListener = new PagingListView.Pagingable() {
        @Override
        public void onLoadMoreItems() {
            loadQuestions(mNextPage, false);
        }
    };

    /**
     * Does nothing before the first onCreateView, because the views do not exist yet and the first
     * load will fetch the list anyway. If no page has loaded yet, local edits are skipped and page
     * 1 is requested instead.
     */
    public void addQuestion(QuestionInfo questionInfo) {
        if (!mIsFirst) {
            if (!mHasData) {
                mLoadingLayout.showLoading();
                loadQuestions(1, true);
            } else {
                // Skips a question whose id is already listed, so a repeated add never duplicates
                // a row. New ones go to the top.
                if (BeanHelper.getQuestionInfoIndexById(mDataList, questionInfo.getId()) == -1) {
                    // Switches away from the empty view, which may be showing if the list had been
                    // emptied.
                    mLoadingLayout.showContent();
                    mDataList.add(0, questionInfo);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void removeQuestion(long id) {
        if (!mIsFirst) {
            if (!mHasData) {
                mLoadingLayout.showLoading();
                loadQuestions(1, true);
            } else {
                long index = BeanHelper.getQuestionInfoIndexById(mDataList, id);
                if (index != -1) {
                    // The cast makes this call remove(int) by position; a long argument would box
                    // to Long and pick remove(Object), which removes nothing.
                    mDataList.remove((int) index);
                    mAdapter.notifyDataSetChanged();
                    // Removing the last row shows the empty view instead of a blank list.
                    if (mDataList.isEmpty()) {
                        mLoadingLayout.showEmpty();
                    }
                }
            }
        }
    }

    @Override
    public void refresh() {
        if (!mIsFirst) {
            if (!mHasData) {
                mLoadingLayout.showLoading();
                loadQuestions(1, true);
            } else {
                // With data already shown, the spinner and error view are used only when the list
                // is empty. A failed refresh of a non-empty list leaves the current rows on
                // screen.
                loadQuestions(1, mDataList.isEmpty());
            }
        }
    }

    @Override
    public long getUnreadCount() {
        long count = 0;

        for (QuestionInfo info : mDataList) {
            count += info.getCount_new_answer();
        }

        return count;
    }

    /**
     * Fetches one page for mUid. A page of 1 replaces the list and drives the loading layout, and
     * higher pages append through the list view. showLoading only matters on failure of page 1.
     */
    private void loadQuestions(final int page, final boolean showLoading) {
        ContentValues params = new ContentValues();
        params.put("uid", mUid);
        params.put("count", 20);
        params.put("page", page);

        QuestionService.getMyFollowQuestions(getActivity(), params, new ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                mHasData = true;
                mNextPage = page + 1;

                HashMap<String, Object> maps = (HashMap<String, Object>) obj;
                ArrayList<QuestionInfo> datas = (ArrayList<QuestionInfo>) maps.get("questions");
                int size = CollectionUtils.size(datas);
                // a full page means there may be more to load
                boolean hasNext = (size >= 20);

                if (page > 1) {
                    mListView.onFinishLoading(hasNext, datas);
                } else {
                    // Clearing first makes a page-1 result replace the old rows instead of being
                    // added after them.
                    mDataList.clear();
                    mListView.onFinishLoading(hasNext, datas);
                    if (size > 0) {
                        mLoadingLayout.showContent();
                    } else {
                        mLoadingLayout.showEmpty();
                    }
                }

                AppBroadcasts.sendFollowNoticeChanged(getActivity(), 1);
            }

            @Override
            public void onFailure(String failure) {
                if (page > 1) {
                    // Passing true with no items ends the loading footer but keeps paging on, so
                    // scrolling again retries the same mNextPage.
                    mListView.onFinishLoading(true, null);
                } else {
                    if (showLoading) {
                        mLoadingLayout.showError();
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                // Unlike onFailure, a server error also shows its message as a toast before the
                // same handling.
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
        loadQuestions(1, true);
    }

    /**
     * Adapter over the fragment's mDataList; each row shows the title, the answer count and a
     * badge for new answers.
     */
    private class QuestionAdapter extends com.paging.listview.PagingBaseAdapter<QuestionInfo> {
        private Context mContext;

        public QuestionAdapter(Context context, ArrayList<QuestionInfo> mDataList) {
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
            // The position is used as the id; clicks look up the item by position, so no stable id
            // is needed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            QuestionInfo info = (QuestionInfo) getItem(position);
            ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, R.layout.listview_item_follow_question, position);
            viewHolder.setText(R.id.listview_item_title_textview, info.getTitle());
            viewHolder.setText(R.id.listview_item_subtitle_textview, String.format("%d个方案", info.getCount_answer()));

            BadgeView badgeView = (BadgeView) viewHolder.getView(R.id.listview_item_badgeview);
            // The badge text is always set, but it is shown only for a count above zero, so a
            // cleared count hides it.
            long count = info.getCount_new_answer();
            badgeView.setText(String.valueOf(count));
            if (count > 0) {
                badgeView.show();
            } else {
                badgeView.hide();
            }

            return viewHolder.getConvertView();
        }
    }
}
