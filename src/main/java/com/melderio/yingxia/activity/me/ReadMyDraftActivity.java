/*
 * Shows the user's saved drafts in two swipeable tabs, one per draft kind, and reloads a tab when
 * a matching change broadcast arrives. onCreate builds the views, then the pager with its two
 * fragments and titles, and then registers the receiver. The receiver hands each intent to
 * WeakActivityHandler, which calls handleBroadcast only while the activity still exists.
 * handleBroadcast finds the tab's fragment by its pager index and asks it to reload its drafts.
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
import com.melderio.yingxia.activity.fragment.DraftAnswerFragment;
import com.melderio.yingxia.activity.fragment.DraftArticleFragment;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.ViewUtils;
import com.melderio.yingxia.receiver.YXBroadcastReceiver;
import com.melderio.yingxia.view.PagerSlidingTabStrip;
import com.melderio.yingxia.viewadapter.TabStripFragmentPagerAdapter;
import com.melderio.yingxia.service.AppBroadcasts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ReadMyDraftActivity extends MyBaseFragmentActivity implements View.OnClickListener {

    /**
     * Pager indices. They must match the order in which createFragments adds fragments, because
     * handleBroadcast casts the fragment at each index to a fixed type.
     */
    public static final int ANSWER_TAB = 0;
    public static final int ARTICLE_TAB = 1;

    private ImageView backImageView;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private YXBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_read_my_draft_view);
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
        backImageView = (ImageView) findViewById(R.id.me_read_my_draft_view_back_imageview);
        backImageView.setOnClickListener(this);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.me_read_my_draft_view_pagerslidingtabstrip);
        viewPager = (ViewPager) findViewById(R.id.me_read_my_draft_view_viewpager);
    }

    private void initViewPager() {
        ArrayList<Fragment> fragments = createFragments();
        String[] titles = getResources().getStringArray(R.array.draft_tabstrip_array);
        TabStripFragmentPagerAdapter pageAdapter = new TabStripFragmentPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(pageAdapter);
        tabStrip.setViewPager(viewPager);
    }

    private void initReceiver() {
        // The handler holds only a weak reference, so the registered receiver does not keep a
        // finished activity reachable.
        receiver = new YXBroadcastReceiver(new WeakActivityHandler(this));
        IntentFilter filter = new IntentFilter();
        filter.addAction(".ACTION_ANSWERDRAFT_CHANGED");
        filter.addAction(".ACTION_ARTICLEDRAFT_CHANGED");
        AppBroadcasts.registerReceiver(this, receiver, filter);
    }

    private void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        // Each action maps to one tab. Actions outside these two are ignored.
        if (action.equals(".ACTION_ANSWERDRAFT_CHANGED")) {
            // A null result means no fragment was found at that index. The change is then skipped
            // rather than queued.
            DraftAnswerFragment answerFragment = (DraftAnswerFragment) ViewUtils.getPagerFragment(viewPager, ANSWER_TAB);
            if (answerFragment != null) {
                answerFragment.loadDrafts();
            }
        } else if (action.equals(".ACTION_ARTICLEDRAFT_CHANGED")) {
            DraftArticleFragment articleFragment = (DraftArticleFragment) ViewUtils.getPagerFragment(viewPager, ARTICLE_TAB);
            if (articleFragment != null) {
                articleFragment.loadDrafts();
            }
        }
    }

    /**
     * The add order sets each tab's index: answer drafts at 0 (ANSWER_TAB) and article drafts at 1
     * (ARTICLE_TAB).
     */
    private ArrayList<Fragment> createFragments() {
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        DraftAnswerFragment fragment0 = new DraftAnswerFragment();
        DraftArticleFragment fragment1 = new DraftArticleFragment();
        fragments.add(fragment0);
        fragments.add(fragment1);
        return fragments;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.me_read_my_draft_view_back_imageview:
            finish();
            break;
        }
    }

    // Passes received broadcast intents to the activity without keeping it alive
    private static class WeakActivityHandler extends Handler {
        WeakReference<ReadMyDraftActivity> activityRef;

        WeakActivityHandler(ReadMyDraftActivity activity) {
            activityRef = new WeakReference<ReadMyDraftActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReadMyDraftActivity activity = activityRef.get();
            // Drops the message when the activity has been collected or the payload is not an
            // Intent.
            if (activity != null && msg.obj != null && msg.obj instanceof Intent) {
                activity.handleBroadcast((Intent) msg.obj);
            }
        }
    }
}
