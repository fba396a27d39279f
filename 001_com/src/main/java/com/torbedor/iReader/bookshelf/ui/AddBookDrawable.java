/*
 * Draws a tile for adding a local book: a half-transparent content-colored rectangle with a
 * centered label, and a small right-angled triangle hanging below its lower right corner into the
 * bottom margin. setFolderMode supplies the triangle size, the bottom margin and the text size,
 * and it measures the label. onBoundsChange then turns those values into the triangle path and the
 * text origin that draw reuses. setFolderMode therefore has to run before the bounds are set,
 * because a later call changes nothing drawn until the bounds change again.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;

import app.reader.util.ThemeColors;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class AddBookDrawable extends BitmapDrawable {
    // 长间距
    public static final int LARGE_MARGIN = Util.dipToPixelRounded(APP.getAppContext(), 20);

    // 中等间距
    public static final int SMALL_MARGIN = Util.dipToPixelRounded(APP.getAppContext(), 5);

    // 短间距
    public static final int TINY_MARGIN = Util.dipToPixelRounded(APP.getAppContext(), 3);

    private Paint backgroundPaint;
    private TextPaint textPaint;
    private Path trianglePath;

    private String label;
    private Rect textBounds;

    private int textX;
    private int textY;

    private int triangleHeight;
    private int bottomMargin;

    public AddBookDrawable() {
        initPaints();
    }

    public void initPaints() {
        // FillPaint
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        // The colorContent resource with an alpha factor of 0.5, used for both the rectangle and
        // the triangle.
        backgroundPaint.setColor(ThemeColors.applyAlpha(APP.getAppContext().getResources().getColor(R.color.colorContent), 0.5f));

        // Triangle draw path
        trianglePath = new Path();

        // TextPaint
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_fffcfcfc));
        textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 9));

        textBounds = new Rect();

        label = APP.getAppContext().getString(R.string.bookshelf_add_local_book);

    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        trianglePath.reset();
        // With h as the bounds height and m as bottomMargin, the vertices are (right, h - m +
        // triangleHeight), (right, h - m) and (right - triangleHeight, h - m). The right angle
        // sits at the rectangle's lower right corner, and the point reaches down by
        // triangleHeight.
        trianglePath.moveTo(getBounds().right, getBounds().height() - bottomMargin + triangleHeight);
        trianglePath.lineTo(getBounds().right, getBounds().height() - bottomMargin);
        trianglePath.lineTo(getBounds().right - triangleHeight, getBounds().height() - bottomMargin);
        trianglePath.close();

        textX = (getBounds().width() - (textBounds.right - textBounds.left)) / 2;
        // Top of the text box, centered in the area above the bottom margin. For example, height
        // 200, margin 20 and text height 12 give (200 - 20 - 12) / 2 = 84, and draw adds -ascent
        // to reach the baseline.
        textY =
                (getBounds().height() - bottomMargin - (int) (textPaint.descent() - textPaint.ascent())) / 2;
    }

    @Override
    public void draw(Canvas canvas) {
        // Fill area
        canvas.drawRect(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom - bottomMargin,
                backgroundPaint);
        // Draw text
        canvas.drawText(label, textX, textY - textPaint.ascent(), textPaint);

        // Fill triangle
        canvas.drawPath(trianglePath, backgroundPaint);
    }

    public void setFolderMode(boolean isFolderBook, int triangleH, int marginB) {
        triangleHeight = triangleH;
        bottomMargin = marginB;

        // Folder tiles use 5sp text and other tiles use 9sp. The label is measured again in both
        // cases, so textBounds matches the current size.
        if (isFolderBook) {
            textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 5));
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
        } else {
            textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 9));
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
        }
    }

}
