/*
 * Image view that accepts a tap only inside an inner area inset by a margin on every side, and
 * only when the finger moves less than a widened slop between down and up. A down outside the
 * inset returns false, so this view does not take the gesture. An up inside both the slop and the
 * inset calls performClick, which runs whatever click listener the owner set.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.torbedor.iReader.app.APP;

public class CatgImageView extends AppCompatImageView {
    public CatgImageView(Context context) {
        super(context);
        init();
    }

    public CatgImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CatgImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private int downX;
    private int downY;
    /**
     * Largest travel in pixels, on each axis, that still counts as a tap. It is 1.5 times the
     * system slop in integer math, so a scaled slop of 16 gives 24.
     */
    private int touchSlop;

    /**
     * Width of the border along each edge; touches in this border are ignored.
     */
    private int margin;

    private void init() {
        margin = PrefConfig.bottomGap;
        touchSlop = ViewConfiguration.get(APP.getAppContext()).getScaledTouchSlop() * 3 / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                if (downX > margin && downX < getWidth() - margin &&
                        downY > margin && downY < getHeight() - margin) {
                    ret = true;
                } else {
                    ret = false;
                }
                break;

            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                float upY = event.getY();
                float distX = Math.abs(upX - downX);
                float distY = Math.abs(upY - downY);
                if ((distX < touchSlop && distY < touchSlop)) {
                    if (upX > margin && upX < getWidth() - margin &&
                            upY > margin && upY < getHeight() - margin) {
                        performClick();
                    } else {
                        ret = false;
                    }
                } else {
                    ret = false;
                }
                break;

            // Move, cancel and any other actions go to the base handling.
            default:
                ret = super.onTouchEvent(event);
                break;
        }

        return ret;
    }
}
