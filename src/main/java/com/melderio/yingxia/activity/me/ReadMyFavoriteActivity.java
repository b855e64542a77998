/*
 * Shows the user's favorite answers and articles in two tabs, keeps them in step with edits and
 * deletions broadcast elsewhere in the app, and opens a search limited to the visible tab's type.
 * onCreate sets up the views, then the pager with two fragments and string-array titles, and then
 * a receiver for four actions. Each received intent passes through WeakActivityHandler to
 * handleBroadcast, which reads the payload extra and routes it to an update or delete helper. Each
 * helper looks up the fragment by its tab index and applies the change only if that fragment is
 * found.
 */
package com.melderio.yingxia.activity.me;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseFragmentActivity;
import com.melderio.yingxia.activity.fragment.FavoriteAnswerFragment;
import com.melderio.yingxia.activity.fragment.FavoriteArticleFragment;
import com.melderio.yingxia.activity.search.SearchFavoriteByTypeActivity;
import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.ViewUtils;
import com.melderio.yingxia.receiver.YXBroadcastReceiver;
import com.melderio.yingxia.view.PagerSlidingTabStrip;
import com.melderio.yingxia.viewadapter.TabStripFragmentPagerAdapter;
import com.melderio.yingxia.service.AppBroadcasts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ReadMyFavoriteActivity extends MyBaseFragmentActivity implements View.OnClickListener {

    /**
     * Pager indices matching the order in createFragments. The helpers use them to cast fragments,
     * and onClick uses ANSWER_TAB to choose the search type.
     */
    public static final int ANSWER_TAB = 0;
    public static final int ARTICLE_TAB = 1;

    private ImageView backImageView;
    private ImageView searchImageView;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private YXBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_read_my_favorite_view);
        initViews();
        initViewPager();
        initReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImagePicker.unregisterReceiver(this, receiver);
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.me_read_my_favorite_view_back_imageview);
        backImageView.setOnClickListener(this);
        searchImageView = (ImageView) findViewById(R.id.me_read_my_favorite_view_search_imageview);
        searchImageView.setOnClickListener(this);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.me_read_my_favorite_view_pagerslidingtabstrip);
        viewPager = (ViewPager) findViewById(R.id.me_read_my_favorite_view_viewpager);
    }

    private void initViewPager() {
        ArrayList<Fragment> fragments = createFragments();
        String[] titles = getResources().getStringArray(R.array.favorite_tabstrip_array);
        TabStripFragmentPagerAdapter pageAdapter = new TabStripFragmentPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(pageAdapter);
        tabStrip.setViewPager(viewPager);
    }

    /**
     * Answers go first and articles second, so list positions match ANSWER_TAB and ARTICLE_TAB. A
     * different order would make the casts in the helpers fail.
     */
    private ArrayList<Fragment> createFragments() {
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        FavoriteAnswerFragment fragment0 = new FavoriteAnswerFragment();
        FavoriteArticleFragment fragment1 = new FavoriteArticleFragment();
        fragments.add(fragment0);
        fragments.add(fragment1);
        return fragments;
    }

    private void initReceiver() {
        // The handler keeps only a weak reference to this activity, so the receiver does not hold
        // a finished activity.
        receiver = new YXBroadcastReceiver(new WeakActivityHandler(this));
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melderio.yingxia.ACTION_UPDATE_ANSWER");
        filter.addAction("com.melderio.yingxia.ACTION_DELETE_ANSWER");
        filter.addAction("com.melderio.yingxia.ACTION_UPDATE_ARTICLE");
        filter.addAction("com.melderio.yingxia.ACTION_DELETE_ARTICLE");
        AppBroadcasts.registerReceiver(this, receiver, filter);
    }

    private void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.melderio.yingxia.ACTION_UPDATE_ANSWER")) {
            // Update actions carry the whole edited object as a Serializable extra. A missing
            // extra yields null and the update is skipped.
            AnswerInfo answer = (AnswerInfo) intent.getSerializableExtra("answer_info");
            if (answer != null) {
                updateAnswer(answer);
            }
        } else if (action.equals("com.melderio.yingxia.ACTION_DELETE_ANSWER")) {
            // Delete actions carry only an id, with -1 as the default when the extra is absent, so
            // an intent without an id does nothing. For example, answer_id 57 passes 57 to
            // removeAnswerById on the answer tab. A real id of -1 would also be ignored.
            long answerId = intent.getLongExtra("answer_id", -1);
            if (answerId != -1) {
                deleteAnswer(answerId);
            }
        } else if (action.equals("com.melderio.yingxia.ACTION_UPDATE_ARTICLE")) {
            Article article = (Article) intent.getSerializableExtra("article");
            if (article != null) {
                updateArticle(article);
            }
        } else if (action.equals("com.melderio.yingxia.ACTION_DELETE_ARTICLE")) {
            long articleId = intent.getLongExtra("article_id", -1);
            if (articleId != -1) {
                deleteArticle(articleId);
            }
        }
    }

    private void updateAnswer(AnswerInfo answer) {
        // getPagerFragment may return null when no fragment exists at that index. The update is
        // then dropped, not retried. The other three helpers follow the same rule.
        FavoriteAnswerFragment answerFragment = (FavoriteAnswerFragment) ViewUtils.getPagerFragment(viewPager, ANSWER_TAB);
        if (answerFragment != null) {
            answerFragment.updateAnswer(answer);
        }
    }

    private void deleteAnswer(long answerId) {
        FavoriteAnswerFragment answerFragment = (FavoriteAnswerFragment) ViewUtils.getPagerFragment(viewPager, ANSWER_TAB);
        if (answerFragment != null) {
            answerFragment.removeAnswerById(answerId);
        }
    }

    private void updateArticle(Article article) {
        FavoriteArticleFragment articleFragment = (FavoriteArticleFragment) ViewUtils.getPagerFragment(viewPager, ARTICLE_TAB);
        if (articleFragment != null) {
            articleFragment.updateArticle(article);
        }
    }

    private void deleteArticle(long articleId) {
        FavoriteArticleFragment articleFragment = (FavoriteArticleFragment) ViewUtils.getPagerFragment(viewPager, ARTICLE_TAB);
        if (articleFragment != null) {
            articleFragment.removeArticleById(articleId);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.me_read_my_favorite_view_back_imageview:
            finish();
            break;
        case R.id.me_read_my_favorite_view_search_imageview:
            // The search type follows the visible tab: index 0 sends favorite_answer, and any
            // other index sends favorite_article.
            int currIndex = viewPager.getCurrentItem();
            Intent intent = new Intent(getSelf(), SearchFavoriteByTypeActivity.class);
            intent.putExtra("search_type", currIndex == ANSWER_TAB ? "favorite_answer"
                    : "favorite_article");
            startActivity(intent);
            break;
        }
    }

    // Passes received broadcast intents to the activity without keeping it alive
    private static class WeakActivityHandler extends Handler {
        WeakReference<ReadMyFavoriteActivity> activityRef;

        WeakActivityHandler(ReadMyFavoriteActivity activity) {
            activityRef = new WeakReference<ReadMyFavoriteActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Checks the payload before reading the weak reference. A non-Intent payload or a
            // collected activity discards the message.
            if (msg.obj != null && msg.obj instanceof Intent) {
                ReadMyFavoriteActivity activity = activityRef.get();
                if (activity != null) {
                    activity.handleBroadcast((Intent) msg.obj);
                }
            }
        }
    }
}
