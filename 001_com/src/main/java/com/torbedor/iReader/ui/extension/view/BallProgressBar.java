/*
 * Draws three dots in a row and animates their size. A repeating linear ValueAnimator sweeps phase
 * from 0 to 3 every 900 ms, and each onDraw grows ball i as phase nears i + 0.5. Sizes are given
 * in dp and converted with the screen density. Changing the max radius or the gap remeasures the
 * view, since both fix its size. The animation stops and resets when the view leaves the window.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * Loading indicator: three balls in a row whose radii swell from the minimum to the maximum one
 * after the other.
 */
public class BallProgressBar extends View {

    private static final int BALLS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float maxRadius;
    private float minRadius;
    private int distance;
    /**
     * Animated position along the row, from 0 to BALLS; it is 0 when stopped.
     */
    private float phase;
    private ValueAnimator animator;

    public BallProgressBar(Context context) {
        this(context, null);
    }

    public BallProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The defaults are 5 dp, 2 dp and 6 dp; at density 2 they are 10, 4 and 12 pixels.
        maxRadius = 5 * density;
        minRadius = 2 * density;
        distance = (int) (6 * density);
        paint.setColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
    }

    public void setMaxRadius(float radius) {
        // The radius is given in dp; requestLayout is needed because both measured width and
        // height depend on maxRadius.
        maxRadius = radius * getResources().getDisplayMetrics().density;
        requestLayout();
    }

    public void setMinRadius(float radius) {
        minRadius = radius * getResources().getDisplayMetrics().density;
        // The min radius only changes the drawing, not the size, so a redraw is enough.
        invalidate();
    }

    /**
     * Gap between two balls, in dp.
     */
    public void setmDistance(int distance) {
        this.distance = (int) (distance * getResources().getDisplayMetrics().density);
        requestLayout();
    }

    public void startBallAnimation() {
        // A call while the animation is running keeps the current animator instead of stacking a
        // second one.
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, BALLS);
        animator.setDuration(900);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopBallAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Phase 0 leaves the first ball half grown and the other two at minRadius.
        phase = 0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the infinite animator so it does not keep invalidating a detached view.
        stopBallAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With the defaults at density 2, width is 3*2*10 + 2*12 = 84 px and height is 20 px, each
        // plus padding; resolveSize then applies the parent's spec.
        int w = (int) (BALLS * 2 * maxRadius + (BALLS - 1) * distance) + getPaddingLeft() + getPaddingRight();
        int h = (int) (2 * maxRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = BALLS * 2 * maxRadius + (BALLS - 1) * distance;
        // Centres the row in the actual width, which can differ from the measured one, and starts
        // at the first ball's centre.
        float x = (getWidth() - total) / 2 + maxRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < BALLS; i++) {
            // 1 at the ball's turn, falling to 0 one step away
            float near = Math.max(0f, 1f - Math.abs(phase - i - 0.5f));
            canvas.drawCircle(x, y, minRadius + (maxRadius - minRadius) * near, paint);
            // Centres are always spaced by maxRadius whatever each ball's current size, so the row
            // does not shift while the balls pulse.
            x += 2 * maxRadius + distance;
        }
    }
}
