/*
 * Full-screen pager over image URIs passed in the Intent that opens at a given index and shows a
 * current/total indicator. onCreate builds the adapter and takes the starting page from the Intent
 * or, after recreation, from saved state. It then writes the first indicator text, and the page
 * listener rewrites it on each selection. onSaveInstanceState stores the page on screen so a
 * recreated activity returns to it.
 */
package com.melderio.yingxia.activity.browser;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseFragmentActivity;
import com.melderio.yingxia.view.ImageBrowserPager;
import com.melderio.yingxia.viewadapter.ImageBrowserPagerAdapter;

import java.util.ArrayList;

public class ImagePagerBrowserActivity extends MyBaseFragmentActivity {
    // 数据
    private int             currentPosition;
    // view
    private ImageBrowserPager pager;
    private TextView        indicatorView;
    // 常量
    public static final String EXTRA_URIS = "uris";
    /**
     * EXTRA_URIS carries the ArrayList of image URIs, and EXTRA_INDEX carries the zero-based page
     * to open, defaulting to 0.
     */
    public static final String EXTRA_INDEX = "index";
    private final static String KEY_STATE_POSITION = "STATE_POSITION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_image_pager_browser_view);
        // 从Intent中得到位置数据
        currentPosition = getIntent().getIntExtra(EXTRA_INDEX, 0);
        ArrayList<String> imageUris = getIntent().getStringArrayListExtra(
                EXTRA_URIS);
        // 设置PagerAdapter
        pager = (ImageBrowserPager) findViewById(R.id.pager);
        ImageBrowserPagerAdapter pagerAdapter = new ImageBrowserPagerAdapter(
                getSupportFragmentManager(), imageUris);
        pager.setAdapter(pagerAdapter);
        // 设置默认Item位置
        if (savedInstanceState != null) {
            // A saved position overrides the Intent index, so rotation keeps the page the user was
            // on.
            currentPosition = savedInstanceState.getInt(KEY_STATE_POSITION);
        }
        // 设置Indicator
        indicatorView = (TextView) findViewById(R.id.indicator_textview);
        // The indicator is one-based: index 2 of 5 images reads "3/5".
        int first = currentPosition + 1;
        indicatorView.setText(new StringBuilder(String.valueOf(first))
                .append("/").append(pager.getAdapter().getCount()).toString());
        // 设置Indicator的变换事件
        pager.setOnPageChangeListener(pageChangeListener);
        // The listener is attached before this jump, so any onPageSelected it triggers rewrites
        // the indicator for the same page.
        pager.setCurrentItem(currentPosition);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_STATE_POSITION, pager.getCurrentItem());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private ViewPager.OnPageChangeListener    pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Rebuilds the one-based label for the new page; position 0 of 4 gives "1/4".
            indicatorView.setText(new StringBuilder(
                    String.valueOf(position + 1)).append("/")
                    .append(pager.getAdapter().getCount()).toString());
        }
    };

}
