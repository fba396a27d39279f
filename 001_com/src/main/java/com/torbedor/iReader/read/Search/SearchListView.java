/*
 * ListView that turns overscroll at either end into load requests for a ScrollListener.
 * onTouchEvent records where a touch went down and where it last moved. onOverScrolled uses the
 * sign of the overscroll, or that finger travel when the sign is zero, to choose between
 * onLoadForward and onLoadBack. With no listener set it only runs the default ListView behaviour.
 */
package com.torbedor.iReader.read.Search;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class SearchListView extends ListView {

    public interface ScrollListener {

        void onLoadForward();

        void onLoadBack();
    }

    private ScrollListener listener = null;

    private float downY = 0, lastY = 0;
    private boolean dragging = false; // 被拖动

    private Object selection = null;

    public SearchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchListView(Context context) {
        super(context);
    }

    public void setSearchListViewListener(ScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the object for getSelection; it sits beside ListView's int overload and does not
     * move the list.
     */
    public void setSelection(Object object) {
        selection = object;
    }

    public Object getSelection() {
        return selection;
    }

    /**
     * True when the last visible child's bottom edge reaches or passes the list's measured height;
     * an empty list returns false.
     */
    public boolean isAtBottom() {
        boolean rv = false;
        int lastItemPos = this.getChildCount();
        if (lastItemPos != 0) {
            View lastItem = getChildAt(lastItemPos - 1);
            int bottom = lastItem.getBottom();
            int height = this.getMeasuredHeight();

            if (bottom >= height) {
                rv = true;
            }
        }
        return rv;
    }

    // 记录触摸的Y坐标，供onOverScrolled在scrollY为0时判断滚动方向
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                Log.e("test scroll", "ACTION_UP: ");
                lastY = y;
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (listener == null) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        } else {
            // A positive scrollY is overscroll past the end of the list, so more results are
            // requested forward; a negative one is past the top.
            if (scrollY > 0) {
                listener.onLoadForward();
            } else if (scrollY < 0) {
                listener.onLoadBack();
            } else if (scrollY == 0) {
                // A downward finger move means pulling at the top, so it loads back: down at 300
                // and last at 420 gives 120. An upward move loads forward, and no travel requests
                // nothing.
                float dist = lastY - downY;
                if (dist > 0) {
                    listener.onLoadBack();
                } else if (dist < 0) {
                    listener.onLoadForward();
                }
            }

            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }
}
