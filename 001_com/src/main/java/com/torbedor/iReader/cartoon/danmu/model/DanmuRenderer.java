/*
 * Measures and draws one Danmu on a canvas. measure reads the comment's text and background, uses
 * a StaticLayout when the text carries spans or a single drawText line otherwise, and fixes width,
 * height, baseline and text offsets against DanmuUtil.DANMU_HEIGHT. draw measures on demand, then
 * paints background and text at the position given to setPosition. needsMeasure ties them
 * together: setDanmu, setTextSize and invalidate raise it, and a measure of non-empty text clears
 * it. visibility gates draw, while duration is only stored.
 */
package com.torbedor.iReader.cartoon.danmu.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import danmuutil.DanmuUtil;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class DanmuRenderer {
    public TextPaint paint;

    private Danmu danmu;

    /**
     * Raised by setDanmu, setTextSize and invalidate; cleared only when measure saw non-empty
     * text.
     */
    private boolean needsMeasure = true;
    private int width, height;

    private long duration; // 在屏幕停留时间

    private int x;

    // 弹幕在屏幕的x, y坐标
    private int y;

    private StaticLayout layout; // 静态layout

    private int extraOffset;

    private int padding; // 文本padding
    private int textY;

    private int textX;

    private int baseline; // 文本baseline
    // shadow
    private int shadowOffset;
    private int shadowColor; // 文字阴影颜色

    private int visibility = View.VISIBLE; // 默认可见

    private int extraSpace;

    private float lineSpacing;

    /**
     * setDanmu runs before initPaint while paint is still null; that works because it only raises
     * needsMeasure.
     */
    public DanmuRenderer(Danmu danimu) {
        setDanmu(danimu);
        initPaint();
    }

    public DanmuRenderer() {
        this(null);
    }

    /**
     * Defaults are white 16 dp text, 8 dp padding and a 2 dp shadow radius; setTextSize here also
     * raises needsMeasure.
     */
    private void initPaint() {
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        setTextColor(Color.WHITE);
        setTextSize(Util.dipToPixel(APP.getAppContext(), 16));

        shadowColor = APP.getResources().getColor(R.color.danmu_text_shadow_color);
        padding = Util.dipToPixel(APP.getAppContext(), 8);
        shadowOffset = Util.dipToPixel(APP.getAppContext(), 2.0F);
    }

    public void measure() {
        if (danmu != null && paint != null && needsMeasure) {
            CharSequence string = danmu.getContent();
            Drawable background = danmu.getBackground();
            if (!TextUtils.isEmpty(string)) {
                // Padding counts only with a background, once when an avatar leads the text and
                // twice otherwise; e.g. with padding 24 px an official comment gets 24, an own
                // comment 48, a normal one 0.
                int pad = background == null ? 0 : padding * (danmu.isShowUserPhoto() ? 1 : 2);
                // Any span, such as an emoticon image, the author colour or the avatar, sends the
                // text through a StaticLayout sized to the text's own desired width.
                Object[] spans = ((SpannableStringBuilder)string).getSpans(0, string.length(),Object.class) ;
                if (spans != null  && spans.length > 0) {
                    layout = new StaticLayout(string, paint, (int) Math.ceil(StaticLayout.getDesiredWidth(string, paint)), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0, false);
                    width = layout.getWidth() + pad;
                    // Height is capped at DANMU_HEIGHT; a taller layout is then drawn from textY
                    // 0.
                    height = Math.min(layout.getHeight(), DanmuUtil.DANMU_HEIGHT);
                } else {
                    // Plain text needs no layout: width comes from measureText and height from the
                    // font's top-to-bottom extent.
                    width = (int) paint.measureText(string, 0, string.length()) + pad;
                    height = (int) (paint.getFontMetrics().bottom - paint.getFontMetrics().top);
                    // 没有加入表情,则最大高度不能超过图片高度
                    height = Math.min(height, DanmuUtil.DANMU_HEIGHT);
                    layout = null;
                }
                needsMeasure = false;

            }
            // With a background the shadow colour is 0, fully transparent, so only comments
            // without one show the text shadow.
            if (background != null) {
                setShadow(shadowOffset, 0, 0, 0);
            } else {
                setShadow(shadowOffset, 0, 0, shadowColor);
            }

            // Background
            if (background != null) {
                // The background spans the measured width and the full DANMU_HEIGHT, whatever the
                // text height.
                background.setBounds(0, 0, getWidth(), DanmuUtil.DANMU_HEIGHT);
            }
            // text position
            baseline = (int) ((DanmuUtil.DANMU_HEIGHT / 2) - (paint.getFontMetrics().bottom + paint.getFontMetrics().top) / 2);
            // Text starts at 0 when the avatar leads or there is no background, else one padding
            // in.
            textX = danmu.isShowUserPhoto() ? 0 : (background == null ? 0 : padding);
            if (layout != null) {
                // Layout text is centred vertically when shorter than DANMU_HEIGHT; e.g. 30 px in
                // 40 gives textY 5.
                textY = height < DanmuUtil.DANMU_HEIGHT ? (DanmuUtil.DANMU_HEIGHT - height) / 2 : 0;
            }
        }
    }

    /**
     * Both values are used as pixel offsets by draw and by getRight and getBottom.
     */
    public void setPosition(int lastPos, int lineNum) {
        this.x = lastPos;
        this.y = lineNum;
    }

    /**
     * Re-measures when flagged or when a size is still zero; the comment is translated to (x, y)
     * and the canvas restored afterwards so later drawing is not shifted.
     */
    public void draw(Canvas canvas) {
        if (danmu != null && paint != null && visibility == View.VISIBLE) {
            CharSequence string = danmu.getContent();
            Drawable backgroundDrawable = danmu.getBackground();

            if (!TextUtils.isEmpty(string)) {
                // 没有测量,不能进行绘图
                if (needsMeasure || width == 0 || height == 0) {
                    measure();
                }

                canvas.save();
                canvas.translate(getX(), getY());
                // 绘制背景
                if (backgroundDrawable != null) {
                    backgroundDrawable.draw(canvas);
                }
                // The layout draws spans such as images; plain text is drawn on the computed
                // baseline instead.
                if (layout != null) {// 层叠布局，表情文字一同绘制
                    canvas.save();
                    canvas.translate(textX, textY);
                    layout.draw(canvas);
                    canvas.restore();
                } else {
                    canvas.drawText(string, 0, string.length(), textX, baseline, paint);
                }
                canvas.restore();
            }
        }

    }

    /**
     * Only a different object raises needsMeasure; passing the same comment keeps the cached
     * measures.
     */
    public void setDanmu(Danmu danmu) {
        if (this.danmu != danmu) {
            this.danmu = danmu;
            invalidate();
        }
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    /**
     * The first argument is the blur radius; x and y are the shadow offset.
     */
    public void setShadow(int radiux, int x, int y, int color) {
        paint.setShadowLayer(radiux, x, y, color);
    }

    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
        needsMeasure = true;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void invalidate() {
        needsMeasure = true;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getRight() {
        return x + getWidth();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBottom() {
        return y + height;
    }

    /**
     * Values other than VISIBLE, INVISIBLE and GONE are ignored and the current visibility stays.
     */
    public void setVisibility(int visibility) {
        boolean visible = visibility == View.VISIBLE || View.INVISIBLE == visibility || View.GONE == visibility;
        if (visible && this.visibility != visibility) {
            this.visibility = visibility;
        }
    }

    public int getVisibility() {
        return visibility;
    }

}
