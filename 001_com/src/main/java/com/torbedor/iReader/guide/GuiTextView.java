/*
 * TextView that slides its content in from one side and draws a red dot with up to three
 * translucent rings over its text. startPulse runs PulseAnimation for one second with deceleration
 * and eight repeats; each frame stores the progress and invalidates, and onDraw turns that
 * progress into an offset and ring radii. pulseCount counts the frames that land exactly on
 * progress 1.0, and it decides which cycles slide and which ones freeze the rings at full size.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

public class GuiTextView extends TextView {
    private Context context;
    private Paint paint;
    private float animProgress = 0.0f;
    private PulseAnimation pulseAnimation = new PulseAnimation();
    /**
     * While true, the content is shifted sideways and slides into place as the progress rises.
     */
    private boolean reversed = true;
    private boolean isLeft = false;
    private int pulseCount = 0; // 脉冲动画计数

    public GuiTextView(Context context) {
        super(context);
        init(context);
    }

    public GuiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A slide is re-enabled only when the count reaches a multiple of 3 (3, 6, ...);
        // startPulse sets it for the first run.
        if (animProgress == 1.0f) {
            pulseCount++;
            reversed = pulseCount % 3 == 0;

        }

        float transX = 0;
        // For example, with width 100 and progress 0.25, the content is drawn 75 px to the right
        // and moves left as the progress grows.
        if (reversed) {
            transX = getWidth() - animProgress * getWidth(); // (100-100 * anim)
        }
        // By default the dot is centred half a height from the left edge, so it is a circle
        // touching the left end.
        int x = getHeight() / 2;
        // isLeft moves the dot to the right end and makes the slide come from the left, using a
        // negative offset.
        if (isLeft) {
            x = getWidth() - getHeight() / 2;
            if (reversed) {
                transX = animProgress * getWidth() - getWidth(); // (-100 + 100 * anim)
            }
        }
        canvas.translate(transX, 0);

        super.onDraw(canvas);

        paint.setAntiAlias(true);

        // On counts 2, 5, 8 and so on, this frame draws the rings at full size instead of
        // following the animation.
        if (pulseCount % 3 == 2) {
            animProgress = 1.0f;
        }
        // Each cap lowers scale for the next ring, and the radius in dp is (int)scale / 5 + 12. At
        // progress 0.6, scale 60 gives radii of 24, 22 and 17 dp around the solid 12 dp dot, and
        // 0.75 or more gives 27, 22 and 17.
        float scale = animProgress * 100;
        if (animProgress > 0.5f) {
            if (scale > 75) {
                scale = 75;
            }
            paint.setARGB(76, 232, 85, 77);
            canvas.drawCircle(x, getHeight() / 2, Util.dipToPixel(context, (int) scale / 5 + 12), paint);
        }
        if (animProgress > 0.25f) {
            if (scale > 50) {
                scale = 50;
            }
            paint.setARGB(76, 232, 85, 77);
            canvas.drawCircle(x, getHeight() / 2, Util.dipToPixel(context, (int) scale / 5 + 12), paint);
        }
        if (animProgress > 0.0f) {
            if (scale > 25) {
                scale = 25;
            }
            paint.setARGB(127, 232, 85, 77);
            canvas.drawCircle(x, getHeight() / 2, Util.dipToPixel(context, (int) scale / 5 + 12), paint);
        }
        paint.setARGB(255, 232, 85, 77);
        canvas.drawCircle(x, getHeight() / 2, Util.dipToPixel(context, 12), paint);

        paint.setTextSize(Util.dipToPixel(context, 18));
    }


    /**
     * Resetting the count and reversed means every call starts with a slide-in.
     */
    public void startPulse(boolean isLeft) {
        this.isLeft = isLeft;
        pulseCount = 0;
        reversed = true;
        pulseAnimation.setDuration(1000);
        startAnimation(pulseAnimation);
    }

    private class PulseAnimation extends Animation {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setRepeatMode(Animation.RESTART);
            // Eight repeats make nine runs in all, about nine seconds.
            setRepeatCount(8);
            setInterpolator(new DecelerateInterpolator());
            setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Ending clears the animation, and animProgress keeps its last value for later
                    // redraws.
                    clearAnimation();
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            animProgress = interpolatedTime;
            invalidate();
        }
    }
}
