/*
 * A ScrollView that declines to intercept gestures whose total sideways movement exceeds their
 * vertical movement. It paints the band that opens above the content when scrollY goes negative in
 * a configurable color. It also reports scrollY to a listener on every draw.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ZYScrollView extends ScrollView {

    private float lastX = 0;
    private float lastY = 0;
    /**
     * Running totals of absolute movement since the last ACTION_DOWN, which resets them.
     */
    private float totalDeltaY = 0;
    private float totalDeltaX = 0;
    private int topBgColor;
    private Paint topPaint;
    private OnScrollListener scrollListener;

    public interface OnScrollListener {
        void onScroll(int scrollY);
    }

    public ZYScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        topPaint = new Paint();
        topPaint.setAntiAlias(true);
        // topBgColor still holds the int default 0 here; setTopBgColor replaces it.
        topPaint.setColor(topBgColor);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ScrollView#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                totalDeltaX = 0;
                totalDeltaY = 0;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:

                float curX = ev.getX();
                float curY = ev.getY();
                float moveX = Math.abs(curX - lastX);
                float moveY = Math.abs(curY - lastY);
                totalDeltaX += moveX;
                totalDeltaY += moveY;
                lastX = curX;
                lastY = curY;
                // Totals cover the whole gesture: moves of (5,2) then (4,3) give 9 against 5, so
                // false is returned without asking ScrollView's own interception.
                if (totalDeltaX > totalDeltaY) {
                    // 事件判定为ACTION_MOVE及处理水平拖动，交给父控件处理
                    return false;
                }

                break;

            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // scrollY is negative only when the content is pulled below its top; the rectangle spans
        // from scrollY to 0 in content coordinates, so scrollY -40 paints a 40-pixel band.
        if (getScrollY() < 0) {
            canvas.drawRect(0, getScrollY(), getWidth(), 0, topPaint);
        }
        if (scrollListener != null) {
            // Runs on every draw, not only on scroll changes, so the listener can receive the same
            // value many times.
            scrollListener.onScroll(getScrollY());
        }
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.scrollListener = onScrollListener;
    }

    public void setTopBgColor(int color) {
        this.topBgColor = color;
        topPaint.setColor(topBgColor);
        invalidate();
    }
}
