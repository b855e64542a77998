package com.melderio.yingxia.viewadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melderio.yingxia.activity.browser.ImageDetailFragment;

import java.util.ArrayList;

/**
 * 图片浏览，每张图片一个ImageDetailFragment
 */
public class ImageBrowserPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> uris;

    public ImageBrowserPagerAdapter(FragmentManager fm, ArrayList<String> uris) {
        super(fm);
        this.uris = uris;
    }

    @Override
    public int getCount() {
        return uris != null ? uris.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        return ImageDetailFragment.newInstance(uris.get(position));
    }
}
