/*
 * Draws a row of dots for a ViewPager and passes the pager's page-change events on to an optional
 * listener. setViewPager registers this view on the pager and reads its current page;
 * onPageSelected, setCurrentItem and onTouchDown keep mCurrentPage in step. When setDisplaySubs
 * gives group sizes, onDraw finds the group that holds the current page and draws only that
 * group's dots, marking the page's index within it. Otherwise it draws one dot per adapter page.
 * The height is fixed by the dot size and the gap.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.tools.Util;

import java.util.List;

/**
 * Dots under a ViewPager whose pages are grouped (one group per emoticon pack): only the pages
 * of the current page's group are shown, the current one filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRadius;
    private final int mGap;
    private ViewPager mViewPager;
    /**
     * Receives every pager event after this view has handled it, so the owner registers here
     * rather than on the pager.
     */
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Group sizes in page order; null or empty means one flat group over all pages.
     */
    private List<Integer> mSubs;
    private int mCurrentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = Util.dipToPixel(context, 3);
        mGap = Util.dipToPixel(context, 8);
    }

    public void setViewPager(ViewPager viewPager) {
        // Setting the same pager again does nothing, so the listener is never added twice.
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        // The pager is used at once, so a null pager throws here.
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /** The page count of each group, in page order. */
    public void setDisplaySubs(List<Integer> subs) {
        mSubs = subs;
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (mViewPager != null) {
            // Jumps without animation; mCurrentPage is set directly too, so the dots update even
            // with no pager attached.
            mViewPager.setCurrentItem(item, false);
        }
        mCurrentPage = item;
        invalidate();
    }

    /** A touch is starting on the pager: the dots follow the page it starts from. */
    public void onTouchDown(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mViewPager != null && mCurrentPage != mViewPager.getCurrentItem()) {
            mCurrentPage = mViewPager.getCurrentItem();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for one dot diameter plus one gap inside the vertical padding: a 3 dp radius and an
        // 8 dp gap give 14 dp.
        int height = getPaddingTop() + getPaddingBottom() + mRadius * 2 + mGap;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count;
        int index;
        // Without groups every adapter page gets a dot; with no pager or no adapter the count is 0
        // and nothing is drawn.
        if (mSubs == null || mSubs.isEmpty()) {
            count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
            index = mCurrentPage;
        } else {
            index = mCurrentPage;
            count = 0;
            // Subtracts each group's size until the page falls inside a group. Example: groups [4,
            // 3, 5] and page 6: 6 ≥ 4 leaves index 2, and 2 < 3, so the 3 dots of the second group
            // are drawn with dot 2 filled.
            for (Integer sub : mSubs) {
                // A null entry counts as an empty group.
                count = sub == null ? 0 : sub;
                if (index < count) {
                    break;
                }
                index -= count;
            }
        }
        // A single dot, or none, is not drawn.
        if (count <= 1) {
            return;
        }
        // Distance between the centres of neighbouring dots.
        float step = mRadius * 2 + mGap;
        // Centres the row: the first-to-last span is (count - 1) × step, and the width left over
        // is split evenly on both sides.
        float startX = (getWidth() - (count - 1) * step) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // Darker grey marks the current page and lighter grey marks the others.
            mPaint.setColor(i == index ? Color.argb(255, 150, 150, 150) : Color.argb(255, 215, 215, 215));
            canvas.drawCircle(startX + i * step, cy, mRadius, mPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
