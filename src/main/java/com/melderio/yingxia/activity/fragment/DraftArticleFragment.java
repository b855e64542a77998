/*
 * Lists the locally stored article drafts; tapping a draft opens the articles of its community,
 * and a long press offers deletion. The root view is inflated once and reused when the fragment's
 * view is recreated. Drafts are read from the draft database on the first onCreateView and
 * whenever loadDrafts is called. Deletion removes the database row by community id and the adapter
 * row by position, then shows the empty prompt once no rows remain.
 */
package com.melderio.yingxia.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseFragment;
import com.melderio.yingxia.bean.ArticleDraft;
import com.melderio.yingxia.service.database.ArticleDraftDao;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.viewadapter.BaseListAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.util.ArrayList;

public class DraftArticleFragment extends MyBaseFragment {

    /**
     * 文章草稿列表
     */
    private ListView listView;

    /**
     * 文章草稿列表Adapter
     */
    private DraftArticleAdapter adapter;
    /**
     * Kept across onCreateView calls so the inflated views, adapter and listeners survive when the
     * fragment's view is recreated.
     */
    private View rootView;

    private TextView emptyTextView;

    /**
     * True until the first onCreateView, which clears it and loads drafts once for this fragment
     * instance.
     */
    private boolean firstLoad = true;

    /**
     * 初始化各个视图
     * 
     * @param rootView
     */
    private void initViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.fragment_draft_article_view_listview);
        // Starts with no data; loadDrafts fills it through replaceAll.
        adapter = new DraftArticleAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        emptyTextView = (TextView) rootView.findViewById(R.id.empty_prompt_textview);
        emptyTextView.setText(R.string.empty_draft);
    }

    /***** life cycle method ****/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(getSelf(), "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Logger.debug(getSelf(), "onCreateView");
        // 防止重复渲染页面
        if (rootView != null) {
            // A view can have only one parent, so the cached root is detached from its previous
            // container before it is returned again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_draft_article_view, container, false);
            initViews(rootView);
        }

        // 如果是第一次加载数据
        if (firstLoad) {
            firstLoad = false;
            loadDrafts();
        }

        return rootView;
    }

    /**
     * Reads the drafts from findAll3, replaces the adapter's rows and shows either the list or the
     * empty prompt. It is public, so it can be called again after drafts change.
     */
    public void loadDrafts() {
        ArrayList<ArticleDraft> list = ArticleDraftDao.getInstance(getActivity()).findAll3();
        adapter.replaceAll(list);

        if (CollectionUtils.size(list) > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The database row is deleted by community id, but the adapter row is removed by the
     * long-pressed position, so both must refer to the same draft.
     */
    private void deleteDraft(long cid, int position) {
        ArticleDraftDao.getInstance(getActivity()).delete3(cid);

        adapter.removeAt(position);
        if (adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    private void showDeleteDialog(final long cid, final int position) {
        String[] choices = { "删除" };
        ListDialog.show(getActivity(), R.string.choose_operation, choices, new AdapterView.OnItemClickListener() {
            // The dialog offers a single choice, so any selection deletes and which is ignored.
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                deleteDraft(cid, position);
            }
        });
    }

    /**
     * 列表事件监听
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ArticleDraft articleDraft = (ArticleDraft) ((Adapter) parent.getAdapter()).getItem(position);
            // A draft is keyed by its community id, so tapping it opens that community's article
            // list.
            ActivityNavigator.openCommunityArticles(getActivity(), articleDraft.getCid());
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ArticleDraft articleDraft = (ArticleDraft) ((Adapter) parent.getAdapter()).getItem(position);

            // 显示对话框
            showDeleteDialog(articleDraft.getCid(), position);
            // Returning true consumes the long press so the item click does not also fire.
            return true;
        }
    };

    /**
     * 文章草稿列表Adapter
     */
    private class DraftArticleAdapter extends BaseListAdapter<ArticleDraft> {
        public DraftArticleAdapter(Context context, ArrayList<ArticleDraft> data) {
            super(context, R.layout.listview_item_draft_article, data);
        }

        @Override
        public void bindView(ViewHolder holder, ArticleDraft data, int position) {
            holder.setText(R.id.listview_item_title_textview, data.getCname());
            holder.setText(R.id.listview_item_create_time_textview, DateUtils2.formatRelativeSeconds(data.getT()));

            // Unlike answer drafts, there is no file check: whenever the stripped content is
            // empty, the row shows [图片], whether or not the draft holds images.
            String subTitle = StringUtils.stripHtml(data.getContent());
            if (TextUtils.isEmpty(subTitle)) {
                subTitle = "[图片]";
            }

            holder.setText(R.id.listview_item_subtitle_textview, subTitle);
        }
    }
}
