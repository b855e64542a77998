/*
 * Lets the user review chosen images one page at a time, untick any of them to drop them, and
 * choose whether to send originals, then returns the outcome to the caller. Selection lives in
 * unselectedUris. The select checkbox edits it for the current page, the done button reads it for
 * its count, and updateTotalSize reads it to sum file sizes. The page listener keeps
 * currentPosition, the title and the checkbox in step with the pager. The back arrow, the back key
 * and done all leave through finishWithResult with RESULT_OK, distinguished by the EXTRA_DONE
 * flag.
 */
package com.melderio.yingxia.activity.browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseFragmentActivity;
import com.melderio.yingxia.util.StorageUtil;
import com.melderio.yingxia.view.ImageBrowserPager;
import com.melderio.yingxia.viewadapter.ImageBrowserPagerAdapter;

import java.io.File;
import java.util.ArrayList;

public class PreviewSelectedImageActivity extends MyBaseFragmentActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    // view
    private ImageView              backImageView;
    private TextView               titleTextView;
    private TextView               doneTextView;
    private ImageBrowserPager      browserPager;
    private CheckBox               originCheckBox;
    private TextView               totalSizeTextView;
    private CheckBox               selectCheckBox;
    // data
    private ArrayList<String>      imageUris;                         // 图片uris
    private ArrayList<String>      unselectedUris;                    // 未被选中图片的uris
    /**
     * Shown only as the denominator of the done label; defaults to 3 when the Intent has none.
     */
    private int                    maxNum;                            // 最大图片可选个数
    private boolean                shouldOrigin;                      // 是否使用原图
    /**
     * Index into imageUris of the page on screen; the select checkbox handler uses it to decide
     * which URI to add or remove.
     */
    private int                    currentPosition    = 0;            // 当前位置

    // Intent中传递的数据
    public static final String     EXTRA_IMAGE_URIS    = "image_uris";
    public static final String     EXTRA_UNSELECTED_URIS    = "unselected_uris";
    public static final String     EXTRA_MAX_NUM    = "max_num";
    public static final String     EXTRA_SHOULD_ORIGIN    = "should_origin";
    /**
     * These keys serve both directions: the caller sends image_uris, max_num and should_origin,
     * and gets back unselected_uris, should_origin and done.
     */
    public static final String     EXTRA_DONE    = "done";
    // 需要保存的数据
    private final static String    KEY_STATE_POSITION = "STATE_POSITION";
    /**
     * Only the position and the unselected list are saved; everything else is read again from the
     * Intent.
     */
    private final static String    KEY_STATE_UNSELECTED = "STATE_UNSELECTED";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_preview_selected_image_view);
        // Views are looked up first because initData sets the adapter, checkboxes and labels on
        // them.
        initViews();
        initData(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_STATE_POSITION, browserPager.getCurrentItem());
        // Keeps the user's unticked images across recreation; initData takes this list over a
        // fresh empty one.
        outState.putStringArrayList(KEY_STATE_UNSELECTED, unselectedUris);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.browser_preview_selected_image_view_back_imageview);
        backImageView.setOnClickListener(this);
        titleTextView = (TextView) findViewById(R.id.browser_preview_selected_image_view_title_textview);
        doneTextView = (TextView) findViewById(R.id.browser_preview_selected_image_view_done_textview);
        doneTextView.setOnClickListener(this);
        browserPager = (ImageBrowserPager) findViewById(R.id.browser_preview_selected_image_view_browserpager);
        originCheckBox = (CheckBox) findViewById(R.id.browser_preview_selected_image_view_origin_checkbox);
        originCheckBox.setOnCheckedChangeListener(this);
        totalSizeTextView = (TextView) findViewById(R.id.browser_preview_selected_image_view_total_size_textview);
        selectCheckBox = (CheckBox) findViewById(R.id.browser_preview_selected_image_view_checkbox);
        selectCheckBox.setOnCheckedChangeListener(this);
    }

    private void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        imageUris = intent.getStringArrayListExtra(EXTRA_IMAGE_URIS);
        // A missing extra defaults to a maximum of 3 and to not sending originals.
        maxNum = intent.getIntExtra(EXTRA_MAX_NUM, 3);
        shouldOrigin = intent.getBooleanExtra(EXTRA_SHOULD_ORIGIN, false);
        // Selection is tracked by what was removed, so every image starts out selected unless a
        // saved list is restored.
        unselectedUris = new ArrayList<String>();
        // The saved list is taken only when present, so an absent key leaves the empty list rather
        // than null.
        if (savedInstanceState != null
                && savedInstanceState.getStringArrayList(KEY_STATE_UNSELECTED) != null)
            unselectedUris = savedInstanceState.getStringArrayList(KEY_STATE_UNSELECTED);
        // imageUris and unselectedUris are set before any checkbox changes, because
        // setChecked below fires onCheckedChanged, which reads both.
        ImageBrowserPagerAdapter pagerAdapter = new ImageBrowserPagerAdapter(
                getSupportFragmentManager(), imageUris);
        browserPager.setAdapter(pagerAdapter);
        browserPager.setOnPageChangeListener(pageChangeListener);
        // 完成按钮
        updateDoneButton();
        // 原图选择框
        originCheckBox.setChecked(shouldOrigin);
        // currentPosition is still 0 here, so imageUris must be non-empty; the saved position is
        // applied below, and moving the pager there fires onPageSelected, which resets the
        // checkbox and title for that page.
        selectCheckBox.setChecked(!unselectedUris.contains(imageUris.get(currentPosition)));
        // The title is one-based: the first of 6 images shows "1/6".
        titleTextView.setText(String.format("%d/%d", currentPosition + 1,
                imageUris.size()));
        if (savedInstanceState != null)
            currentPosition = savedInstanceState.getInt(KEY_STATE_POSITION);
        browserPager.setCurrentItem(currentPosition);
    }

    /**
     * 更新完成按钮
     */
    private void updateDoneButton() {
        // 完成 selectedCnt/max
        int selectedCnt = imageUris.size() - unselectedUris.size();
        // The selected count is derived, not stored: 5 images with 2 unticked give 3 before the
        // slash.
        doneTextView
                .setText(String.format("%s(%d/%d)", getString(R.string.done),
                        selectedCnt, maxNum));
        // Done stays disabled with nothing selected, so EXTRA_DONE true is only returned with at
        // least one image chosen.
        doneTextView.setEnabled(selectedCnt > 0);
    }

    /**
     * 更新总文件大小,只有当originCheckBox为true时才调用
     */
    private void updateTotalSize() {
        // 计算总文件大小
        ArrayList<String> selectedImageUris = new ArrayList<String>();
        // Selected images are the entries of imageUris not listed in unselectedUris, kept in pager
        // order.
        for (String uri : imageUris) {
            if (!unselectedUris.contains(uri)) {
                selectedImageUris.add(uri);
            }
        }
        int totalFileSize = 0;
        for (String selectedUri : selectedImageUris) {
            totalFileSize += new File(selectedUri.substring(new String(
                    "file://").length())).length();
        }
        // The formatted total follows the original-picture label, and StorageUtil chooses the
        // units.
        totalSizeTextView.setText(String.format("%s(总%s)",
                getString(R.string.original_picture),
                StorageUtil.formatFileSize(totalFileSize)));
    }
    
    private void finishWithResult(boolean done) {
        Intent intent = new Intent();
        // The result carries the unticked URIs, so the selection is expressed relative to the list
        // the caller sent.
        intent.putStringArrayListExtra(EXTRA_UNSELECTED_URIS, unselectedUris);
        intent.putExtra(EXTRA_SHOULD_ORIGIN, originCheckBox.isChecked()); // 是否应该原始图片
        intent.putExtra(EXTRA_DONE, done); // 是否完成
        // RESULT_OK is set on every exit; EXTRA_DONE separates a finished choice from leaving the
        // preview, and the unticked list and original flag are returned either way.
        setResult(RESULT_OK, intent);
        finish();
    }

    // ------------------------------------------------------
    // 监听事件
    // ------------------------------------------------------
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.browser_preview_selected_image_view_back_imageview:
            finishWithResult(false);
            break;
        case R.id.browser_preview_selected_image_view_done_textview:
            finishWithResult(true);
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.browser_preview_selected_image_view_origin_checkbox:
            // The total is computed only while originals are requested; unticking the box leaves
            // the bare label.
            if (isChecked) {
                updateTotalSize();
            } else {
                totalSizeTextView.setText(getString(R.string.original_picture));
            }
            break;
        case R.id.browser_preview_selected_image_view_checkbox:
            // Relies on onPageSelected having updated currentPosition before this checkbox fires.
            String currentImageUri = imageUris.get(currentPosition);
            if (isChecked) {
                // The contains checks keep unselectedUris free of duplicates, so the done count
                // stays the size of imageUris minus the number of distinct unticked images.
                if (unselectedUris.contains(currentImageUri)) {
                    unselectedUris.remove(currentImageUri);
                }
            } else {
                if (!unselectedUris.contains(currentImageUri)) {
                    unselectedUris.add(currentImageUri);
                }
            }
            updateDoneButton();
            // The shown total depends on the selection, so it is recomputed when it is visible.
            if (originCheckBox.isChecked()) {
                updateTotalSize();
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key returns the current unticked list and original flag, like the back arrow,
        // instead of the default cancelled result.
        finishWithResult(false);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
                                                        @Override
                                                        public void onPageScrollStateChanged(
                                                                int state) {
                                                        }

                                                        @Override
                                                        public void onPageScrolled(
                                                                int position,
                                                                float positionOffset,
                                                                int positionOffsetPixels) {
                                                        }

                                                        @Override
                                                        public void onPageSelected(
                                                                int position) {
                                                            // Updated first because setChecked below can fire
                                                            // onCheckedChanged, which reads currentPosition to
                                                            // pick the URI.
                                                            currentPosition = position;
                                                            // 更新导航条
                                                            titleTextView
                                                                    .setText(String
                                                                            .format("%d/%d",
                                                                                    currentPosition + 1,
                                                                                    imageUris
                                                                                            .size()));
                                                            // 更新选中框
                                                            String currentImageUri = imageUris
                                                                    .get(currentPosition);
                                                            boolean isChecked = !unselectedUris
                                                                    .contains(currentImageUri);
                                                            // If the new page's state matches the checkbox,
                                                            // setChecked fires nothing; otherwise the handler
                                                            // runs, and its contains checks leave unselectedUris
                                                            // unchanged.
                                                            selectCheckBox
                                                                    .setChecked(isChecked);
                                                        }
                                                    };
}
