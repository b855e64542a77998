package com.melderio.yingxia.viewadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * 带提示的标签页：notices是每个标签的提示数，displayNotices为true的标签显示数字，否则只显示小红点
 */
public class TabStripWithNoticeFragmentPagerAdapter extends TabStripFragmentPagerAdapter {
    private long[] notices;
    private boolean[] displayNotices;

    public TabStripWithNoticeFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, String[] titles,
            long[] notices, boolean[] displayNotices) {
        super(fm, fragments, titles);
        this.notices = notices;
        this.displayNotices = displayNotices;
    }

    public void setNotice(int tabIndex, long count) {
        notices[tabIndex] = count;
    }

    public long getNotice(int tabIndex) {
        return notices[tabIndex];
    }

    public boolean isDisplayNotice(int tabIndex) {
        return displayNotices[tabIndex];
    }
}
