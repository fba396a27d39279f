/*
 * Draws a TextView's text line by line so the last line can leave room for an arrow at its right
 * edge. onLayout lets the framework lay the text out, then copies each line's text and baseline
 * from the Layout. It shortens the last line with "..." when it would run into the arrow area, and
 * shifts every baseline so the whole block sits centred vertically. onDraw paints these cached
 * lines plus, when enabled and loaded, the arrow. While the cache is null it falls back to normal
 * TextView drawing.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.ResourceLoader;
import com.torbedor.iReader.tools.Util;

/**
 * 绘制摘要的自定义view，只支持全文文字，最后一行右侧可绘制箭头
 * 达不到绘制条件时不绘制内容，交给系统绘制
 */
public class DigestTextView extends AppCompatTextView {

    /**
     * 右侧箭头
     */
    private Drawable mArrowDrawable;
    /**
     * 绘制文字的宽
     */
    private int mTextWidth;
    /**
     * 箭头与文字的间距
     */
    private int mArrowGap;
    /**
     * 单行文本
     */
    private String[] mLineTexts;
    /**
     * 单行baseLine
     */
    private int[] mLineBaselines;
    /**
     * 字体度量
     */
    private Paint.FontMetricsInt mFontMetrics;
    /**
     * 是否需要箭头
     */
    private boolean mNeedDrawArrow;

    /**
     * Reused by getLineBounds for every line, so the layout pass allocates no Rect per line.
     */
    private Rect mLineRect;

    /**
     * Top of the arrow, set in onLayout at the midpoint of the last line's ascent and descent
     * minus half the arrow height; e.g. baseline 100, ascent -30, descent 8 gives (108 + 70) / 2 =
     * 89, and a 24px arrow gets top 77.
     */
    private int mArrowY;

    public DigestTextView(Context context) {
        this(context, null);
    }

    public DigestTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigestTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mArrowGap = Util.dipToPixelRounded(context, 6);
        mLineRect = new Rect();
        mNeedDrawArrow = false;
        // Until this callback sets mArrowDrawable it stays null, and onLayout then clears the line
        // cache so the system draws the text; bounds are set to the intrinsic size because later
        // code reads the arrow's width and bottom from them.
        ResourceLoader.getInstance().loadDrawable(context, R.drawable.digest_next_arrow_icon, false, true, new ResourceLoader.Callback<Drawable>() {
            @Override
            public void onLoaded(Drawable drawable) {
                mArrowDrawable = drawable;
                mArrowDrawable.setBounds(0, 0, mArrowDrawable.getIntrinsicWidth(), mArrowDrawable.getIntrinsicHeight());
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getLayout() != null && getPaint() != null
                && mArrowDrawable != null && !TextUtils.isEmpty(getText())) {
            // Room for text is the view width minus the arrow and the gap; e.g. a 300px view, a
            // 24px arrow and a 12px gap (6dp at density 2) leave 264px.
            mTextWidth = getMeasuredWidth() - mArrowDrawable.getBounds().width() - mArrowGap;
            int lineCount = getLineCount();
            if (lineCount == 0) {
                return;
            }
            // Arrays are kept when the line count is unchanged and replaced otherwise, so every
            // index up to lineCount - 1 exists when onDraw reads them.
            if (mLineTexts == null || mLineTexts.length != lineCount) {
                mLineTexts = new String[lineCount];
            }
            if (mLineBaselines == null || mLineBaselines.length != lineCount) {
                mLineBaselines = new int[lineCount];
            }
            int start = 0;
            int end;
            int textHeight = 0;
            try {
                for (int i = 0; i < lineCount; i++) {
                    // getLineBounds fills mLineRect with the line's top and bottom and returns its
                    // baseline.
                    mLineBaselines[i] = getLayout().getLineBounds(i, mLineRect); // 返回该行的baseline
                    end = getLayout().getLineEnd(i);
                    // Each line runs from the previous line's end to its own getLineEnd, so the
                    // pieces cover the whole text in order.
                    mLineTexts[i] = getText().toString().substring(start, end);
                    start = end;
                    textHeight += mLineRect.height(); // 单行的高度
                }
                int lastWidth = (int) getPaint().measureText(mLineTexts[lineCount - 1]);
                // 最后一行文字过宽时截断并加省略号
                if (lastWidth > mTextWidth) { // 文字宽要比textWidth大
                    // breakText gives how many characters fit in mTextWidth; one fewer is kept
                    // before "..." is added, e.g. 20 fitting gives 19 plus "...". A result of 0
                    // makes substring throw, which the catch below turns into system drawing.
                    int beakIndex = getPaint().breakText(mLineTexts[lineCount - 1], true, mTextWidth, null);
                    mLineTexts[lineCount - 1] = mLineTexts[lineCount - 1].substring(0, beakIndex - 1) + "...";
                }
                if (mFontMetrics == null) {
                    // Metrics are read on the first successful pass only and reused afterwards.
                    mFontMetrics = getPaint().getFontMetricsInt(); // 只取一次
                }
                // 所有行垂直居中的偏移
                int offsetY = (getHeight() - textHeight) / 2;
                // Centring offset applied to every baseline; e.g. a 200px view with three 40px
                // lines has textHeight 120 and offset 40. Text taller than the view gives a
                // negative offset and moves the lines up.
                for (int i = 0; i < lineCount; i++) {
                    mLineBaselines[i] = mLineBaselines[i] + offsetY; // 计算基于全部的偏移
                }
                // 箭头与最后一行文字垂直居中
                mArrowY = (mLineBaselines[lineCount - 1] + mFontMetrics.descent + mLineBaselines[lineCount - 1] + mFontMetrics.ascent) / 2 - mArrowDrawable.getBounds().bottom / 2;
            } catch (Exception e) { // 计算失败时交给系统绘制
                // Any failure in this pass drops both arrays, so onDraw hands drawing to
                // super.onDraw.
                mLineTexts = null;
                mLineBaselines = null;
            }
        } else {
            // No pass of its own (e.g. the text is now empty): lines cut for an earlier text are
            // dropped, so onDraw leaves drawing to the system.
            mLineTexts = null;
            mLineBaselines = null;
        }
    }

    /**
     * Read only in onDraw and nothing is invalidated here, so the change shows at the next draw.
     */
    public void setNeedDrawArrow(boolean needDrawArrow) {
        mNeedDrawArrow = needDrawArrow;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // On a fixed-size view TextView only invalidates for new text; the lines drawn below are
        // cut in onLayout, so a layout pass is asked for before the next draw.
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mLineTexts != null && mLineBaselines != null) {
            // Loops over getLineCount(), which the arrays were sized to in the last onLayout.
            int counts = getLineCount();
            for (int i = 0; i < counts; i++) {
                canvas.drawText(mLineTexts[i], 0, mLineBaselines[i], getPaint());
                if (i == counts - 1 && mArrowDrawable != null && mNeedDrawArrow) {
                    canvas.save();
                    // The arrow sits flush with the right edge at mArrowY; save and restore keep
                    // the translation from shifting later drawing.
                    canvas.translate(getWidth() - mArrowDrawable.getBounds().width(), mArrowY);
                    mArrowDrawable.draw(canvas);
                    canvas.restore();
                }
            }
        } else {
            super.onDraw(canvas);
        }
    }

}
