package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * Image view that spins a full turn every 400 ms, repeating, and clears the animation at a turn
 * boundary once refreshing has finished.
 */
public class RotateRefreshImageView extends ImageView {
    private float rotation;
    private RefreshAnimation animation;
    private boolean refreshing = false;
    
    public RotateRefreshImageView(Context context) {
        super(context);
        initAnimation();
    }

    public RotateRefreshImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimation();
    }

    private void initAnimation(){
        animation = new RefreshAnimation();
        animation.setDuration(400);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(rotation * 360, getWidth()/2, getHeight()/2);
        super.onDraw(canvas);
        // Exact float equality means the animation is only cleared when progress lands on exactly
        // 0 or 1, which a frame may never hit.
        if (!refreshing && (rotation == 0 || rotation == 1.0)) {
            clearAnimation();
        }
    }
    
    /**
     * finishRefresh only clears the flag; the spin is started in startRefresh, and onDraw stops it
     * only while refreshing is false.
     */
    public void finishRefresh() {
        refreshing = false;
    }
    
    public void startRefresh() {
        refreshing = true;
        startAnimation(animation);
    }

    private class RefreshAnimation extends Animation {

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setRepeatMode(Animation.RESTART);
            setRepeatCount(Animation.INFINITE);
            setInterpolator(new LinearInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            rotation = interpolatedTime;
            invalidate();
        }
        
    }
}
