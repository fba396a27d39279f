/*
 * ViewPager that a global APP flag can tell to ignore a swipe, and that moves itself vertically in
 * one of two modes. While the flag is off, no touch is intercepted, and the next non-move event
 * switches the flag back on. In spread mode the translation follows a positive offset. Otherwise
 * it follows a scroll value clamped between 0 and mScrollTag, and reaching the tag returns to
 * spread mode.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * <p>Viewpager 的复写，主要是拦截MotionEvent.</p>
 * <p>增加了一个标志，用于控制拦截滑动事件还是传递给子View处理.</p>
 */
public class InterceptScrollViewPager extends ViewPager {
    private float mOffset;
    private float mScroll;
    // 是否可以下拉
    private boolean mIsCanSpread = true;
    public int mScrollTag;

    public InterceptScrollViewPager(Context context) {
        super(context);
        init(context);
    }

    public InterceptScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // 50 dp less one pixel; at a density of 3 that is 149 px.
        mScrollTag = Util.dipToPixel(getResources(), 50) - 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        // 不允许向右滑动的情况下直接返回false
        if (!APP.getEnableScrollToRigh()) {
            // A down, up or cancel event while the flag is off re-enables it, so the block ends at
            // the next non-move event.
            if (ev.getAction() != MotionEvent.ACTION_MOVE) {
                APP.setEnableScrollToRight(true);
            }

        } else {
            try {
                intercept = super.onInterceptTouchEvent(ev);
            } catch (Throwable e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean scroll = true;
        if (!APP.getEnableScrollToRigh()) {
            if (ev.getAction() != MotionEvent.ACTION_MOVE) {
                APP.setEnableScrollToRight(true);
                // While blocked, moves are consumed without paging; only the up event is passed to
                // the superclass.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    scroll = super.onTouchEvent(ev);
                }
            }
        } else {
            try {
                scroll = super.onTouchEvent(ev);
            } catch (Throwable e) {
                if (e != null) {
                    e.printStackTrace();
                }
                scroll = false;
            }
        }
        return scroll;
    }

    /**
     * This override and the two below only widen protected ViewGroup methods to public; behaviour
     * is the superclass's.
     */
    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params,
                                   boolean preventRequestLayout) {
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning false means the pager never defers to a child that can scroll horizontally, so
        // a swipe pages even over such children.
        return false;
    }

    @Override
    public void detachViewFromParent(View child)
    {
        super.detachViewFromParent(child);
    }
    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params)
    {
        super.attachViewToParent(child, index, params);
    }

    public void setOffset(float offset) {
        mOffset = offset;
        // Outside spread mode the offset is only stored; it is applied if setIsCanSpread(true)
        // later switches back.
        if (mOffset > 0 && mIsCanSpread) {
            setTranslationY(offset);
        } else if (mIsCanSpread) {
            setTranslationY(0f);
        }
    }

    public float getScrollOffset() {
        if (!mIsCanSpread) {
            return mScroll;
        }
        return 0;

    }

    public void setScrollTo(float offset) {
        mScroll = offset;
        if (mScroll < 0) {
            mScroll = 0;
        }
        // Reaching the tag switches back to spread mode with the offset at the tag: with a tag of
        // 149, setScrollTo(200) leaves both values and the translation at 149.
        if (mScroll >= mScrollTag) {
            mScroll = mScrollTag;
            mOffset = mScrollTag;
            mIsCanSpread = true;
        }
        resetTranslationY();
    }

    public boolean isCanSpread() {
        return mIsCanSpread;
    }

    public void setIsCanSpread(boolean isCanSpread) {
        mIsCanSpread = isCanSpread;
        // Entering spread mode drops the scroll value, so a later return to scroll mode starts
        // from 0.
        if (mIsCanSpread) {
            mScroll = 0;
        }
        resetTranslationY();
    }

    private void resetTranslationY() {
        if (mOffset > 0 && mIsCanSpread) {
            setTranslationY(mOffset);
        } else if (mScroll > 0 && !mIsCanSpread) {
            setTranslationY(mScroll);
        } else {
            setTranslationY(0f);
        }
    }

    public boolean isScrollTop() {
        // True only in scroll mode while the scroll value is still below the tag.
        return !mIsCanSpread && !(mScroll >= mScrollTag);
    }

    public float getOffset() {
        float offset = 0;
        if (mOffset > 0 && mIsCanSpread) {
            offset = mOffset;
        } else if (mScroll > 0 && !mIsCanSpread) {
            offset = mScroll;
        }
        return offset;
    }
}
