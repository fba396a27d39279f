/*
 * Sizes and draws an inline drawable so that fixed blank space sits on both sides of it: the
 * reported width grows by the margins and paddings, and drawing starts after the left ones, which
 * leaves the right ones empty. setIconSize makes the drawable a square, and those bounds are the
 * width and height the base span measures.
 */
package by;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * An image in a line of circle (community) text: an avatar or an emoticon, with space kept on its
 * left and right.
 */
public class CircleImageSpan extends DynamicDrawableSpan {

    private final Drawable mDrawable;
    private final String mSource;
    /**
     * Holds the last size given to setIconSize; layout reads the drawable's bounds, not this
     * field.
     */
    protected int iconSize;
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mMarginLeft;
    private int mMarginRight;

    public CircleImageSpan(Drawable drawable, int verticalAlignment) {
        this(drawable, null, verticalAlignment);
    }

    public CircleImageSpan(Drawable drawable, String source, int verticalAlignment) {
        super(verticalAlignment);
        mDrawable = drawable;
        mSource = source;
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }

    /** The text the image stands for. */
    public String getSource() {
        return mSource;
    }

    public void setPadding(int left, int right) {
        mPaddingLeft = left;
        mPaddingRight = right;
    }

    public void setMargin(int left, int right) {
        mMarginLeft = left;
        mMarginRight = right;
    }

    public void setIconSize(int size) {
        iconSize = size;
        if (mDrawable != null) {
            mDrawable.setBounds(0, 0, size, size);
        }
    }

    /**
     * Only the width grows, by both margins and both paddings: a 40-pixel drawable with margins 4
     * and 4 and paddings 2 and 2 reports 40 + 4 + 2 + 2 + 4 = 52 pixels.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return super.getSize(paint, text, start, end, fm) + mMarginLeft + mPaddingLeft + mPaddingRight + mMarginRight;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Shifting x by the left margin and padding (6 in the example above) puts the drawable
        // inside the reserved width and leaves the right-hand 6 pixels blank.
        super.draw(canvas, text, start, end, x + mMarginLeft + mPaddingLeft, top, y, bottom, paint);
    }
}
