package com.melderio.yingxia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melderio.yingxia.R;

/**
 * 项目进度时间线的一节：竖线加一个节点；第一行不画节点上面的线，最后一行不画下面的线，阶段行的节点大一些
 */
public class ScheduleView extends View {
    private boolean hiddenTopLine;
    private boolean hiddenBottomLine;
    private boolean shouldBiggerNode;
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float density;

    public ScheduleView(Context context) {
        this(context, null);
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(density);
        nodePaint.setColor(getResources().getColor(R.color.theme));
    }

    public void setHiddenTopLine(boolean hiddenTopLine) {
        this.hiddenTopLine = hiddenTopLine;
        invalidate();
    }

    public void setHiddenBottomLine(boolean hiddenBottomLine) {
        this.hiddenBottomLine = hiddenBottomLine;
        invalidate();
    }

    public void setShouldBiggerNode(boolean shouldBiggerNode) {
        this.shouldBiggerNode = shouldBiggerNode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        // 节点和时间文字的第一行对齐
        float nodeY = 16 * density;
        float radius = (shouldBiggerNode ? 6 : 4) * density;
        if (!hiddenTopLine) {
            canvas.drawLine(x, 0, x, nodeY, linePaint);
        }
        if (!hiddenBottomLine) {
            canvas.drawLine(x, nodeY, x, getHeight(), linePaint);
        }
        canvas.drawCircle(x, nodeY, radius, nodePaint);
    }
}
