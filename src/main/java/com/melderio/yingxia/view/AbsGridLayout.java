/*
 * A base view group that shows image URLs, up to a subclass-defined limit, as ColorFilterImageView
 * children. setImagesData trims the list and tells the subclass the new count through
 * onImageCountChanged. It then adds or removes children so their number matches, stores the URLs
 * in dataList and calls onImagesChanged. Each child's tag is its index, which the click listener
 * reports through OnChildrenClickListener. Item size comes from dimension resources at
 * construction, while rowCount and columnCount are not assigned in this class and feed
 * getGridPosition.
 */
package com.melderio.yingxia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melderio.yingxia.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsGridLayout extends ViewGroup {

    /**
     * Holds the URLs now shown; setImagesData compares its size against the new count to decide
     * how many child views to add or remove.
     */
    protected ArrayList<String> dataList = new ArrayList<String>();
    protected int itemSize;
    protected int rowCount;
    protected int columnCount;
    protected int margin;
    protected int imageWidth;
    /**
     * Read when each image view is created, and pushed to existing ones by
     * setChildrenViewClickable; it turns the press filter of the children on or off.
     */
    protected boolean childrenClickable = true;
    protected OnChildrenClickListener onChildrenClickListener;

    public void setImagesData(ArrayList<String> imageUrls) {
        // Null or empty input returns before anything changes, so the previous images stay on
        // screen.
        if (imageUrls == null || imageUrls.isEmpty()) {
            return;
        }
        // The input is cut to getLimitSize(); for example, a limit of 9 with 12 URLs keeps the
        // first 9.
        List<String> imagesArrays = imageUrls.subList(0, Math.min(imageUrls.size(), getLimitSize()));

        onImageCountChanged(imagesArrays.size());

        /**增加ImageView或者删除ImageView **/
        if (dataList.size() == 0) {//首次加载
            int i = 0;
            for (int len = imagesArrays.size(); i < len; i++) {
                ColorFilterImageView imageView = createImageView(i);
                addView(imageView, generateDefaultLayoutParams());
            }
        } else {
            // Children are reused. With 5 shown and 3 new, the views at indexes 3 and 4 are
            // removed; with 3 shown and 5 new, two views tagged 3 and 4 are added, so tags stay
            // equal to positions.
            int currentImageCount = dataList.size();
            int newImageCount = imagesArrays.size();
            if (currentImageCount > newImageCount) {
                int removeCount = currentImageCount - newImageCount;
                removeViews(newImageCount, removeCount);
            } else if (currentImageCount < newImageCount) {
                int addCount = newImageCount - currentImageCount;
                for (int index = 0; index < addCount; index++) {
                    ColorFilterImageView imageView = createImageView(currentImageCount + index);
                    addView(imageView, generateDefaultLayoutParams());
                }
            }
        }

        // dataList is replaced only after the views are adjusted, because the branches above read
        // its old size.
        dataList.clear();
        dataList.addAll(imagesArrays);
        onImagesChanged();
    }

    /**
     * 创建imageview
     */
    protected ColorFilterImageView createImageView(int index) {
        ColorFilterImageView imageView = new ColorFilterImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The index tag is what onClick casts back to Integer and reports as the clicked position.
        imageView.setTag(index);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onChildrenClickListener != null) {
                    onChildrenClickListener.onChildClick(AbsGridLayout.this, v, (Integer) v.getTag());
                }
            }
        });
        imageView.setBackgroundResource(R.drawable.image_loading);

        // 是否启用点击滤镜
        imageView.setEnableColorFilter(childrenClickable);
        return imageView;
    }

    /**
     * 设置该view中的图片可以点击
     */
    public void setChildrenViewClickable(boolean childrenClickable) {
        this.childrenClickable = childrenClickable;
        if (dataList != null) {
            int size = dataList.size();
            for (int index = 0; index < size; index++) {
                // Only the first dataList.size() children are cast, the image views that
                // setImagesData keeps in step with dataList.
                ColorFilterImageView childAt = (ColorFilterImageView) getChildAt(index);
                childAt.setEnableColorFilter(childrenClickable);
            }
        }
    }

    public AbsGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDimens(context);
    }

    public AbsGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimens(context);
    }

    public AbsGridLayout(Context context) {
        super(context);
        initDimens(context);
    }

    private void initDimens(Context context) {
        margin = context.getResources().getDimensionPixelSize(R.dimen.margin_tiny);
        //gridview图片的总的宽度
        imageWidth = context.getResources().getDimensionPixelSize(R.dimen.gridview_article_images_width);
        // Three items across with two margins between them. For example, a width of 300 px and a
        // margin of 6 px give (300 - 12) / 3 = 96, with integer division dropping any remainder.
        itemSize = (imageWidth - margin * 2) / 3;
    }

    /**
     * Places nothing; positioning the children is left to subclasses that override onLayout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * 根据index获取显示的位置
     */
    protected int[] getGridPosition(int index) {
        int[] position = new int[2];
        for (int row = 0; row < rowCount; row++) {
            for (int column = 0; column < columnCount; column++) {
                // Row-major order: with 3 columns, index 4 gives row 1, column 1. An index outside
                // rowCount × columnCount leaves both entries at 0.
                int i = row * columnCount + column;
                if (i == index) {
                    position[0] = row;
                    position[1] = column;
                    break;
                }
            }
        }
        return position;
    }

    /**
     * 此layout最大限制的图片显示数
     */
    protected abstract int getLimitSize();

    protected abstract void onImageCountChanged(int count);

    protected abstract void onImagesChanged();

    public ArrayList<String> getDataList() {
        return dataList;
    }

    public OnChildrenClickListener getOnChildrenClickListener() {
        return onChildrenClickListener;
    }

    public void setOnChildrenClickListener(OnChildrenClickListener onChildrenClickListener) {
        this.onChildrenClickListener = onChildrenClickListener;
    }


    public interface OnChildrenClickListener {
        public void onChildClick(ViewGroup list, View view, int position);
    }

}
