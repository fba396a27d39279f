/*
 * Stretches the child sideways only when the scroll position is already at an end and the finger
 * pulls further, by moving the child's layout rather than scrolling. The unstretched layout is
 * remembered on the first stretch of a drag and restored on release with a short slide back; every
 * event still reaches HorizontalScrollView.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;

/**
 * The horizontal twin of ReboundScrollView: at the left or right end the child follows a third of
 * the finger movement and snaps back on release.
 */
public class ReboundScrollViewHorizontal extends HorizontalScrollView {

    private float lastTouchX;
    private final Rect originalRect = new Rect();

    public ReboundScrollViewHorizontal(Context context) {
        super(context);
    }

    public ReboundScrollViewHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The down event is recorded here because onInterceptTouchEvent sees it even when a
            // child consumes it, so the first move has a start point.
            lastTouchX = ev.getX();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View contentView = getChildCount() > 0 ? getChildAt(0) : null;
        if (contentView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    final float nowX = ev.getX();
                    // Positive deltaX means the finger moved right; a third of it, cut by integer
                    // division, moves the child, so a 7 px step moves it 2 px and steps under 3 px
                    // move nothing.
                    int deltaX = (int) (nowX - lastTouchX);
                    if (deltaX != 0 && isAtEdge(contentView, deltaX)) {
                        if (originalRect.isEmpty()) {
                            originalRect.set(contentView.getLeft(), contentView.getTop(),
                                    contentView.getRight(), contentView.getBottom());
                        }
                        contentView.layout(contentView.getLeft() + deltaX / 3, contentView.getTop(),
                                contentView.getRight() + deltaX / 3, contentView.getBottom());
                    }
                    // Updated on every move, edge or not, so deltas stay per event.
                    lastTouchX = nowX;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!originalRect.isEmpty()) {
                        // The layout snaps back at once while the animation starts offset by the
                        // stretch and slides to zero over 200 ms, so the child appears to glide
                        // home; emptying the rect ends the stretch.
                        TranslateAnimation ta = new TranslateAnimation(contentView.getLeft() - originalRect.left, 0, 0, 0);
                        ta.setDuration(200);
                        contentView.startAnimation(ta);
                        contentView.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
                        originalRect.setEmpty();
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtEdge(View contentView, int deltaX) {
        // offset is the largest scroll: a 1500 px child in a 1000 px view gives 500, so at scrollX
        // 500 a leftward pull (deltaX < 0) counts as past the right end.
        int offset = Math.max(0, contentView.getMeasuredWidth() - getWidth());
        int scrollX = getScrollX();
        return (scrollX == 0 && deltaX > 0) || (scrollX >= offset && deltaX < 0);
    }
}
