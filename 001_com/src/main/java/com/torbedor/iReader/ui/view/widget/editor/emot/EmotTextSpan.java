/*
 * Draws an emoticon as its short text in place of the characters the span covers. The constructor
 * derives emotText from source once, getSize reports that text's width to the layout, and draw
 * paints it at that spot. getSource keeps the stored form.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

/**
 * 表情的文字形式: an emoticon shown as its short text "[name]", keeping its saved form as source.
 */
public class EmotTextSpan extends ReplacementSpan {

    private final String source;
    private final String emotText;

    public EmotTextSpan(String source) {
        this.source = source;
        this.emotText = ZyEditorHelper.getEmotSimpleFormat(source);
    }

    public String getSource() {
        return source;
    }

    public String getEmotText() {
        return emotText;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Rounding up keeps the reserved width at least as wide as the drawn text; fm is left
        // untouched, so the line keeps the paint's own height.
        return (int) Math.ceil(paint.measureText(emotText));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(emotText, x, y, paint);
    }
}
