/*
 * Draws a text string, such as a count, centered over a themed background tinted with
 * theme_image_color2. setText stores the text and, in wrapContent mode, resizes the bounds to a
 * square around it. draw paints nothing until non-empty text has been set.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;

/**
 * A Drawable that draws centered text on a themed badge background.
 */
public class NumberBadgeDrawable extends Drawable {
    private final Drawable background;
    private final Context context;
    private final Paint textPaint;
    private final boolean wrapContent;
    private final int padding;

    private String text = "";

    public NumberBadgeDrawable(Context context, boolean wrapContent, int resBgTheme, int textSize) {
        this.context = context;
        this.wrapContent = wrapContent;
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);

        textPaint.setTextSize(textSize);
        background = ThemeManager.getInstance().getDrawable(resBgTheme);
        // The SRC_ATOP tint recolors the background's visible pixels while keeping its shape.
        background.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2), PorterDuff.Mode.SRC_ATOP);
        padding = Util.dipToPixelRounded(context, 1);
    }

    public NumberBadgeDrawable(Context context, boolean wrapContent) {
        this(context, wrapContent, R.drawable.bookshelf_edit_num, Util.dipToPixel(context, 10));
    }

    public void setText(String text) {
        this.text = text;
        if (wrapContent) {
            Rect textBounds = new Rect();
            // Requires non-null text. The side is twice 8dp plus the larger text dimension; for
            // example, with 8dp = 16px, text 20 by 14 px gives a 52 by 52 square.
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            int maxLen = Math.max(textBounds.width(), textBounds.height());
            setBounds(new Rect(0, 0, Util.dipToPixel(APP.getAppContext(), 8) * 2
                    + maxLen, Util.dipToPixel(APP.getAppContext(), 8) * 2 + maxLen));
        }
    }

    /**
     * Alpha and external color filters are ignored, so the tint set in the constructor stays in
     * effect.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

    @Override
    public void draw(Canvas canvas) {
        if (background != null && !TextUtils.isEmpty(text)) {
            Rect r = getBounds();
            background.setBounds(r);
            background.draw(canvas);
            // The text is drawn centered in the full bounds, with the 1dp padding passed negated.
            UiUtil.drawTextLine(canvas, text, new RectF(r),
                    Gravity.CENTER, textPaint, -padding);
        }
    }

}
