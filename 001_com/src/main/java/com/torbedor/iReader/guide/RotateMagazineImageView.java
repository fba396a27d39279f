/*
 * ImageView that flips 180 degrees about its centre over 300 ms, at linear speed. SpinAnimation
 * does not use its Transformation; it writes a 0 to 1 progress into rotation and invalidates.
 * onDraw then rotates the canvas before drawing the image. The expanded flag, set by startRotation
 * or reverseRotation, chooses whether progress runs forwards or backwards.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class RotateMagazineImageView extends ImageView {
    /**
     * 0 means upright and 1 means upside down. The value stays at its last setting after the
     * animation ends, so the image stays flipped.
     */
    private float rotation;
    private SpinAnimation animation;
    private boolean expanded = false;

    public RotateMagazineImageView(Context context) {
        super(context);
        initAnimation();
    }

    public RotateMagazineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimation();
    }
    
    private void initAnimation() {
        animation = new SpinAnimation();
        animation.setDuration(300);
    }

    private class SpinAnimation extends Animation {

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setInterpolator(new LinearInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Example: at interpolatedTime 0.25 the image is at 45 degrees when expanding and 135
            // degrees when reversing.
            if (expanded) {
                rotation = interpolatedTime;
            } else {
                rotation = 1 - interpolatedTime;
            }
            invalidate();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotates about the view's centre, scaling progress to degrees: 0.5 becomes 90.
        canvas.rotate(rotation * 180, getWidth()/2, getHeight()/2);
        super.onDraw(canvas);
    }
    
    public void startRotation() {
        expanded = true;
        // The animation restarts from its beginning. A reverse during a flip at 90 degrees
        // therefore jumps to 180 before turning back down.
        clearAnimation();
        startAnimation(animation);
    }
    
    public void reverseRotation() {
        expanded = false;
        clearAnimation();
        startAnimation(animation);
    }
}
