/*
 * A ScrollView that lets its single child be dragged past the top or bottom edge at a third of
 * finger speed, then slides it back on release. The first overscrolling move saves the child's
 * resting bounds in originalRect, and rebound restores them and empties the rect, so a non-empty
 * originalRect means a rebound is pending. lastTouchY is set on ACTION_DOWN in
 * onInterceptTouchEvent and advanced on every move in handleTouchEvent, so each move is measured
 * against the previous event.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class ReboundScrollView extends ScrollView {
    /**
     * First child, captured after inflation; it stays null when the layout has no child, and
     * onTouchEvent then skips the rebound handling.
     */
    private View contentView;
    public static final String TAG         = "ReboundScrollView";
    private float               lastTouchY;
    /**
     * The child's bounds before it was displaced; empty means the child is at rest.
     */
    private Rect                originalRect  = new Rect();
    private GestureDetector     gestureDetector;

    public ReboundScrollView(Context context) {
        super(context);
        initGestureDetector();
    }

    public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }

    public ReboundScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestureDetector();
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            // True for mostly vertical scrolls, e.g. distanceX 2 and distanceY 10.
            return Math.abs(distanceX) < Math.abs(distanceY);
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = ev.getY();
        }
        // Intercepts when the detector sees a vertical scroll and the content exactly fits the
        // view (a case where the plain ScrollView cannot scroll), or whenever ScrollView itself
        // would intercept.
        return (gestureDetector.onTouchEvent(ev) && contentView.getMeasuredHeight() == getHeight()) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (contentView != null) {
            handleTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    public void handleTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                final float nowY = event.getY();
                // Positive when the finger moves down.
                int deltaY = (int) (nowY - lastTouchY);
                if (Math.abs(deltaY) != 0) {
                    // The child moves only when pulled down at the top, pushed up at the bottom,
                    // or when the content fits the view exactly.
                    if (isAtEdge(deltaY) || isContentFitScreen()) {
                        // Saved only on the first displacement, so later moves don't overwrite the
                        // resting position.
                        if (originalRect.isEmpty()) {
                            originalRect.set(contentView.getLeft(), contentView.getTop(),
                                    contentView.getRight(), contentView.getBottom());
                        }
                        // Integer division by 3: a 30 px finger move shifts the child 10 px, and
                        // moves of 1 or 2 px shift it by nothing.
                        contentView.layout(contentView.getLeft(), contentView.getTop() + deltaY / 3,
                                contentView.getRight(), contentView.getBottom() + deltaY / 3);

                    }
                }
                lastTouchY = nowY;
                break;
            case MotionEvent.ACTION_UP:
                if (hasMoved()) {
                    rebound();
                }
        }
    }

    public void rebound() {
        // The Y deltas are read before the child is laid back, so the animation starts from the
        // displaced top.
        TranslateAnimation ta = new TranslateAnimation(0, 0, contentView.getTop(), originalRect.top);
        ta.setDuration(200);
        contentView.startAnimation(ta);
        contentView.layout(originalRect.left, originalRect.top,
                originalRect.right, originalRect.bottom);
        // Emptying the rect clears the pending state, so the next overscroll records fresh bounds.
        originalRect.setEmpty();
    }

    public boolean hasMoved() {
        return !originalRect.isEmpty();
    }

    private boolean isAtEdge(int deltaY){
        // The largest scroll offset, e.g. a 1500 px child in a 1000 px view gives 500, so the
        // bottom edge is reached at scrollY 500.
        int offset = contentView.getMeasuredHeight() - getHeight();
        int scrollY = getScrollY();
        return (scrollY == 0 && deltaY > 0) || (scrollY == offset && deltaY < 0);
    }

    private boolean isContentFitScreen() {
        return contentView.getMeasuredHeight() == getHeight();
    }

}
