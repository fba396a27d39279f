/*
 * A TextView whose left padding is widened by 16 dp to leave room for a dot. setSortMode compares
 * the view's Integer tag with a mode, stores the result and mirrors it in the selected state.
 * onDraw then paints a 3 dp dot in the current text colour, centred in that reserved space.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

/**
 * An entry of the bookshelf sort menu: its tag is the sort mode it stands for, and a small circle
 * before the text marks the entry whose mode is the current one.
 */
public class BSCircleTagTextView extends TextView {

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRadius;
    private final int mCircleSpace;
    private boolean mIsCurrent;

    public BSCircleTagTextView(Context context) {
        this(context, null);
    }

    public BSCircleTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = Util.dipToPixel(context, 3);
        mCircleSpace = Util.dipToPixel(context, 16);
        // Added on top of any padding from XML, so the dot's space sits before the text.
        setPadding(getPaddingLeft() + mCircleSpace, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    /**
     * Marks this entry when its tag equals the given sort mode.
     */
    public void setSortMode(int mode) {
        Object tag = getTag();
        // A missing or non-Integer tag never matches, so the entry is cleared.
        mIsCurrent = tag instanceof Integer && (Integer) tag == mode;
        // The selected state lets a state-list text colour change with it, and the dot takes that
        // colour.
        setSelected(mIsCurrent);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsCurrent) {
            mCirclePaint.setColor(getCurrentTextColor());
            // Middle of the 16 dp strip, 8 dp left of where the text begins.
            float cx = getPaddingLeft() - mCircleSpace / 2f;
            canvas.drawCircle(cx, getHeight() / 2f, mRadius, mCirclePaint);
        }
    }
}
