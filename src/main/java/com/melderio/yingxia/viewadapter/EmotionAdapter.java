package com.melderio.yingxia.viewadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.util.EmotionUtils;

/**
 * 一页表情：PAGE_SIZE个表情（最后一页是剩下的），然后是删除键
 */
public class EmotionAdapter extends BaseAdapter {
    private Context context;
    private int page;

    public EmotionAdapter(Context context, int page) {
        this.context = context;
        this.page = page;
    }

    private int getEmotionCount() {
        return Math.max(0, Math.min(EmotionUtils.PAGE_SIZE, EmotionUtils.EMOTION_COUNT - page * EmotionUtils.PAGE_SIZE));
    }

    @Override
    public int getCount() {
        return getEmotionCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < getEmotionCount() ? EmotionUtils.getEmotionName(page * EmotionUtils.PAGE_SIZE + position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.emotion_icon_height);
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (position < getEmotionCount()) {
            imageView.setImageResource(EmotionUtils.getEmotionResId((String) getItem(position)));
        } else {
            // 删除键
            imageView.setImageResource(android.R.drawable.ic_input_delete);
        }
        return imageView;
    }
}
