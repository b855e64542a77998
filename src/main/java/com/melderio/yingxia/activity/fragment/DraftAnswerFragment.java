/*
 * Lists the locally stored answer drafts, opening the draft's question on tap and offering
 * deletion on long press. The root view is inflated once and reused when the fragment's view is
 * recreated. Drafts are read from the draft database on the first onCreateView and whenever
 * loadDrafts is called. Deletion removes the database row by question id and the adapter row by
 * position, then shows the empty prompt once no rows remain.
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
import com.melderio.yingxia.bean.AnswerDraft;
import com.melderio.yingxia.bean.FileInfo;
import com.melderio.yingxia.service.database.AnswerDraftDao;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.viewadapter.BaseListAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.util.ArrayList;

public class DraftAnswerFragment extends MyBaseFragment {

    /**
     * 回答草稿列表
     */
    private ListView listView;

    /**
     * 回答草稿列表Adapter
     */
    private DraftAnswerAdapter adapter;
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
        listView = (ListView) rootView.findViewById(R.id.fragment_draft_answer_view_listview);
        // Starts with no data; loadDrafts fills it through replaceAll.
        adapter = new DraftAnswerAdapter(getActivity(), null);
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
            rootView = inflater.inflate(R.layout.fragment_draft_answer_view, container, false);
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
     * Reads the drafts from findAll2, replaces the adapter's rows and shows either the list or the
     * empty prompt. It is public, so it can be called again after drafts change.
     */
    public void loadDrafts() {
        ArrayList<AnswerDraft> list = AnswerDraftDao.getInstance(getActivity()).findAll2();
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
     * The database row is deleted by question id, but the adapter row is removed by the
     * long-pressed position, so both must refer to the same draft.
     */
    private void deleteDraft(long questionId, int position) {
        AnswerDraftDao.getInstance(getActivity()).delete2(questionId);

        adapter.removeAt(position);
        if (adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    private void showDeleteDialog(final long questionId, final int position) {
        String[] choices = { "删除" };
        ListDialog.show(getActivity(), R.string.choose_operation, choices, new AdapterView.OnItemClickListener() {
            // The dialog offers a single choice, so any selection deletes and which is ignored.
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                deleteDraft(questionId, position);
            }
        });
    }

    /**
     * 列表事件监听
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AnswerDraft answerDraft = (AnswerDraft) ((Adapter) parent.getAdapter()).getItem(position);
            // Opens the detail of the question the draft answers, keyed by its question id.
            ActivityNavigator.openQuestionDetail(getActivity(), answerDraft.getQuestion_id());
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            AnswerDraft answerDraft = (AnswerDraft) ((Adapter) parent.getAdapter()).getItem(position);

            // 显示对话框
            showDeleteDialog(answerDraft.getQuestion_id(), position);
            // Returning true consumes the long press so the item click does not also open the
            // question.
            return true;
        }
    };

    /**
     * 回答草稿列表Adapter
     */
    private class DraftAnswerAdapter extends BaseListAdapter<AnswerDraft> {
        public DraftAnswerAdapter(Context context, ArrayList<AnswerDraft> data) {
            super(context, R.layout.listview_item_draft_answer, data);
        }

        @Override
        public void bindView(ViewHolder holder, AnswerDraft data, int position) {
            holder.setText(R.id.listview_item_title_textview, data.getQuestion_title());
            holder.setText(R.id.listview_item_create_time_textview, DateUtils2.formatRelativeSeconds(data.getT()));

            // The subtitle is the content with HTML stripped. When that is empty, it shows [图片] if
            // images exist, otherwise [附件] if files exist, otherwise it stays empty; for example,
            // a draft whose text strips to nothing, with no images and two files, shows [附件].
            String subTitle = StringUtils.stripHtml(data.getContent());
            ArrayList<String> imgs = data.getImgs();
            ArrayList<FileInfo> files = data.getFiles();
            if (TextUtils.isEmpty(subTitle)) {
                if (CollectionUtils.size(imgs) > 0) {
                    subTitle = "[图片]";
                } else if (CollectionUtils.size(files) > 0) {
                    subTitle = "[附件]";
                }
            }

            holder.setText(R.id.listview_item_subtitle_textview, subTitle);
        }
    }
}
