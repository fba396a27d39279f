/*
 * Draws a round image that can fade in a newly set bitmap over a circular placeholder.
 * setDefBitmap loads a resource bitmap and clips it to a circle to make the placeholder. The image
 * setters that take an animated flag start a 300 ms animation whose progress drawImage uses as the
 * new bitmap's alpha. A nonzero maskColor tints the placeholder, the image and the frame.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.ui.animation.TimedAnimation;
import com.torbedor.iReader.uploadicon.AvatartFrameView;

public class AnimateCircleImageView extends AvatartFrameView {
    protected Paint paint;

    protected Bitmap circleBitmap;

    /**
     * Set after the first forwarded request and never cleared here, so every later requestLayout
     * call is dropped.
     */
    private boolean layoutRequested = false;

    /**
     * Zero means no tint. createCircleBitmap reads this when the placeholder is built, so set it
     * before setDefBitmap.
     */
    protected int maskColor = 0;

    /**
     * Each animation step writes its interpolated time into the outer animProgress and asks for a
     * redraw, so drawImage reads the fade amount from that field.
     */
    private class CircleAnimation extends TimedAnimation {
        @Override
        public void begin() {
            super.begin();
        }

        @Override
        protected void applyTransformation(float interpolatedTime) {
            super.applyTransformation(interpolatedTime);
            animProgress = interpolatedTime;
            postInvalidate();
        }

        @Override
        public void cancel() {
            super.cancel();
            // Zeroing progress makes the next image start fully transparent instead of keeping a
            // partial fade.
            animProgress = 0;
        }
    }

    /**
     * Runs from 0 to 1 and is used as the image's opacity fraction.
     */
    protected float animProgress;
    protected CircleAnimation animation;

    public AnimateCircleImageView(Context context) {
        super(context);
    }

    public AnimateCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimateCircleImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    @Override
    protected void init() {
        super.init();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected boolean drawImage(Canvas canvas) {
        boolean ret = false;

        // Returns true only when at least one bitmap was actually drawn.
        if (mBitmap != null || circleBitmap != null) {
            if (animation != null) {
                animation.invalidateView(this);
            }
            if (!isRecycled(mBitmap)) {
                // With no animation, or one that has finished, the image is shown at full opacity
                // at once.
                if (animation == null || animation.hasEnded()) {
                    animProgress = 1.0f;
                }
            }

            // Cross-fade: the default circle image shows underneath until the real bitmap is fully opaque
            if (animProgress < 1 && !isRecycled(circleBitmap)) {
                canvas.drawBitmap(circleBitmap, null, mRect, null);
                ret = true;
            }

            if (animProgress >= 0 && !isRecycled(mBitmap)) {
                if (maskColor != 0) {
                    paint.setColorFilter(new PorterDuffColorFilter(maskColor,
                            PorterDuff.Mode.SRC_ATOP));
                }
                // At progress 0.5 the alpha is (int)127.5, which is 127. At 1.0 it is 255.
                paint.setAlpha((int) (animProgress * 255.0f));
                canvas.drawBitmap(mBitmap, null, mRect, paint);
                ret = true;
            }
        }

        return ret;
    }

    @Override
    protected void drawFrame(Canvas canvas) {
        // The frame drawn by the superclass gets the same tint through its mPaint.
        if (maskColor != 0) {
            mPaint.setColorFilter(new PorterDuffColorFilter(maskColor,
                    PorterDuff.Mode.SRC_ATOP));
        }
        super.drawFrame(canvas);
    }

    public void setImageBitmap(Bitmap bitmap, boolean animated) {
        // The animation is reset or started before the bitmap is handed to the superclass, so the
        // new image begins its fade at zero opacity.
        applyBorder(animated);
        super.setImageBitmap(bitmap);
    }

    public void setImageResource(int resId, boolean animated) {
        applyBorder(animated);
        super.setImageResource(resId);
    }

    public void setDefBitmap(int res) {
        // If the loader returns null, createCircleBitmap does nothing and the old placeholder
        // stays.
        Bitmap defaulBitmap = VolleyLoader.getInstance().get(getContext(), res);
        createCircleBitmap(defaulBitmap);
    }

    protected void createCircleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // The previous placeholder is recycled before it is replaced, so its memory is freed.
            if (circleBitmap != null) {
                if (!circleBitmap.isRecycled()) {
                    circleBitmap.recycle();
                    circleBitmap = null;
                }
            }
            try {
                circleBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                        bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                Canvas canvas = new Canvas(circleBitmap);
                // An opaque circle is drawn first, with a radius of half the shorter side. For a
                // 100x80 bitmap that is centre (50,40) and radius 40. The SRC_IN pass then keeps
                // source pixels only inside the circle.
                canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                        Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2,
                        paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                if (maskColor != 0) {
                    paint.setColorFilter(new PorterDuffColorFilter(maskColor,
                            PorterDuff.Mode.SRC_ATOP));
                }
                canvas.drawBitmap(bitmap, null, new RectF(0, 0,
                        bitmap.getWidth(), bitmap.getHeight()), paint);
            } catch (Throwable e) {
                // On any failure, such as running out of memory, the unclipped source bitmap is
                // used as the placeholder.
                circleBitmap = bitmap;
            }
        }

    }

    // Only the first layout request is passed on
    @Override
    public void requestLayout() {
        if (!layoutRequested) {
            super.requestLayout();
            layoutRequested = true;
        }
    }

    private void applyBorder(boolean animated) {
        // With animated false, animation stays null, so drawImage forces full opacity on the next
        // draw.
        resetAnimation();
        if (animated) {
            animation = new CircleAnimation();
            animation.setDuration(300);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.startOnNextFrame();
        }
    }

    public void resetAnimation() {
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
        animProgress = 0.0f;
    }

}
