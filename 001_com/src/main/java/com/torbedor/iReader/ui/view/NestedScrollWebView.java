/*
 * Passes vertical drags on this web view to a nested scrolling parent before the view's own
 * handling sees them. A down event starts a vertical nested scroll and clears the drag flag. Moves
 * past the touch slop are offered to the parent through dispatchNestedPreScroll. Up or cancel
 * stops the nested scroll. Every event is then passed to the superclass, so interception is left
 * to it.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.torbedor.iReader.online.ui.ProgressWebView;

 public class NestedScrollWebView extends ProgressWebView implements NestedScrollingChild {

    /**
     * Reused out-arrays for dispatchNestedPreScroll. Index 1 receives this view's vertical shift
     * and the vertical distance the parent consumed.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    public NestedScrollWebView(Context context) {
        super(context);
        init(context);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NestedScrollWebView(Context context, boolean enableJavascriptInterface) {
        super(context, enableJavascriptInterface);
        init(context);
    }

    private float lastMotionY;
    private int touchSlop;
    private boolean isBeingDragged = false;

    /**
     * Each constructor calls this, so touchSlop holds the device's scaled slop in pixels before
     * any touch arrives.
     */
    private void init(Context context) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastMotionY = event.getY();
                isBeingDragged = false;

                // important! starts NestedScrollingChild nested scrolling
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final float y = event.getY();
                // Positive when the finger moves up: the previous tracked Y minus the current Y.
                int deltaY = (int) (lastMotionY - y);

                // check if user has begun dragging (the vertical drag
                // exceeds the touch slop)
                if (!isBeingDragged && Math.abs(deltaY) > touchSlop) {
                    isBeingDragged = true;
                    if (deltaY > 0) {
                        deltaY -= touchSlop;
                    } else {
                        deltaY += touchSlop;
                    }
                }

                // let the nested scrolling parent consume part of the scroll first
                if (isBeingDragged) {
                    if (dispatchNestedPreScroll(0, deltaY, scrollConsumed,
                            scrollOffset)) {
                        // the parent consumed some of the scroll; adjust the
                        // tracked position and the event by it
                        lastMotionY = y - scrollOffset[1];
                        deltaY = deltaY - scrollConsumed[1];
                        event.offsetLocation(0, scrollConsumed[1]);
                    } else {
                        // lastMotionY is only updated while dragging, so before the slop is
                        // crossed the check measures the whole travel since the down event.
                        lastMotionY = y;
                    }
                }
                break;
            }
            // Up falls through to cancel, so both end the nested scroll and reset the drag flag.
            case MotionEvent.ACTION_UP:
                // important! finish nested scrolling gesture
            case MotionEvent.ACTION_CANCEL: {
                stopNestedScroll();
                isBeingDragged = false;
                break;
            }
        }

        return super.onInterceptTouchEvent(event);
    }
}
