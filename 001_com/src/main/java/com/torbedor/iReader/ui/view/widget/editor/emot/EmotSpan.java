/*
 * Shows an emoticon as a text span backed by an EmotDrawable built from the same save string. A
 * size set through the base class shrinks the emoticon to fit while keeping its aspect ratio. Draw
 * skips spans that would cross the canvas's right edge.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import by.CircleImageSpan;

/**
 * 表情 span
 */

public class EmotSpan extends CircleImageSpan {

    /**
     * One dip, counted on both sides in the width check in draw.
     */
    private static final int padding = Util.dipToPixel(APP.getAppContext(), 1);
    private EmotDrawable     drawable;

    public EmotSpan(String saveStr) {
        super(ZyEditorHelper.getEmotColorDrawable(), saveStr, 0);
        drawable = new EmotDrawable(saveStr);
        setPadding(padding, padding);
    }

    /**
     * 表情图加载完毕后设置回调
     */
    public void setEmotCallback(EmotCallback callback) {
        drawable.setEmotCallback(callback);
    }


    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return super.getSize(paint, text, start, end, fm);
    }

    @Override
    public void setIconSize(int size) {
        super.setIconSize(size);
        //处理表情的尺寸适应文字大小
        if (drawable != null) {
            Rect originBounds = drawable.getBounds();
            // Zero width means there is nothing to scale, and it would make the divisions below
            // divide by zero.
            if (originBounds.width() == 0) {
                return;
            }

            final int width;
            final int height;
            // The longer side is capped at iconSize and the other is scaled by the same ratio,
            // e.g. 60x40 with iconSize 45 becomes 45x30.
            if (originBounds.width() >= originBounds.height()) {
                width = Math.min(originBounds.width(), iconSize);
                height = originBounds.height() * width / originBounds.width();
            } else {
                height = Math.min(originBounds.height(), iconSize);
                width = originBounds.width() * height / originBounds.height();
            }
            drawable.setBounds(0, 0, width, height);
        }
    }


    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        if (b != null) {
            int widthImg = b.getBounds().width();
            int widthCanvas = canvas.getWidth();
            // Spans starting past the right edge, or too wide once padding on both sides is added,
            // are not drawn at all.
            if (x > widthCanvas || widthImg + x + padding * 2 > widthCanvas) {
                return;
            }
        }
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);

    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Lets the host redraw once an icon finishes loading.
     */
    public interface EmotCallback {
        void invalidateDrawable(@NonNull Drawable who);
    }
}
