/*
 * Draws a black dim over all children while night mode is on, and can fade that dim in or out over
 * 200ms when onSwitch is called. Each draw also compares the current night setting with the last
 * one seen and calls SystemBarUtil to adjust the navigation bar when they differ, which includes
 * the first draw. While a fragment animation runs, child invalidations stop at this view and are
 * replayed when it ends.
 */
package com.torbedor.iReader.View.box;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.View.box.listener.ListenerSwitch;
import com.torbedor.iReader.ui.fragment.base.FragmentAnimationListener;

public class NightShadowFrameLayout extends FrameLayout implements ListenerSwitch, FragmentAnimationListener {

    private Paint shadowPaint;
    /**
     * When false, no dim is drawn, but the navigation-bar check still runs.
     */
    private boolean switchOn;
    /**
     * Null until the first draw, so that draw always adjusts the navigation bar. The != check
     * compares references, which works because autoboxing and Boolean.valueOf return the shared
     * TRUE and FALSE objects.
     */
    private Boolean lastNightMode = null;

    private boolean targetNight = true;
    /**
     * Dim strength from 0 to 1, read only while nightAnimating is true.
     */
    private float animProgress;
    private boolean nightAnimating = false;
    /**
     * Generation counter: each onSwitch takes the next number, and an animation that ends clears
     * nightAnimating only if no newer switch has started.
     */
    private int animCount;

    public NightShadowFrameLayout(Context context) {
        super(context);
        init();
    }

    public NightShadowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NightShadowFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setSwitch(boolean mSwitch) {
        switchOn = mSwitch;
    }

    private void init() {
        lastNightMode = null;
        switchOn = true;

        shadowPaint = new Paint();
        shadowPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.argb(Math.round(153), 0, 0, 0));

        animProgress = 1;
        targetNight = true;
        nightAnimating = false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // During a fade the dim is drawn even when night mode is already off, so a fade to day can
        // finish. Full strength gives round(1 * 255 * 0.6) = 153 alpha, and a progress of 0.5
        // gives 77.
        if (switchOn && (nightAnimating || ConfigMgr.getInstance().getGeneralConfig().mEnableNight)) {
            float alpha;

            if (nightAnimating) {
                alpha = animProgress;
            } else {
                alpha = ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? 1 : 0;
            }

            shadowPaint.setColor(Color.argb(Math.round(alpha * 255 * 0.6f), 0, 0, 0));
            canvas.drawRect(0, 0, getWidth(), getHeight(), shadowPaint);
        }

        if (lastNightMode != Boolean.valueOf(ConfigMgr.getInstance().getGeneralConfig().mEnableNight)) {
            SystemBarUtil.adjustNavigationBarColorForDayOrNightMode(this);
            lastNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        }
    }

    @Override
    public void onSwitch(boolean isNight) {
        // Two quick calls get numbers 1 and 2. When the first animation ends it sees animCount 2
        // and leaves nightAnimating set until the second one finishes.
        final int tempAnimIndex = ++animCount;

        nightAnimating = true;
        targetNight = isNight;
        clearAnimation();
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(200);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (tempAnimIndex == animCount) {
                    nightAnimating = false;
                }
            }
        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator always runs from 0 to 1, so a switch to day reverses it to run the
                // progress from 1 down to 0.
                if (targetNight) {
                    animProgress = (Float) animation.getAnimatedValue();
                } else {
                    animProgress = 1f - (Float) animation.getAnimatedValue();
                }
                postInvalidate();
            }
        });
        anim.start();
    }

    /**
     * Fragment-animation flag, separate from the night fade's nightAnimating.
     */
    private boolean animating = false;

    @Override
    public ViewParent invalidateChildInParent(final int[] location,
                                              final Rect dirty) {
        return animating ? null : super.invalidateChildInParent(location, dirty);
    }

    @Override
    public void onAnimationChanged(boolean animating) {
        this.animating = animating;

        if (!animating) {
            if (getChildCount() > 0) {
                ViewCompat.postInvalidateOnAnimation(getChildAt(0));
            }
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
