/*
 * A full-screen horizontal pager that lays its visible children side by side and snaps between
 * them. The drag handling is replaced with one that feeds a VelocityTracker. On release, the
 * finger's speed picks the previous screen, the next screen or the nearest one, and snapToScreen
 * animates there and notifies the OnChangeViewListener. On each down and move it also passes
 * APP.setEnableScrollToRight whether the user is on screen 0 and pulling rightwards.
 */
package com.torbedor.iReader.ui.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.torbedor.iReader.app.APP;

public class ScrollerFullScreenHorizontal extends AbsHScroller
{
    /** 滚动的屏幕数量 */
    private int screenCount;
    private int currentScreen = 0; // 当前屏幕
    private OnChangeViewListener changeListener;
    private VelocityTracker velocityTracker;

    public ScrollerFullScreenHorizontal(Context context)
    {
        super(context);
    }

    public ScrollerFullScreenHorizontal(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollerFullScreenHorizontal(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int childLeft = 0;
        final int count = getChildCount();
        screenCount = 0;
        for (int i = 0; i < count; i++)
        {
            final View childView = getChildAt(i);
            if (childView == null || childView.getVisibility() == View.GONE)
            {
                continue;
            }
            final int childWidth = childView.getMeasuredWidth();
            if (maxHorizontalLength == 0)
            {
                // If no limit has been set, half the width of the first visible child is used, for
                // example 540 for a 1080 px child. The same number later serves as a speed
                // threshold in px/s and as the rounding offset in snapToNearestScreen.
                maxHorizontalLength = childWidth >> 1;
            }
            // Each child's left edge is the sum of the widths before it, so screen i starts at
            // scrollX i x width.
            childView.layout(childLeft, 0, childLeft + childWidth, childView.getMeasuredHeight());
            childLeft += childWidth;
            screenCount++;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            // Each child is measured with the parent's own specs, so every child takes the full
            // width.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        // Keeps the scroll lined up with the current screen after a measure. For example, screen 2
        // at width 1080 scrolls to 2160.
        scrollTo(currentScreen * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        final float eventX = event.getX();

        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN)
        {
            // A down clears the flag. After that, only a rightward finger move on screen 0 sets
            // it.
            APP.setEnableScrollToRight(false);
            lastTouchX = eventX;
        }
        else if (action == MotionEvent.ACTION_MOVE)
        {
            int deltaX = (int) (lastTouchX - eventX);
            lastTouchX = eventX;

            boolean enable = currentScreen == 0 && deltaX < 0;
            APP.setEnableScrollToRight(enable);
        }
        // The base class still decides whether the gesture is taken from the children.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final float eventX = event.getX();
        final float eventY = event.getY();
        final int action = event.getAction();
        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
            if (velocityTracker == null)
            {
                // The tracker is created on the down event only if none exists, and the down is
                // recorded only in that case.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
            }
            if (!scroller.isFinished())
            {
                abortScroll();
            }
            lastTouchX = eventX;
            APP.setEnableScrollToRight(false);
            break;
        case MotionEvent.ACTION_UP:

            // computeCurrentVelocity(1000) gives px/s, and the value is positive when the finger
            // is moving right.
            int velocityX = 0;
            if (velocityTracker != null)
            {
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                velocityX = (int) velocityTracker.getXVelocity();
            }
            // With one screen or none there is nothing to snap between, so the release is ignored.
            if (screenCount > 1)
            {
                onSwipeRelease(action, (int) eventX, (int) eventY, velocityX);
            }
            resetTouchState();
            recycleVelocityTracker();
            break;
        case MotionEvent.ACTION_CANCEL:
            if (screenCount > 1)
            {
                // A cancel has no usable velocity, so the position alone decides the target
                // screen.
                snapToNearestScreen();
            }
            resetTouchState();
            recycleVelocityTracker();
            break;
        case MotionEvent.ACTION_MOVE:
            int deltaX = (int) (lastTouchX - eventX);
            // Caching is switched on for each move, and computeScroll in the base class turns it
            // off again.
            setChildrenDrawingCache(true);
            if (screenCount > 1)
            {
                if (canScroll(getScrollX(), getScrollY(), eventX, eventY, deltaX))
                {
                    if (velocityTracker == null)
                    {
                        velocityTracker = VelocityTracker.obtain();
                    }
                    velocityTracker.addMovement(event);
                    // lastTouchX advances only when a step is applied, so refused motion at an
                    // edge adds up. For example, pulling right 50 px on screen 0 and then back
                    // left 20 px still gives a deltaX of -30, which stays refused.
                    lastTouchX = eventX;
                    this.scrollBy(deltaX, 0);
                }
            }
            // deltaX < 0 means the finger moved right.
            boolean enable = currentScreen == 0 && deltaX < 0;
            APP.setEnableScrollToRight(enable);
            break;
        }
        return true;
    }

    /**
     * 
     * 释放速度追踪器
     * 
     */
    protected void recycleVelocityTracker()
    {
        if (velocityTracker != null)
        {
            // After recycle the tracker must not be used again, so the field is nulled for the
            // next down.
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    protected void onSwipeRelease(int action, int x, int y, int scrollLength)
    {
        // 要么向左拉
        // 要么向右拉
        if (scrollLength > maxHorizontalLength && currentScreen > 0)
        {
            snapToScreen(currentScreen - 1);
        }
        else if (scrollLength < -maxHorizontalLength && currentScreen < screenCount - 1)
        {
            snapToScreen(currentScreen + 1);
        }
        else
        {
            snapToNearestScreen();
        }
    }

    public void snapToScreen(int whichScreen)
    {
        // Clamps the target into the range 0 to screenCount - 1.
        whichScreen = Math.max(0, Math.min(whichScreen, screenCount - 1));
        final int scrollX = getScrollX();
        int scrollXCount = whichScreen * screenWidth;
        if (scrollX != scrollXCount)
        {
            final int delta = getWidth() * whichScreen - scrollX;
            // The duration equals the pixel distance in ms, so a 1080 px snap takes 1080 ms.
            startScrollX(scrollX, delta, Math.abs(delta));
            // currentScreen changes and the listener is told as soon as the animation starts, not
            // when it finishes.
            currentScreen = whichScreen;
            if (null != changeListener)
            {
                changeListener.onViewChanged(currentScreen, getChildAt(currentScreen));
            }
        }
        else if (null != changeListener)
        {
            // A tap back onto a screen that is already lined up is reported as a reselect only
            // when scrollX is not 0.
            if (scrollX != 0)
            {
                changeListener.onViewReselected(getChildAt(currentScreen));
            }
        }
    }

    public void snapToNearestScreen()
    {
        int x = getScrollX();
        int width = maxHorizontalLength;
        // Adding half a screen before dividing rounds to the nearest screen when the limit is half
        // the width. For example, with width 1080 and offset 540, scrollX 1700 gives 2240 / 1080 =
        // 2, while scrollX 1500 gives 2040 / 1080 = 1.
        int destScreen = (width + x) / screenWidth;

        snapToScreen(destScreen);
    }

    @Override
    protected boolean canScroll(int currScrollX, int currScrollY, float offsetX, float offsetY,
            int scrollLength)
    {
        // Refuses a rightward drag at or before the first screen and a leftward drag at or past
        // the last screen. The last screen is found from getChildCount, which also counts GONE
        // children.
        if ((currScrollX <= 0 && scrollLength < 0)
                || (currScrollX >= (getChildCount() - 1) * screenWidth && scrollLength > 0))
        {
            return false;
        }

        return true;
    }

    public void setOnChangeViewListener(OnChangeViewListener li)
    {
        changeListener = li;
    }

    public int getCurrentScreen()
    {
        return currentScreen;
    }

    public int getScreenCount()
    {
        return screenCount;
    }

}
