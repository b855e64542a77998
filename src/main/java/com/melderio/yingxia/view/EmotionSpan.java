/*
 * Image span for emoticon bitmaps that centers the image on the vertical midline of the text
 * rather than on the baseline. It also widens the line's ascent and descent when the image is
 * taller than the font.
 */
package com.melderio.yingxia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 表情图片，在文字行内垂直居中
 */
public class EmotionSpan extends ImageSpan {

    public EmotionSpan(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The drawable's bounds give the image size. rect.right is returned as the advance width,
        // which equals the image width when the bounds start at 0.
        Rect rect = getDrawable().getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            int fontHeight = fontMetrics.descent - fontMetrics.ascent;
            int center = fontMetrics.ascent + fontHeight / 2;
            // Example: ascent -20 and descent 5 give a font height of 25 and a center of -8. A 40
            // px image then sets ascent to min(-20, -28) = -28 and descent to max(5, 12) = 12.
            fm.ascent = fm.top = Math.min(fontMetrics.ascent, center - rect.height() / 2);
            fm.descent = fm.bottom = Math.max(fontMetrics.descent, center + rect.height() / 2);
        }
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // 以文字的中线对齐
        int transY = y + (fontMetrics.ascent + fontMetrics.descent) / 2 - drawable.getBounds().height() / 2;
        // save and restore keep the translation from affecting later drawing on the shared canvas.
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
