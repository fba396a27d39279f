/*
 * A HorizontalScrollView that reports through APP.setEnableScrollToRight whether the current
 * gesture drags rightward while the view sits at its left edge. The intercept and touch handlers
 * do the same bookkeeping on a shared lastX, then return the superclass result, so scrolling
 * itself is unchanged. setIntercept turns the bookkeeping off.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.torbedor.iReader.app.APP;

public class ZYHorizontalScrollView extends HorizontalScrollView {

    // 触摸的X
    protected float lastX;
    /**
     * When false, both touch methods go straight to the superclass.
     */
    private boolean intercept = true;

    public ZYHorizontalScrollView(Context context) {
        super(context);
    }

    public ZYHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZYHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIntercept(boolean isFlag) {
        intercept = isFlag;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!intercept) {
            return super.onInterceptTouchEvent(event);
        }

        float eventFloatX = event.getX();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts with the flag cleared.
                APP.setEnableScrollToRight(false);
                lastX = eventFloatX;
                break;
            case MotionEvent.ACTION_MOVE:
                // Negative when the finger moves right; e.g. lastX 100 and x 130 give -30, which
                // at scrollX 0 sets the flag, and nothing clears it again before the next
                // ACTION_DOWN.
                int deltaX = (int) (lastX - eventFloatX);
                lastX = eventFloatX;
                int scrollX = getScrollX();
                if (scrollX == 0 && deltaX < 0) {
                    APP.setEnableScrollToRight(true);
                }
                break;
        }
        return super.onInterceptTouchEvent(event);// 注意这句代码的位置
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!intercept) {
            return super.onTouchEvent(event);
        }

        float eventFloatX = event.getX();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                APP.setEnableScrollToRight(false);
                lastX = eventFloatX;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = (int) (lastX - eventFloatX);
                lastX = eventFloatX;
                int scrollX = getScrollX();
                if (scrollX == 0 && deltaX < 0) {
                    APP.setEnableScrollToRight(true);
                }
                break;
        }
        return super.onTouchEvent(event);// 注意这句代码的位置
    }
}
