/*
 * A web view that works with an enclosing InterceptScrollViewPager, found once by walking up the
 * ancestors on first attach. It reports its scroll offset and scroll deltas to a listener. When
 * the page is at its top and the user drags downward past half the touch slop, it consumes the
 * move events and drives the pager through setScrollTo instead of scrolling the web content.
 * canScrollUp combines the view's own scroll state with the pager's isScrollTop.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.ui.view.widget.ILibraryTabLinkageItem;
import com.torbedor.iReader.ui.view.widget.OnScrollChangedListener;

public class CustomNestWebView extends CustomWebView implements ILibraryTabLinkageItem {
    private OnScrollChangedListener scrollListener;
    private int scrollY;

    private InterceptScrollViewPager parentViewPager;
    /**
     * Makes the ancestor search run on the first attach only; if no pager is found then,
     * parentViewPager stays null.
     */
    private boolean needsParentLookup = true;
    /**
     * -1 means no pull is in progress; it is reset on down, up and cancel.
     */
    private float pullStartY = -1;
    private float downY;
    private float downX;
    /**
     * Sums of the absolute per-move distances since touch-down, compared to decide whether the
     * drag is mostly vertical.
     */
    private float totalDx;
    private float totalDy;
    private float touchSlop;
    private float downRawY;

    @Override
    public boolean canScrollUp() {
        // When the content itself cannot scroll toward its top, the pager's isScrollTop decides
        // the result.
        boolean isOut = ViewCompat.canScrollVertically(this, -1);
        if (!isOut) {
            if (parentViewPager != null) {
                isOut = parentViewPager.isScrollTop();
            }
        }
        return isOut;
    }

    @Override
    public int getCustomScrollY() {
        return scrollY;
    }

    @Override
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }

    public CustomNestWebView(Context context) {
        super(context);
        initTouchSlop();
    }

    public CustomNestWebView(Context context, boolean isJSSupportInside) {
        super(context, isJSSupportInside);
        initTouchSlop();
    }

    public CustomNestWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    private void initTouchSlop() {
        // Integer division happens before the cast, so a slop of 15 gives 7.0.
        touchSlop = (float) (ViewConfiguration.get(getContext()).getScaledTouchSlop() / 2);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Stored before the listener runs, so getCustomScrollY already returns the new offset
        // inside the callback.
        scrollY = t;

        // The listener receives deltas, not positions.
        if (scrollListener != null) scrollListener.onScrollChanged(this, l - oldl, t - oldt);

        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (needsParentLookup) {
            needsParentLookup = false;
            ViewParent parent = getParent();

            // Stops at the nearest InterceptScrollViewPager in the parent chain.
            while (parent != null) {
                if (parent instanceof InterceptScrollViewPager) {
                    parentViewPager = (InterceptScrollViewPager) parent;
                    return;
                }
                parent = parent.getParent();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean policyTouch = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downRawY = event.getY();
                totalDx = 0;
                totalDy = 0;
                pullStartY = -1;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                totalDx = 0;
                totalDy = 0;
                pullStartY = -1;
                break;
            case MotionEvent.ACTION_MOVE:// 滑动处理
                // downX and downY are moved to the current point at the end of each move, so each
                // event adds only the distance since the previous event.
                totalDx += Math.abs(event.getX() - downX);
                totalDy += Math.abs(event.getY() - downY);

                // The pull needs all of the following: a pager was found, the drag is mostly
                // vertical, the downward distance from touch-down plus the pager's offset exceeds
                // the slop, and the pager is not isCanSpread.
                if (parentViewPager != null
                        && totalDy > totalDx
                        && event.getY() + parentViewPager.getScrollOffset() - downRawY > touchSlop
                        && !parentViewPager.isCanSpread()) {

                    if (scrollListener != null) {
                        // Sends -1, -1 deltas to the listener whenever the pull condition holds.
                        scrollListener.onScrollChanged(this, -1, -1);
                    }

                    // The pull takes over only when the web content is at offset 0. With
                    // pullStartY 100, current Y 160 and pager offset 0, the pager is set to 60.
                    if (computeVerticalScrollOffset() == 0) {
                        policyTouch = true;//拦截滑动事件
                        float currentY = event.getY() + parentViewPager.getScrollOffset(); //实时y坐标
                        if (pullStartY == -1) {
                            pullStartY = event.getY(); //第一次滑动Y坐标
                        }
                        parentViewPager.setScrollTo(currentY - pullStartY);
                    }

                }

                downX = event.getX();
                downY = event.getY();

                // A consumed move is not passed to the WebView, so the content does not scroll
                // during the pull.
                if (policyTouch) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
