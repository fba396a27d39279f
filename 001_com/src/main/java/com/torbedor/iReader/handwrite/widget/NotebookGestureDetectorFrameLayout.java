/*
 * Reports four-way swipe directions on a FrameLayout to a registered listener. Every touch event
 * reaching dispatchTouchEvent is first handed to a GestureDetector and then dispatched normally,
 * so children keep receiving touches. The fling callback classifies the swipe by its dominant
 * velocity axis and calls DirectionListener.onDirection with one of the DIRECTION_ constants.
 */
package com.torbedor.iReader.handwrite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 手势监听布局 用于监听左右上下4个方向
 */

public class NotebookGestureDetectorFrameLayout extends FrameLayout{
    public static int DIRECTION_LEFT = 1;
    public static int DIRECTION_RIGHT = 2;
    public static int DIRECTION_UP = 3;
    public static int DIRECTION_DOWN = 4;

    /**
     * Field initializers run after the FrameLayout constructor has stored the context, so
     * getContext() is usable here; the slop is in pixels scaled for the display density.
     */
    private int doubleTapSlop = ViewConfiguration.get(getContext()).getScaledDoubleTapSlop();
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float dx = e1.getX() - e2.getX();
            float dy = e1.getY() - e2.getY();

            // Flings whose straight-line travel between down and up is below the slop are ignored.
            // The larger velocity magnitude picks the axis, so vx = -1200, vy = 300 reports LEFT,
            // while equal magnitudes report nothing.
            if (Math.hypot(dx, dy) >= doubleTapSlop) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityX > 0) {
                        // right 往右边滑动
                        if (directionListener != null) {
                            directionListener.onDirection(NotebookGestureDetectorFrameLayout.DIRECTION_RIGHT);
                        }
                    } else if (velocityX < 0) {
                        // left
                        if (directionListener != null) {
                            directionListener.onDirection(NotebookGestureDetectorFrameLayout.DIRECTION_LEFT);
                        }
                    }
                } else if (Math.abs(velocityX) < Math.abs(velocityY)) {
                    if (velocityY > 0) {
                        // down 往下滑动
                        if (directionListener != null) {
                            directionListener.onDirection(NotebookGestureDetectorFrameLayout.DIRECTION_DOWN);
                        }
                    } else if (velocityY < 0) {
                        // up 往上划
                        if (directionListener != null) {
                            directionListener.onDirection(NotebookGestureDetectorFrameLayout.DIRECTION_UP);
                        }
                    }
                }
            }
            // The base listener returns false, so the fling is not marked as consumed.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    });
    private DirectionListener directionListener;

    public NotebookGestureDetectorFrameLayout(Context context) {
        this(context, null);
    }

    public NotebookGestureDetectorFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotebookGestureDetectorFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees the event before children do, and its result is not used to stop
        // dispatch, so flings are detected even when a child handles the touch.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void setDirectionListener(DirectionListener directionListener) {
        this.directionListener = directionListener;
    }

    public interface DirectionListener {
        void onDirection(int direction);
    }
}
