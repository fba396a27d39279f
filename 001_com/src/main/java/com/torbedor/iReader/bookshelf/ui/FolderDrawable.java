/*
 * Paints a bookshelf folder tile: a solid themed rectangle over the whole bounds, with the folder
 * name centered on it and cut short to fit the width minus SMALL_PADDING.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

/**
 * The background image for a Bookshelf Folder.
 */
public class FolderDrawable extends BitmapDrawable {
    public static final int LARGE_PADDING = Util.dipToPixelRounded(APP.getAppContext(), 20);
    public static final int SMALL_PADDING = Util.dipToPixelRounded(APP.getAppContext(), 6);

    private Paint fillPaint;
    private TextPaint textPaint;

    private String folderName;

    private int textX;
    private int textY;

    public FolderDrawable() {
        initPaints();
    }

    public void initPaints() {
        fillPaint = new Paint();
        fillPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_bookshelf_floder_color));

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_fffcfcfc));
        textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 12));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), fillPaint);

        if (!TextUtils.isEmpty(folderName)) {

            // 检测一下BOX名字的长度是否超过了实际能够显示的宽度，是的话，折叠
            float[] widths = new float[folderName.length()];
            float totalLen = 0;
            // Characters are kept while their running width stays within this limit. For example,
            // widths 10, 10, 10, 10 against a limit of 25 pass 20, then reach 30 at the third
            // character, so i stops at 2 and two characters are shown. A name that fits leaves i
            // at its full length, and no ellipsis is added.
            float textViewLen = getBounds().width() - SMALL_PADDING;
            textPaint.getTextWidths(folderName, widths);
            int i = 0;
            for (; i < widths.length; i++) {
                totalLen += widths[i];
                if (totalLen > textViewLen) {
                    break;
                }
            }
            String showName = folderName.substring(0, i);

            Rect textRect = new Rect();
            textPaint.getTextBounds(showName, 0, showName.length(), textRect);
            textX = (getBounds().width() - (textRect.right - textRect.left)) / 2;
            // The text origin is recomputed on every draw from the shown substring, and draw then
            // adds -ascent to get the baseline.
            textY = (getBounds().height() - (int) (textPaint.descent() - textPaint.ascent())) / 2;
            canvas.drawText(showName, textX, textY - textPaint.ascent(), textPaint);
        }

    }

    public void setFolderName(String folderName) {
        // Only stores the name, which appears on the next draw.
        this.folderName = folderName;
    }
}
