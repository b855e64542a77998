package com.melderio.yingxia.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseFragment;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.bean.TopicInfo;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.util.ViewUtils;
import com.melderio.yingxia.view.PagerSlidingTabStrip;
import com.melderio.yingxia.viewadapter.TabStripWithNoticeFragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 关注信息界面。
 */
public class FollowFragment extends MyBaseFragment {
    public static final int TAB_COMMUNITY = 0;
    public static final int TAB_QUESTION = 1;
    public static final int TAB_TOPIC = 2;

    private static final int TAB_COUNT = 3;

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_follow_view, container, false);

        initViews(rootView);
        initPages();

        return rootView;
    }

    private void initViews(View rootView) {
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.fragment_follow_view_pagerslidingtabstrip);

        viewPager = (ViewPager) rootView.findViewById(R.id.fragment_follow_view_viewpager);
    }


    private void initPages() {
        ArrayList<Fragment> fragments = createFragments();
        String[] titles = getResources().getStringArray(R.array.follow_tabstrip_array);
        long[] tabNotices = new long[TAB_COUNT];
        boolean[] tabDisplayNotices = new boolean[TAB_COUNT];
        tabDisplayNotices[0] = true;
        tabDisplayNotices[1] = true;
        TabStripWithNoticeFragmentPagerAdapter pagerAdapter = new TabStripWithNoticeFragmentPagerAdapter(getChildFragmentManager(), fragments, titles, tabNotices, tabDisplayNotices);
        viewPager.setAdapter(pagerAdapter);

        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        AnalyticsEvents.onEvent(getActivity(), "follow_communitypager_cli");
                        break;
                    case 1:
                        AnalyticsEvents.onEvent(getActivity(), "follow_questionpager_cli");
                        break;
                    case 2:
                        AnalyticsEvents.onEvent(getActivity(), "follow_topicpager_cli");
                        break;
                }
            }

        });
    }

    private ArrayList<Fragment> createFragments() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(new FollowCommunityFragment());
        fragments.add(new FollowQuestionFragment());
        fragments.add(new FollowTopicFragment());
        return fragments;
    }

    public void onCommunityChanged(CommunityInfo community) {
        FollowCommunityFragment fragment = (FollowCommunityFragment) ViewUtils.getPagerFragment(viewPager, TAB_COMMUNITY);
        if (fragment != null) {
            fragment.addCommunity(community);
        }
    }

    public void onCommunityRemoved(long communityId) {
        FollowCommunityFragment fragment = (FollowCommunityFragment) ViewUtils.getPagerFragment(viewPager, TAB_COMMUNITY);
        if (fragment != null) {
            fragment.removeCommunity(communityId);
        }
    }

    public void onQuestionChanged(QuestionInfo question) {
        FollowQuestionFragment fragment = (FollowQuestionFragment) ViewUtils.getPagerFragment(viewPager, TAB_QUESTION);
        if (fragment != null) {
            fragment.addQuestion(question);
        }
    }

    public void onQuestionRemoved(long questionId) {
        FollowQuestionFragment fragment = (FollowQuestionFragment) ViewUtils.getPagerFragment(viewPager, TAB_QUESTION);
        if (fragment != null) {
            fragment.removeQuestion(questionId);
        }
    }

    public void onTopicChanged(TopicInfo topic) {
        FollowTopicFragment fragment = (FollowTopicFragment) ViewUtils.getPagerFragment(viewPager, TAB_TOPIC);
        if (fragment != null) {
            fragment.addTopic(topic);
        }
    }

    public void onTopicRemoved(long topicId) {
        FollowTopicFragment fragment = (FollowTopicFragment) ViewUtils.getPagerFragment(viewPager, TAB_TOPIC);
        if (fragment != null) {
            fragment.removeTopic(topicId);
        }
    }

    public void refreshTab(int index) {
        BaseFollowFragment fragment = (BaseFollowFragment) ViewUtils.getPagerFragment(viewPager, index);
        if (fragment != null) {
            fragment.refresh();
        }
    }

    /**
     * 获取指定的tab的未读消息量.
     *
     * @param index from 0 to TAB_COUNT - 1.
     */
    public long getTabUnread(int index) {
        BaseFollowFragment fragment = (BaseFollowFragment) ViewUtils.getPagerFragment(viewPager, index);
        return fragment != null ? fragment.getUnreadCount() : 0;

    }

    public long getTotalUnread() {
        long unread = 0;
        for (int i = 0; i < TAB_COUNT; i++) {
            long count = getTabUnread(i);
            unread += count;
        }
        return unread;
    }

    /**
     * 设置Tab的提示内容.
     *
     * @param tabIndex 从0开始
     */
    public void setTabNotice(int tabIndex, long count) {
        if (viewPager != null && tabStrip != null) {
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter != null) {
                if (adapter instanceof TabStripWithNoticeFragmentPagerAdapter) {
                    ((TabStripWithNoticeFragmentPagerAdapter) adapter).setNotice(tabIndex, count);
                    tabStrip.notifyDataSetChanged();
                }
            }

        }
    }

}
