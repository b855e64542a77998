package com.melderio.yingxia.viewadapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melderio.yingxia.util.ImageLoaderUtils;

import java.util.ArrayList;

/**
 * 显示一组图片的PagerAdapter（首页广告）；infinite时页数很大，位置按图片数取模
 */
public class DisplayPicturePagerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<String> pictures;
    private boolean infinite;
    private PageClickListener listener;

    public DisplayPicturePagerAdapter(Context context, ArrayList<String> pictures) {
        this.context = context;
        this.pictures = pictures;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
        notifyDataSetChanged();
    }

    public void setPictures(ArrayList<String> pictures) {
        this.pictures = pictures;
        notifyDataSetChanged();
    }

    public void setListener(PageClickListener listener) {
        this.listener = listener;
    }

    /**
     * 图片的真实数量
     */
    public int getRealCount() {
        return pictures != null ? pictures.size() : 0;
    }

    @Override
    public int getCount() {
        return infinite && getRealCount() > 0 ? Integer.MAX_VALUE : getRealCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        final int realPosition = position % getRealCount();
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoaderUtils.displayImage(imageView, pictures.get(realPosition));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPageClick(container.getId(), realPosition);
                }
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // 图片换了以后重建页面
        return POSITION_NONE;
    }

    public interface PageClickListener {
        void onPageClick(int viewPageID, int position);
    }
}
