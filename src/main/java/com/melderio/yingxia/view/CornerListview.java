/*
 * A ListView that, on each touch down, picks one of four selector drawables depending on whether
 * the touched row is the only, first, last or a middle row, then lets ListView handle the event as
 * usual.
 */
package com.melderio.yingxia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.melderio.yingxia.R;

public class CornerListview extends ListView {

	public CornerListview(Context context) {
		super(context);
	}

	public CornerListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CornerListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //根据触摸的位置获得对应的listview子项的position
                final int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                //可能因为空间不够无法正常显示，但是也会触发onInterceptTouchEvent,这时判断如果position
                //= -1就不进行处理。
                if (position != -1) {
                    // For example, with 5 rows, row 0 gets the top selector, row 4 the bottom one
                    // and rows 1 to 3 the middle one; with a single row, row 0 is both first and
                    // last and gets app_list_corner_round.
                    if (position == 0) {
                        //第一项
                        if (position == getAdapter().getCount() - 1) {
                            //只有一项
                            setSelector(R.drawable.app_list_corner_round);
                        } else {
                            setSelector(R.drawable.app_list_corner_round_top);
                        }
                    } else if (position == getAdapter().getCount() - 1) {
                        //最后一项
                        setSelector(R.drawable.app_list_corner_round_bottom);
                    } else {
                        //中间项
                        setSelector(R.drawable.app_list_corner_shape);
                    }
                }
                break;
        }
        // Interception itself is unchanged: the super result is always returned, so this override
        // only swaps the selector.
        return super.onInterceptTouchEvent(ev);
    }
}
