/*
 * Side panel window built on AbsWindow. init sets up a gesture detector, dispatchTouchEvent feeds
 * it every touch before the normal dispatch, and a qualifying fling calls close. The enter and
 * close hooks animate the first child as the panel.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.vellelor.xincao.kuaidiankanshu.R;

/**
 * Side panel window: its content slides in from the left edge, slides back out on close, and a
 * leftward fling over it closes it.
 */
public abstract class AbsGestureWindow extends AbsWindow {

    private GestureDetector flingDetector;

    public AbsGestureWindow(Context context) {
        super(context);
    }

    public AbsGestureWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsGestureWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts only when it moves left and travels farther across than up or
                // down; the null check covers a fling whose start event is missing.
                if (e1 != null && e2 != null && velocityX < 0
                        && Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    close();
                    return true;
                }
                return false;
            }
        });
    }

    private View getPanel() {
        // The panel is the first child; with no children this hands null to the animation calls.
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event before the children do and its result is ignored, so
        // children still get every touch, and a fling closes the window even when it starts over a
        // child.
        flingDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onEnterAnimation() {
        onOpenAnimation(getPanel(), AnimationUtils.loadAnimation(getContext(), R.anim.push_right_in));
    }

    @Override
    public void onCloseAnimation() {
        onCloseAnimation(getPanel(), AnimationUtils.loadAnimation(getContext(), R.anim.push_left_out));
    }
}
