/*
 * Handles a tap on a grid child by passing the grid's string list and the tapped position to
 * ImagePicker.showImages.
 */
package com.melderio.yingxia.listener;

import android.view.View;
import android.view.ViewGroup;

import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.view.AbsGridLayout;

import java.util.ArrayList;

/**
 * 监听网格子项点击事件，把数据列表和点击位置交给ImagePicker
 */
public class GridItemClickListener implements AbsGridLayout.OnChildrenClickListener {

    @Override
    public void onChildClick(ViewGroup parent, View child, int position) {
        // The cast requires this listener to be set on an AbsGridLayout; with any other parent it
        // throws ClassCastException.
        AbsGridLayout gridLayout = ((AbsGridLayout) parent);
        ArrayList<String> urls = gridLayout.getDataList();
        ImagePicker.showImages(gridLayout.getContext(), urls, position);
    }

}
