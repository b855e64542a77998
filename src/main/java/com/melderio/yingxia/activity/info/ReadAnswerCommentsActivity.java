/*
 * Shows the comments on one answer, lets the user post a comment or a reply, and lets them delete
 * their own comments or copy and report others' comments. Text can include emoticons picked from a
 * paged grid panel. onCreate builds the views, the emoticon pages and the list adapter, then
 * requests the first page of 20 comments. Further pages are requested by the paging list view
 * through loadMoreListener, which passes the id of the last loaded comment as a cursor. The
 * comments list, the reply target in replyToId and the current emoticon page in emotionPage are
 * shared between the listeners, the network callbacks and the adapter.
 */
package com.melderio.yingxia.activity.info;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.AnswerComment;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.AnimFactory;
import com.melderio.yingxia.util.ClipboardUtil;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.EmotionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.util.ThreadUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.ViewUtils;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.EmotionPageAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReadAnswerCommentsActivity extends MyBaseActivity implements View.OnClickListener,
        NetworkLoadingLayout.OnRetryClickListener {
    public static final String ANSWER_ID_EXTRA = "answer_id";

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    private ImageView backImageView;
    private PagingListView commentListView;
    private TextView emptyPromptView;
    private EditText inputEditText;
    private TextView sendTextView;
    private ImageView emotionImageView;
    private View emotionPanel;
    private ViewPager emotionViewPager;
    private NetworkLoadingLayout loadingLayout;

    private InputMethodManager inputMethodManager;
    private WindowManager.LayoutParams windowParams;

    /**
     * Current user's id as read from AuthStorage. It is sent with every request and compared
     * against each comment's uid to decide whether a comment is the user's own.
     */
    private String userId;
    private long answerId;

    private CommentListAdapter commentAdapter;
    private boolean emotionPanelShown = false;
    private int emotionPage = 0;
    /**
     * Id of the comment being replied to, or -1 for a plain comment. publishComment adds
     * "reply_to" only when this is not -1.
     */
    private long replyToId = -1;

    /**
     * Backing list handed to CommentListAdapter. The load-more listener reads its last element as
     * the paging cursor, and refreshEmptyState reads its size.
     */
    private ArrayList<AnswerComment> comments = new ArrayList<AnswerComment>();

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int index) {
            // Remembers the visible emoticon page so that EmotionItemClickListener can turn a cell
            // position into a global emoticon index.
            emotionPage = index;
        }

        @Override
        public void onPageScrolled(int index, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    private PagingListView.Pagingable loadMoreListener = new PagingListView.Pagingable() {

        @Override
        public void onLoadMoreItems() {
            // With nothing loaded there is no cursor to page from, so loading is ended at once
            // with hasMore false.
            if (comments.size() > 0) {
                // Cursor paging: the oldest shown comment's id becomes before_id. For example, if
                // the last of 20 loaded comments has id 512, the next request asks for comments
                // before 512.
                long lastId = comments.get(comments.size() - 1).getId();
                loadMoreComments(lastId);
            } else {
                commentListView.onFinishLoading(false, null);
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A touch on the list leaves reply mode: it closes the keyboard and the emoticon panel
            // and restores the default hint. A touch on the input box swaps the emoticon panel for
            // the keyboard.
            switch (v.getId()) {
                case R.id.info_read_answercomment_view_comment_listview:
                    inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
                    hideEmotionPanel();
                    inputEditText.setHint("我也来切磋一下");
                    replyToId = -1;
                    break;
                case R.id.content_layout_chat_input_edittext:
                    hideEmotionPanel();
                    inputMethodManager.showSoftInput(inputEditText, 0);
                    break;
                default:
                    break;
            }
            // Returning false lets the list still scroll and the edit text still take focus and
            // place its cursor.
            return false;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final AnswerComment item = (AnswerComment) parent.getAdapter().getItem(position);
            // Tapping your own comment opens the copy/delete menu. Tapping someone else's comment
            // starts a reply: the input is cleared, the hint names the author (ellipsized to 10),
            // and the comment id is kept for publishComment.
            if (item.getUid() == Long.valueOf(userId)) {
                showCommentMenu(item, position);
            } else {
                inputEditText.setText("");
                inputEditText.setHint("回复:" + StringUtils.ellipsize(item.getUser().getName(), 10));
                replyToId = item.getId();
                KeyboardUtil.showKeyboard(inputEditText);
            }
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final AnswerComment item = (AnswerComment) parent.getAdapter().getItem(position);
            // A long press opens the copy/report menu only for other users' comments. Returning
            // true consumes the press even for the user's own comments, so a tap is not also
            // delivered.
            if (item.getUid() != Long.valueOf(userId)) {
                showCommentMenu(item, position);
            }
            return true;
        }
    };

    private TextWatcher inputWatcher = new SimpleTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The send button is enabled only when the text has a non-whitespace character. Input
            // of "   " keeps it disabled, though the untrimmed text is what gets sent.
            boolean enabled = inputEditText.getText().toString().trim().length() > 0;
            sendTextView.setEnabled(enabled);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_read_answercomment_view);

        // Order matters: initViews must run first, because initEmotionPanel uses emotionViewPager
        // and initData uses commentListView, and all three must finish before loadComments.
        initViews();
        initEmotionPanel();
        initData();

        loadingLayout.showLoading();
        loadComments();
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.info_read_answercomment_view_back_imageview);
        backImageView.setOnClickListener(this);

        commentListView = (PagingListView) findViewById(R.id.info_read_answercomment_view_comment_listview);
        commentListView.setOnTouchListener(touchListener);

        emptyPromptView = (TextView) findViewById(R.id.info_read_answercomment_view_empty_prompt_textview);
        emptyPromptView.setVisibility(View.GONE);

        inputEditText = (EditText) findViewById(R.id.content_layout_chat_input_edittext);
        inputEditText.setHint("我也来切磋一下");
        inputEditText.addTextChangedListener(inputWatcher);
        inputEditText.setOnTouchListener(touchListener);
        // Starts the input unfocused, with the send button disabled, until the user types.
        inputEditText.clearFocus();

        sendTextView = (TextView) findViewById(R.id.content_layout_chat_input_send_textview);
        sendTextView.setText(getString(R.string.send));
        sendTextView.setOnClickListener(this);
        sendTextView.setEnabled(false);

        emotionImageView = (ImageView) findViewById(R.id.content_layout_chat_input_emotion_imageview);
        emotionImageView.setOnClickListener(this);

        emotionPanel = findViewById(R.id.info_read_answercomment_view_emotion_panel);
        emotionViewPager = (ViewPager) emotionPanel.findViewById(R.id.content_layout_emotion_panel_viewpager);

        loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
        loadingLayout.setOnRetryClickListner(this);
    }

    private void initEmotionPanel() {
        // "input_method" is the same value as Context.INPUT_METHOD_SERVICE.
        inputMethodManager = (InputMethodManager) getSystemService("input_method");
        // Keeps a reference to the window's attributes so that dispatchKeyEvent can read
        // softInputMode later.
        windowParams = getWindow().getAttributes();

        List<View> gridViews = new ArrayList<View>();
        // Builds five emoticon pages, indexed 0 to 4. All of them share the same kind of click
        // handler, which relies on emotionPage to know which page was tapped.
        for (int i = 0; i < 5; i++) {
            GridView gridView = EmotionUtils.createEmotionGrid(this, i);
            gridView.setOnItemClickListener(new EmotionItemClickListener());
            gridViews.add(gridView);
        }

        final EmotionPageAdapter adapter = new EmotionPageAdapter(gridViews);
        emotionViewPager.setAdapter(adapter);
        emotionViewPager.setCurrentItem(emotionPage);

        CirclePageIndicator indicator = (CirclePageIndicator) this.findViewById(R.id.content_layout_emotion_panel_pageindicator);
        indicator.setViewPager(emotionViewPager);
        adapter.notifyDataSetChanged();

        // The panel starts hidden. The page listener goes on the indicator, which is bound to the
        // pager, so that emotionPage follows swipes.
        emotionPanel.setVisibility(View.GONE);
        indicator.setOnPageChangeListener(pageChangeListener);
    }

    private void initData() {
        this.userId = AuthStorage.getUid(this);
        // answerId falls back to 0 when the launching intent has no "answer_id" extra.
        this.answerId = this.getIntent().getLongExtra(ANSWER_ID_EXTRA, 0);

        commentAdapter = new CommentListAdapter(this, comments);

        commentListView.setAdapter(commentAdapter);
        // Paging stays off until the first page reports has_more, so the load-more listener does
        // not fire before the initial request returns.
        commentListView.setHasMoreItems(false);
        commentListView.setPagingableListener(loadMoreListener);

        commentListView.setOnItemClickListener(itemClickListener);
        commentListView.setOnItemLongClickListener(itemLongClickListener);
    }

    private void refreshEmptyState() {
        // Shows either the list or the empty prompt, never both, based on the current size of the
        // comments list.
        commentListView.setVisibility(comments.size() > 0 ? View.VISIBLE : View.GONE);
        emptyPromptView.setVisibility(comments.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void hideEmotionPanel() {
        // The flag guards against running the hide animation on a panel that is already gone. It
        // is also cleared here, so the back-key handling and the emoticon button stay in step.
        if (emotionPanelShown) {
            Animation anim = AnimFactory.panelHideAnimation(180);
            ViewUtils.hideGoneWithAnimation(emotionPanel, anim);
            emotionImageView.setSelected(false);
            emotionPanelShown = false;
        }
    }

    /**
     * Used after a successful publish only. It does not touch replyToId, which the caller resets
     * separately. If publishing fails, the input is kept.
     */
    private void resetInput() {
        inputEditText.setText("");
        inputEditText.setHint("我也来切磋一下");
        inputEditText.clearFocus();
        KeyboardUtil.hideKeyboard(this);
        hideEmotionPanel();
    }

    private void loadComments() {
        ContentValues params = new ContentValues();
        params.put("uid", userId);
        params.put("id", answerId);
        params.put("count", 20);
        QuestionService.getAnswerComments(this, params, new ApiCallback() {

            @Override
            public void onSuccess(Object resp) {
                // The first page takes the loading layout from its spinner to the content.
                // Failures switch it to the error state, whose retry button calls loadComments
                // again through onRetryClick.
                loadingLayout.showContent();

                HashMap<String, Object> rs = (HashMap<String, Object>) resp;
                // This local comments shadows the field. The page and the has_more flag are handed
                // to the list view's onFinishLoading, and the empty state is then refreshed from
                // the field.
                ArrayList<AnswerComment> comments = (ArrayList<AnswerComment>) rs.get("comments");
                boolean hasMore = (Boolean) rs.get("has_more");
                commentListView.onFinishLoading(hasMore, comments);
                refreshEmptyState();
            }

            @Override
            public void onFailure(String msg) {
                loadingLayout.showError();
            }

            @Override
            public void onError(int code, String msg) {
                loadingLayout.showError();
                ToastUtils.show2(getSelf(), msg);
            }
        });
    }

    private void loadMoreComments(long beforeId) {
        ContentValues params = new ContentValues();
        params.put("uid", userId);
        params.put("id", answerId);
        // Unlike loadComments, this request carries before_id, so the server returns older
        // comments than the last one shown.
        params.put("before_id", beforeId);
        params.put("count", 20);
        QuestionService.getAnswerComments(this, params, new ApiCallback() {

            @Override
            public void onSuccess(Object resp) {
                HashMap<String, Object> rs = (HashMap<String, Object>) resp;
                ArrayList<AnswerComment> comments = (ArrayList<AnswerComment>) rs.get("comments");
                boolean hasMore = (Boolean) rs.get("has_more");
                commentListView.onFinishLoading(hasMore, comments);
            }

            @Override
            public void onFailure(String msg) {
                // On failure, hasMore is reported as true with no items, so paging stays enabled
                // and scrolling to the bottom again retries the same cursor.
                commentListView.onFinishLoading(true, null);
            }

            @Override
            public void onError(int code, String msg) {
                commentListView.onFinishLoading(true, null);
            }
        });
    }

    private void publishComment(String content) {
        LoadingDialog.show(ReadAnswerCommentsActivity.this, R.string.in_publishing);

        ContentValues params = new ContentValues();
        params.put("uid", userId);
        params.put("id", answerId);
        params.put("content", content);
        // -1 is the sentinel for a top-level comment. Any other value turns this post into a reply
        // to that comment.
        if (replyToId != -1) {
            params.put("reply_to", replyToId);
        }
        QuestionService.addAnswerComment(this, params, new ApiCallback() {

            @Override
            public void onSuccess(Object resp) {
                LoadingDialog.dismiss();
                resetInput();
                // Leaves reply mode, so the next post is a plain comment unless the user picks a
                // target again.
                replyToId = -1;

                HashMap<String, Object> rs = (HashMap<String, Object>) resp;
                final AnswerComment comment = (AnswerComment) rs.get("comment");
                // The new comment is inserted at index 0, matching the newest-first order that the
                // before_id paging implies. The list then scrolls to the top after a 100 ms delay,
                // over 180 ms.
                commentAdapter.insertItem(0, comment);
                refreshEmptyState();
                commentListView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        commentListView.smoothScrollToPositionFromTop(0, 0, 180);
                    }
                }, 100);
            }

            @Override
            public void onFailure(String msg) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), msg);
            }

            @Override
            public void onError(int code, String msg) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), msg);
            }
        });
    }

    /**
     * The position is captured when the menu is built and used to remove the row once the server
     * confirms. Rows inserted or removed in between would shift it.
     */
    private void deleteComment(long commentId, final int position) {
        LoadingDialog.show(this, R.string.in_processing);

        ContentValues params = new ContentValues();
        params.put("uid", userId);
        params.put("id", commentId);
        QuestionService.deleteAnswerComment(this, params, new ApiCallback() {

            @Override
            public void onSuccess(Object resp) {
                LoadingDialog.dismiss();
                commentAdapter.removeItem(position);
                refreshEmptyState();
            }

            @Override
            public void onFailure(String msg) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), msg);
            }

            @Override
            public void onError(int code, String msg) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), msg);
            }
        });
    }

    private void showCommentMenu(final AnswerComment item, final int position) {
        // The second menu entry depends on ownership: Delete for the user's own comment, Report
        // for anyone else's. The same flag chooses the action in the click handler below.
        final boolean isOwnCopy = item.getUid() == Long.valueOf(userId);
        String[] items = new String[] {
                getString(R.string.copy),
                getString(isOwnCopy ? R.string.delete : R.string.report)
        };
        ListDialog.show(this, R.string.choose_operation, items, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                switch (which) {
                    case 0:
                        ClipboardUtil.copyText(getSelf(), item.getContent());
                        ToastUtils.show2(getSelf(), getString(R.string.have_been_copy_to_clipboard));
                        break;
                    case 1:
                        if (isOwnCopy) {
                            deleteComment(item.getId(), position);
                        } else {
                            // The report screen gets the fixed code 7 and the comment id.
                            ActivityNavigator.openReport(getSelf(), 7, item.getId());
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info_read_answercomment_view_back_imageview:
                KeyboardUtil.hideKeyboard(this.getSelf());
                finish();
                break;
            case R.id.content_layout_chat_input_send_textview: {
                // Sends the raw text, including any leading or trailing spaces. The send button is
                // disabled only when the trimmed text is empty.
                publishComment(inputEditText.getText().toString());
                break;
            }
            case R.id.content_layout_chat_input_emotion_imageview: {
                // The emoticon button toggles between keyboard and panel. Closing the panel brings
                // the keyboard back. Opening it first focuses the input, so emoticons land at the
                // cursor, hides the keyboard, then animates the panel in over 180 ms.
                if (this.emotionPanelShown) {
                    hideEmotionPanel();
                    inputMethodManager.showSoftInput(inputEditText, 0);
                } else {
                    inputEditText.requestFocus();
                    inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
                    ThreadUtils.sleep(80);
                    Animation anim = AnimFactory.panelShowAnimation(180);
                    ViewUtils.showWithAnimation(emotionPanel, anim);
                    emotionImageView.setSelected(true);
                    this.emotionPanelShown = true;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on ACTION_DOWN only. When the panel is shown, or the window's
        // softInputMode equals SOFT_INPUT_STATE_VISIBLE, the press just hides the panel and is
        // consumed. Otherwise default handling proceeds, which closes the screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (windowParams.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE || emotionPanelShown) {
                hideEmotionPanel();
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onRetryClick(View v) {
        loadComments();
    }

    private class EmotionItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Converts a cell on the current page into a global emoticon index. With a page size
            // of 20, position 3 on page 2 gives 43.
            int emoId = emotionPage * EmotionUtils.PAGE_SIZE + position;
            // The last cell of a page (or emotion index 91) acts as the delete key
            if (position == EmotionUtils.PAGE_SIZE || emoId == 91) {
                int selectionStart = inputEditText.getSelectionStart();
                String oriText = inputEditText.getText().toString();
                if (selectionStart > 0) {
                    String imageName = oriText.substring(selectionStart - 1, selectionStart);
                    // When the character before the cursor is "]", the whole bracketed token back
                    // to the nearest "[" is removed. For "hi[x]" with the cursor at 5, lastIndexOf
                    // finds "[" at 2 and deletes 2 to 5, leaving "hi". With no "[", only the "]"
                    // is removed. At cursor 0 nothing happens.
                    if ("]".equals(imageName)) {
                        int startIndex = oriText.lastIndexOf("[", selectionStart - 1);
                        inputEditText.getText().delete(startIndex >= 0 ? startIndex : selectionStart - 1, selectionStart);
                    } else {
                        inputEditText.getText().delete(selectionStart - 1, selectionStart);
                    }
                }
            } else {
                int selectionStart = inputEditText.getSelectionStart();
                // Inserts the emoticon's name at the cursor and caps the text at 300 characters.
                // It then rebuilds the whole text through toEmotionText, so every token is shown
                // as an image again.
                StringBuilder builder = new StringBuilder(inputEditText.getText().toString());
                builder.insert(selectionStart, EmotionUtils.getEmotionName(emoId));
                String newText = builder.toString();
                newText = newText.substring(0, Math.min(newText.length(), 300));
                CharSequence emojiStr = EmotionUtils.toEmotionText(getSelf(), newText);
                inputEditText.setText(emojiStr);
                int selectionPos = selectionStart + EmotionUtils.getEmotionName(emoId).length();
                // The cursor moves past the inserted name but is clamped to the cap. For example,
                // inserting a 4-character name at 298 gives 302, which is clamped to 300, matching
                // the truncated length.
                inputEditText.setSelection(Math.min(selectionPos, 300));
            }
        }
    }

    /**
     * Renders each comment row with the commenter's avatar and name, an optional "reply to" user,
     * a relative time and emoticon-rendered content.
     */
    private class CommentListAdapter extends com.paging.listview.PagingBaseAdapter<AnswerComment> {

        private Context context;

        public CommentListAdapter(Context context, ArrayList<AnswerComment> items) {
            super(items);
            this.context = context;
        }

        @Override
        public int getCount() {
            return CollectionUtils.size(items);
        }

        @Override
        public Object getItem(int arg0) {
            return items.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The row position doubles as the item id. The click listeners above fetch the comment
            // through getItem(position) and do not use this id.
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = ViewHolder.get(context, convertView, null, R.layout.listview_item_answercomment, position);
            final ImageView logoImageView = (ImageView) holder.getView(R.id.listview_item_logo_imageview);
            final TextView userNameView = (TextView) holder.getView(R.id.listview_item_user_name_textview);
            final TextView replyPromptView = (TextView) holder.getView(R.id.listview_item_reply_prompt_textview);
            final TextView replyUserNameView = (TextView) holder.getView(R.id.listview_item_replyuser_name_textview);
            final TextView createTimeView = (TextView) holder.getView(R.id.listview_item_create_time_textview);
            final TextView contentView = (TextView) holder.getView(R.id.listview_item_text_textview);

            final AnswerComment comment = (AnswerComment) getItem(position);

            // Tapping the avatar or the name opens the commenter's profile, using
            // comment.getUid().
            ImageLoaderUtils.displayAvatar(logoImageView, comment.getUser().getHead_img());

            logoImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityNavigator.openUserInfo(context, comment.getUid());
                }
            });

            final UserInfoSimple user = comment.getUser();
            final UserInfoSimple replyUser = comment.getReply_to_user();

            // Rows are recycled through ViewHolder, so the reply views are hidden first. Otherwise
            // a row reused from a reply would keep showing the old reply target.
            replyPromptView.setVisibility(View.GONE);
            replyUserNameView.setVisibility(View.GONE);
            userNameView.setText(user.getName());
            userNameView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityNavigator.openUserInfo(context, comment.getUid());
                }
            });

            // Only replies carry a reply_to_user. Its name opens that user's profile, not the
            // commenter's.
            if (replyUser != null) {
                replyPromptView.setVisibility(View.VISIBLE);
                replyUserNameView.setVisibility(View.VISIBLE);
                replyUserNameView.setText(replyUser.getName());
                replyUserNameView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openUserInfo(context, replyUser.getUid());
                    }
                });
            }

            // t_create is passed to formatRelativeSeconds. The content goes through the same
            // toEmotionText conversion used for the input box, so emoticon tokens show as images.
            createTimeView.setText(DateUtils2.formatRelativeSeconds(comment.getT_create()));
            contentView.setText(EmotionUtils.toEmotionText(context, comment.getContent()));

            return holder.getConvertView();
        }
    }
}
