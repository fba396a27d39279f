/*
 * Draws a 270-degree stroked arc around the centre of the bounds. After start, a repeating
 * ValueAnimator turns it once a second by using its value as the arc's start angle. Sizes are
 * stored in pixels: width and height give the intrinsic size and the background disc, and
 * centerRadius gives the arc. The arc takes the first colour of the scheme, and alpha and colour
 * filters apply only to the arc.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Spinning arc loading indicator, drawn on an optional filled circle.
 */
public class MaterialProgressDrawable extends Drawable implements Animatable {

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * Pixels; also bound the diameter of the background disc.
     */
    private double width;
    private double height;
    private double centerRadius;
    /**
     * Start angle of the arc in degrees, from 0 to 360.
     */
    private float rotation;
    private ValueAnimator animator;

    public MaterialProgressDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        // Defaults are a 40 dp square with the arc's centre line at 8.75 dp and a 2.5 dp stroke;
        // at density 2 that is 80 px, 17.5 px and 5 px.
        setSizeParameters(40 * density, 40 * density, 8.75 * density, 2.5 * density, 0f, 0f);
        // Colour 0 is fully transparent, which draw treats as no background.
        backgroundPaint.setColor(0);
    }

    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidateSelf();
    }

    /**
     * The arc is drawn in the first colour.
     */
    public void setColorSchemeColors(int... colors) {
        // An empty call leaves the colour unchanged.
        if (colors.length > 0) {
            arcPaint.setColor(colors[0]);
            invalidateSelf();
        }
    }

    /**
     * Size of the drawable, radius of the arc's centre line and stroke width, in pixels; the arrow
     * sizes are not drawn.
     */
    public void setSizeParameters(double width, double height, double centerRadius, double strokeWidth,
                                  float arrowWidth, float arrowHeight) {
        this.width = width;
        this.height = height;
        this.centerRadius = centerRadius;
        arcPaint.setStrokeWidth((float) strokeWidth);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) width;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) height;
    }

    @Override
    public void draw(Canvas canvas) {
        float cx = getBounds().exactCenterX();
        float cy = getBounds().exactCenterY();
        // Skipped for colour 0 or zero alpha, so the disc appears only after setBackgroundColor
        // with a visible colour.
        if (backgroundPaint.getColor() != 0 && backgroundPaint.getAlpha() != 0) {
            // a faint disc behind the arc
            int alpha = backgroundPaint.getAlpha();
            // Drawn at an eighth of the colour's alpha (255 becomes 31), then restored so the
            // stored colour is unchanged.
            backgroundPaint.setAlpha(alpha / 8);
            canvas.drawCircle(cx, cy, (float) Math.min(width, height) / 2, backgroundPaint);
            backgroundPaint.setAlpha(alpha);
        }
        float r = (float) centerRadius;
        // The arc is centred in the bounds whatever their size; only centerRadius decides its
        // extent.
        arcRect.set(cx - r, cy - r, cx + r, cy + r);
        // The 90-degree gap makes the turning visible; useCenter false draws only the stroke, with
        // no lines to the centre.
        canvas.drawArc(arcRect, rotation, 270f, false, arcPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        arcPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        arcPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // Prevents a second animator from running alongside the first.
        if (isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.cancel();
            // Dropping the animator makes isRunning false; the arc stays at its last angle.
            animator = null;
        }
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }
}
