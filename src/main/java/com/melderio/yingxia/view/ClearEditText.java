/*
 * An EditText that shows a clear icon in its right compound-drawable slot only while it holds
 * text, and empties itself when a touch is released over that icon. It registers itself as its own
 * TextWatcher, so every text change, including the clearing done on touch, shows or hides the
 * icon. It can also reapply an input type of none on each touch and offers a horizontal shake
 * animation.
 */
package com.melderio.yingxia.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.melderio.yingxia.R;

/**
 * 带清除按钮的EditText
 */
public class ClearEditText extends EditText implements
        TextWatcher {
    /**
     * 删除按钮的引用
     */
    private Drawable clearIcon;
    private boolean softInputEnabled = true;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        //这里构造方法也很重要，不加这个很多属性不能再XML里面定义
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * 获取删除按钮  使用getCompoundDrawables（）取得一个长度为4的数组，分别表示左上右下中设置的Drawable
     */
    private void initView() {
        // A right drawable given in XML is used as the icon, otherwise the default delete image.
        // Bounds must be set here because setCompoundDrawables draws with the drawable's own
        // bounds.
        clearIcon= getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(
                    R.drawable.search_bar_icon_del_normal);
        }
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon
                .getIntrinsicHeight());
        // 默认设置隐藏图标
        setClearIconVisible(false);
        // 设置输入框里面内容发生改变的监听
        addTextChangedListener(this);
    }

    /**
     * 因为我们不能直接给EditText设置点击事件，所以我们用记住我们按下的位置来模拟点击事件，
     * 抬起的位置在 EditText的宽度 - 右内边距 - 图标的宽度 和 EditText的宽度 - 右内边距 之间时清空文本
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The check runs only while the icon is shown, since setClearIconVisible puts null in the
        // right slot when the text is empty. For example, a width of 400, right padding of 10 and
        // an icon 40 wide clear the text on release between x 350 and 390.
        if (getCompoundDrawables()[2] != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                boolean touchedX = event.getX() > (getWidth()
                        - getPaddingRight() - clearIcon.getIntrinsicWidth());
                boolean touchedY = event.getX() < (getWidth() - getPaddingRight());
                boolean touched = false;
                if (touchedX && touchedY) {
                    touched = true;
                }
                if (touched) {
                    // setText fires onTextChanged with empty text, which hides the icon again.
                    this.setText("");
                }
            }
        }
        if (!softInputEnabled) {
            // An input type of 0 is TYPE_NULL; while soft input is disabled it is reapplied on
            // every touch, before the normal touch handling runs.
            setInputType(0);
        }

        return super.onTouchEvent(event);
    }


    /**
     * 设置清除图标的显示和隐藏
     */
    protected void setClearIconVisible(boolean visible) {
        // The other three compound drawables are read back and passed unchanged, so only the right
        // slot changes.
        Drawable right = visible ? clearIcon : null;
        //setCompoundDrawables（Drawable left,top,right,bottom）
        //这里四个参数顺序就是显示图片的位置，这里设置的是right
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setClearIconVisible(s.length() > 0);//如果输入的文本宽度大于0显示删除文本的图标
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    /**
     * 设置晃动动画
     */
    public static Animation createShakeAnimation(int counts) {
        // Moves from 0 to 10 px along x; CycleInterpolator repeats that swing counts times within
        // the 800 ms, so shake() gives 4 swings.
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setDuration(800);
        return translateAnimation;
    }


    public void setSoftInputEnable(boolean enable) {
        softInputEnabled = enable;
    }

    public void shake() {
        this.setAnimation(createShakeAnimation(4));
    }
}
