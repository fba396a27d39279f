package com.torbedor.iReader.ui.extension.pop.item;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.FontConfig;

/**
 * Draws a single line of text centred in a fixed width, cutting it short with a trailing ".." when
 * it is too wide. The constructor sets up the paint with the app typeface and the large font size,
 * then measures and trims the text once. draw picks the colour from the theme according to the
 * inherited selected flag and selectedColor, and centres the baseline vertically in the clip
 * bounds.
 */
public class EllipsizedTextDrawable extends SelectableDrawable {
    private Paint textPaint;
    private String text;
    private float baselineOffset;
    private float viewWidth;
    private Bitmap normalBitmap = null;
    private Bitmap selectedBitmap = null;
    private float padding;

    public EllipsizedTextDrawable(String title, int color, int maxWidth) {
        text = title;
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Typeface typeface = FontConfig.getInstance().getTypeface("");
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(APP.getAppContext().getResources().getDimension(R.dimen.font_size_large__));
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        // Offset added to a vertical centre to get the baseline: half the line height minus the
        // descent. For example, top -30 and bottom 8 give 38 / 2 - 8 = 11.
        baselineOffset = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;

        selectedColor = color;
        viewWidth = maxWidth;

        float[] widths = new float[title.length()];

        textPaint.getTextWidths(title, widths);
        int realwidth = (int) textPaint.measureText(title);
        // Cut the text so that it fits the width together with a trailing ".."
        if (realwidth > maxWidth) {

            int len = 0;
            // Width left for characters once room for the ".." suffix is reserved.
            int maxlen = maxWidth - (int) textPaint.measureText("..");
            int pos = 0;
            for (pos = 0; pos < widths.length; pos++) {

                // The compound assignment truncates the running sum to int at every step.
                len += widths[pos];
                if (len >= maxlen) {

                    break;
                }
            }

            // pos is the index of the character that reached the limit, and keeping pos - 1
            // characters drops that one and the one before it. With widths of 10 each and maxlen
            // 25, the loop stops at pos 2 (sum 30), so one character is kept.
            if (pos - 1 < 0) {

                text = "..";
            } else {

                text = title.substring(0, pos - 1) + "..";
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {

        if (selected) {

            textPaint.setColor(APP.mITheme.loadColor(selectedColor));
        } else {

            textPaint.setColor(APP.mITheme.loadColor(R.color.color_common_text_secondary));
        }

        // With CENTER alignment, the text is centred on this x.
        float sx = viewWidth / 2;
        // Integer division on the clip's bottom edge, taken before the float conversion.
        float sy = canvas.getClipBounds().bottom / 2;

        canvas.drawText(text, sx, sy + baselineOffset, textPaint);
    }
}
