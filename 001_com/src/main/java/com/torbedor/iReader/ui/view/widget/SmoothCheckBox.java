/*
 * Holds a checked flag and a fade fraction from 0 to 1; setChecked sets the flag at once and moves
 * the fraction either instantly or through a 200 ms animator, and onDraw strokes a fixed tick at
 * an alpha scaled by the fraction.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;

/**
 * Check mark of a list dialog row: a tick drawn when checked, which can fade in or out.
 */
public class SmoothCheckBox extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    private boolean checked;
    private float fraction;

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A 2 dp round-capped stroke, scaled by screen density.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.color_common_text_accent));
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked, boolean animate) {
        this.checked = checked;
        float target = checked ? 1f : 0f;
        if (animate) {
            // Starting from the current fraction rather than 0 or 1 lets a fade reversed midway
            // continue from where it is.
            ValueAnimator animator = ValueAnimator.ofFloat(fraction, target);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fraction = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            fraction = target;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while fully faded out.
        if (fraction <= 0f) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        tick.reset();
        // The tick is placed by fractions of the view size: a 40 px square gives (8, 20) to (16.8,
        // 28.8) to (32, 12).
        tick.moveTo(w * 0.2f, h * 0.5f);
        tick.lineTo(w * 0.42f, h * 0.72f);
        tick.lineTo(w * 0.8f, h * 0.3f);
        // Alpha follows the fraction, so halfway through a fade it is 255 × 0.5 = 127.
        paint.setAlpha((int) (255 * fraction));
        canvas.drawPath(tick, paint);
    }
}
