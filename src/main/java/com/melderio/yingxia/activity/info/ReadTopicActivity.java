/*
 * Shows one topic, looked up by the name in the intent, with a follow toggle and two tabs of
 * question and article fragments. loadTopic sends uid and name. Its success callback stores
 * topicInfo and the followed flag, shows the follow button, and only then builds the pager,
 * because the fragments need the topic's numeric id. toggleFollow sends a follow or undo request
 * for that id. On success it flips the flag, redraws the button and broadcasts the change.
 */
package com.melderio.yingxia.activity.info;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseFragmentActivity;
import com.melderio.yingxia.activity.fragment.TopicArticleFragment;
import com.melderio.yingxia.activity.fragment.TopicQuestionFragment;
import com.melderio.yingxia.bean.TopicInfo;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.TopicService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.view.PagerSlidingTabStrip;
import com.melderio.yingxia.viewadapter.TabStripFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadTopicActivity extends MyBaseFragmentActivity implements View.OnClickListener,
        NetworkLoadingLayout.OnRetryClickListener {

    public static final String TOPIC_NAME = "topic_name";
    /**
     * Key for the topic id in each fragment's arguments. This activity never reads it from its own
     * intent.
     */
    public static final String TOPIC_ID = "topic_id";

    private ImageView backImage;
    private TextView titleTextView;
    private TextView followTextView;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private NetworkLoadingLayout networkLayout;

    private String uid;
    private String topicName;
    private TopicInfo topicInfo;
    /**
     * True when the current user follows the topic. It comes from my_follow on load and is
     * afterwards set only by a successful toggleFollow.
     */
    private boolean followed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_read_topic_view);
        readArguments();
        initViews();
        networkLayout.showLoading();
        loadTopic();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void readArguments() {
        uid = AuthStorage.getUid(this);
        topicName = getIntent().getStringExtra(TOPIC_NAME);
    }

    private void initViews() {
        backImage = (ImageView)findViewById(R.id.info_read_topic_view_back_imageview);
        backImage.setOnClickListener(this);

        titleTextView = (TextView)findViewById(R.id.info_read_topic_view_title_textview);
        // The title wraps the name from the intent in # marks, so a topicName of "android" shows
        // as "#android#".
        titleTextView.setText(String.format("#%s#", topicName));

        followTextView = (TextView)findViewById(R.id.info_read_topic_view_follow_textview);
        followTextView.setOnClickListener(this);

        tabStrip = (PagerSlidingTabStrip)findViewById(R.id.info_read_topic_view_pagerslidingtabstrip);
        viewPager = (ViewPager)findViewById(R.id.info_read_topic_view_viewpager);

        networkLayout = ((NetworkLoadingLayout) findViewById(R.id.networkloadinglayout));
        networkLayout.setOnRetryClickListner(this);
    }

    private void refreshFollowButton() {
        // Until topicInfo has loaded, this method changes nothing. After that it makes the button
        // visible and labels it from followed.
        if (topicInfo != null) {
            followTextView.setVisibility(View.VISIBLE);
            followTextView.setText(followed ? "√已关注" : "+关注");
        }
    }

    private void setupViewPager() {
        ArrayList<Fragment> fragments = createFragments();
        // Titles pair with the fragments by index: the first tab is questions and the second is
        // articles.
        String[] titles = getResources().getStringArray(R.array.topic_tabstrip_array);
        TabStripFragmentPagerAdapter adapter = new TabStripFragmentPagerAdapter(
                getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        tabStrip.setViewPager(viewPager);
    }

    private ArrayList<Fragment> createFragments() {
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        // One Bundle instance is given to both fragments, so both receive the same topic id under
        // TOPIC_ID.
        Bundle bundle = new Bundle();
        bundle.putLong(TOPIC_ID, topicInfo.getId());

        TopicQuestionFragment topicQuestionFragment = new TopicQuestionFragment();
        topicQuestionFragment.setArguments(bundle);
        fragments.add(topicQuestionFragment);

        TopicArticleFragment topicArticleFragment = new TopicArticleFragment();
        topicArticleFragment.setArguments(bundle);
        fragments.add(topicArticleFragment);
        
        return fragments;
    }

    private void loadTopic() {

        ContentValues params = new ContentValues();
        params.put("uid", uid);
        params.put("name", topicName);

        TopicService.getTopicInfo(this, params, new ApiCallback() {
            @Override
            public void onSuccess(Object json) {
                networkLayout.showContent();
                @SuppressWarnings("unchecked")
                HashMap<String, Object> maps = (HashMap<String, Object>) json;
                topicInfo = (TopicInfo) maps.get("topic");
                followed = (Boolean) maps.get("my_follow");
                refreshFollowButton();
                // Must run after topicInfo is assigned, because createFragments reads
                // topicInfo.getId().
                setupViewPager();
            }

            @Override
            public void onFailure(String message) {
                networkLayout.showError();
            }

            @Override
            public void onError(int errorCode, String message) {
                networkLayout.showError();
                ToastUtils.show2(getSelf(), message);
            }
        });
    }

    /**
     * unfollow true sends undo=1. Example: followed is true, a tap calls toggleFollow(true) with
     * undo=1, and success sets followed to false.
     */
    private void toggleFollow(final boolean unfollow) {
        LoadingDialog.show(this, R.string.in_processing);

        ContentValues params = new ContentValues();
        params.put("uid", uid);
        params.put("topic_id", topicInfo.getId());
        params.put("undo", unfollow ? 1 : 0);

        TopicService.followTopic(this, params, new ApiCallback() {
            @Override
            public void onSuccess(Object json) {
                LoadingDialog.dismiss();
                // followed is set from the request that was sent, not from the response.
                followed = !unfollow;
                refreshFollowButton();

                // The unfollow broadcast carries only the topic id, while the follow broadcast
                // carries the whole topicInfo.
                if (unfollow) {
                    AppBroadcasts.sendUnfollowTopic(getSelf(), topicInfo.getId());
                } else {
                    AppBroadcasts.sendFollowTopic(getSelf(), topicInfo);
                }
            }

            @Override
            public void onFailure(String message) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), message);
            }

            @Override
            public void onError(int errorCode, String message) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), message);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.info_read_topic_view_back_imageview:
                this.finish();
                break;
            case R.id.info_read_topic_view_follow_textview:
                // The current state is passed through, so a tap while followed sends an unfollow
                // and a tap while not followed sends a follow.
                toggleFollow(followed);
                break;
        }
    }

    @Override
    public void onRetryClick(View v) {
        // Retry repeats the lookup by the same topicName. A later success also rebuilds the pager
        // from the fresh topicInfo.
        loadTopic();
    }
}
