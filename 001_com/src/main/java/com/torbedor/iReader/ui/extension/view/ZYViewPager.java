/*
 * Lets code switch off a ViewPager's swiping while keeping page changes by code. When canScroll is
 * false both touch hooks return false without consulting ViewPager, so the pager never starts a
 * drag and touches go to the page content instead.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off, leaving page changes to code (tabs, menus).
 */
public class ZYViewPager extends ViewPager {

    private boolean canScroll = true;

    public ZYViewPager(Context context) {
        super(context);
    }

    public ZYViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    /**
     * Shows the page at once, without the scroll animation.
     */
    public void setScrollIndex(int index) {
        setCurrentItem(index, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting is skipped entirely when scrolling is off, so a drag can never begin.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here means the pager neither consumes nor tracks the gesture.
        return canScroll && super.onTouchEvent(ev);
    }
}
