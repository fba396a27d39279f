package com.torbedor.iReader.ui.extension.pop.item;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

/**
 * Draws a text label centred horizontally in a fixed width and vertically in the clip bounds. It
 * uses the theme's selected colour when selected and the secondary text colour otherwise. Unlike
 * the ellipsizing variant, it never trims the text, and it keeps the paint's default typeface.
 */
public class TextDrawable extends SelectableDrawable {
    private Paint textPaint;
    private String text;
    private float baselineOffset;
    private float viewWidth;

    public TextDrawable(String title, int color, int maxWidth) {
        text = title;
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(APP.getAppContext().getResources().getDimension(R.dimen.font_size_large__));
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        // Subtraction binds tighter than the shift, so the whole line height is halved. For
        // example, top -30 and bottom 8 give 38 >> 1 = 19, and 19 - 8 = 11.
        baselineOffset = (fontMetrics.bottom - fontMetrics.top >> 1) - fontMetrics.bottom;

        selectedColor = color;
        viewWidth = maxWidth;
    }

    @Override
    public void draw(Canvas canvas) {

        if (selected) {

            textPaint.setColor(APP.mITheme.loadColor(selectedColor));
        } else {

            textPaint.setColor(APP.mITheme.loadColor(R.color.color_common_text_secondary));
        }

        float sx = viewWidth / 2;
        // Halves the clip's bottom edge in integer arithmetic before the float conversion.
        float sy = canvas.getClipBounds().bottom >> 1;

        canvas.drawText(text, sx, sy + baselineOffset, textPaint);
    }
}
