/*
 * Hosts the message screen: a ViewPager with two child fragments, about-me and private messages,
 * under a tab strip that can show a notice on each tab. setupTabs builds the pager adapter from
 * the fragment list, the title array and the starting notice values, then binds the strip to the
 * pager. The public methods let the host switch tabs, change a tab's notice or ask either child to
 * reload. They work only after onCreateView has set the views, and the refresh calls do nothing
 * while the child fragment is not found.
 */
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
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.util.MessageState;
import com.melderio.yingxia.util.ViewUtils;
import com.melderio.yingxia.view.PagerSlidingTabStrip;
import com.melderio.yingxia.viewadapter.TabStripWithNoticeFragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 消息
 *
 */
public class MessageFragment extends MyBaseFragment {

    // 0. 与我相关
    public static final int TAB_ABOUT_ME = 0;
    // 1. 私信
    public static final int TAB_PRIVATE = 1;

    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_message_view, container, false);
        initViews(contentView);
        setupTabs();
        return contentView;
    }

    private void initViews(View contentView) {
        tabStrip = (PagerSlidingTabStrip) contentView.findViewById(R.id.fragment_message_view_pagerslidingtabstrip);
        viewPager = (ViewPager) contentView.findViewById(R.id.fragment_message_view_viewpager);
    }

    private void setupTabs() {
        ArrayList<Fragment> tabs = createTabFragments();

        String[] titles = getResources().getStringArray(R.array.message_tabstrip_array);
        // Notice values follow tab order: about-me gets 1 or 0 from its new-message flag, and
        // private gets the stored chat friend time.
        long[] notices = new long[] {
                MessageState.hasNewAboutMeMessage(getActivity())?1:0,
                MessageState.getChatFriendTime(getActivity())
        };
        // The about-me notice is built but kept hidden; only the private tab shows its notice.
        boolean[] noticeVisible = new boolean[] {
                false,
                true
        };

        com.melderio.yingxia.viewadapter.TabStripWithNoticeFragmentPagerAdapter adapter = new com.melderio.yingxia.viewadapter.TabStripWithNoticeFragmentPagerAdapter(getChildFragmentManager(),
                tabs, titles, notices, noticeVisible);
        viewPager.setAdapter(adapter);
        tabStrip.setViewPager(viewPager);

        tabStrip.setOnTabViewClickListener(tabClickListener);
    }

    PagerSlidingTabStrip.TabClickListener tabClickListener = new PagerSlidingTabStrip.TabClickListener() {
        @Override
        public void onTabClick(int position) {
            // Tapping the about-me tab clears the stored new-message flag and broadcasts the
            // clear, the same steps a successful delete in that tab takes.
            if (position == TAB_ABOUT_ME) {
                // 清空与我相关的小红点
                MessageState.clearNewAboutMeMessage(getActivity());
                AppBroadcasts.sendClearAboutMeMessage(getActivity());
            }
        }
    };

    private ArrayList<Fragment> createTabFragments() {
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        Fragment fragment;

        // Fragments are added in the order of TAB_ABOUT_ME and TAB_PRIVATE; selectTab,
        // setTabNotice and the refresh methods use those constants as pager indexes.
        fragment = new MessageAboutMeFragment();
        fragments.add(fragment);

        fragment = new MessagePrivateFragment();
        fragments.add(fragment);

        return fragments;
    }

    public void selectTab(int tabIndex) {
        // Out-of-range indexes are ignored: with two tabs, -1 and 2 both leave the current page
        // unchanged.
        if (viewPager != null && tabIndex >= 0) {
            int count = viewPager.getAdapter().getCount();
            if (tabIndex < count) {
                viewPager.setCurrentItem(tabIndex);
            }
        }
    }

    public void setTabNotice(int tabIndex, long notice) {
        if (viewPager != null && tabStrip != null) {
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter != null) {
                if (adapter instanceof TabStripWithNoticeFragmentPagerAdapter) {
                    TabStripWithNoticeFragmentPagerAdapter noticeAdapter = (TabStripWithNoticeFragmentPagerAdapter)adapter;
                    // The notice is set on the adapter first, and then the strip is told to redraw
                    // its tabs so the new value appears.
                    noticeAdapter.setNotice(tabIndex, notice);

                    tabStrip.notifyDataSetChanged();
                }
            }
        }
    }

    public void refreshAboutMe() {
        // The cast depends on the pager holding MessageAboutMeFragment at index 0.
        MessageAboutMeFragment aboutMeFragment = (MessageAboutMeFragment) ViewUtils.getPagerFragment(viewPager, TAB_ABOUT_ME);
        if (aboutMeFragment != null) {
            aboutMeFragment.refresh();
        }
    }

    public void refreshPrivate() {
        MessagePrivateFragment privateFragment = (MessagePrivateFragment) ViewUtils.getPagerFragment(viewPager, TAB_PRIVATE);
        if (privateFragment != null) {
            privateFragment.refreshList();
        }
    }
}
