/*
 * Forces one fixed duration onto every scroll a ViewPager asks for; the duration defaults to 250
 * ms and can be changed.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller for a ViewPager whose page scrolls always last the duration set here.
 */
public class ZYViewPagerScroller extends Scroller {

    private int duration = 250;

    public ZYViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setZYDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
        // The caller's duration is dropped: a scroll the pager asks to run for 600 ms still runs
        // for 250 ms.
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
