package com.melderio.yingxia.listener;

public interface OnTagClickListener {
    /**
     * Receives the clicked #tag# text without the # marks.
     */
    void onTagClick(String tag);
}
