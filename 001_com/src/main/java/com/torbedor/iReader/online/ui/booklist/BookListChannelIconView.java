/*
 * Draws a book-list channel cover tilted in 3D, drawing a default placeholder image under a real
 * cover that can fade in. Callers either set the cover at once, start a 500 ms fade, or reset back
 * to the placeholder. coverAlpha, driven by the animation or set directly, decides which of the
 * two bitmaps onDraw paints and how opaque the cover is, and the animating flag stops an immediate
 * set from cutting a running fade short.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;

public class BookListChannelIconView extends View {
    private Bitmap coverBitmap;
    private Bitmap defaultBitmap;
    /**
     * Cover opacity from 0 (placeholder only) to 1 (cover only); values in between draw both.
     */
    private float coverAlpha = 0f;
    private Rect bounds;
    private PaintFlagsDrawFilter drawFilter;
    private Paint paint;
    private Camera camera;
    private Matrix matrix;

    private CoverFadeAnimation fadeAnimation;
    private boolean animating = false;

    public BookListChannelIconView(Context context) {
        super(context);
        initViews(context);
    }

    public BookListChannelIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context mContext) {
        defaultBitmap = VolleyLoader.getInstance().get(mContext, R.drawable.booklist_channel_cover);

        paint = new Paint();
        paint.setAntiAlias(true);

        camera = new Camera();
        matrix = new Matrix();

        // Turns on antialiasing and bitmap filtering on the canvas so the skewed bitmaps render
        // smoothly.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        fadeAnimation = new CoverFadeAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both bitmaps are stretched to fill this full-view rectangle, recomputed on every size
        // change.
        bounds = new Rect(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        camera.save();
        canvas.save();
        // Camera.setLocation needs API 14 or later, so older devices keep the default camera
        // distance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            camera.setLocation(0, 0, -5);
        }
        // Rotates 18 degrees about the Y axis; the two translations move the pivot to mid-height,
        // so the tilt is symmetric top to bottom and pivots on the left edge.
        camera.rotateY(18);
        camera.getMatrix(matrix);
        matrix.preTranslate(0, -getHeight() / 2);
        matrix.postTranslate(0, getHeight() / 2);
        canvas.concat(matrix);
        // The placeholder is skipped only once a cover is present and fully opaque; for example,
        // coverAlpha 0.5 draws the placeholder and then the cover at alpha 127 over it.
        if (coverBitmap == null || coverAlpha != 1) {
            paint.setAlpha(0xFF);
            canvas.drawBitmap(defaultBitmap, null, bounds, paint);
        }
        if (coverBitmap != null && coverAlpha > 0) {
            paint.setAlpha((int)(0xFF * coverAlpha));
            canvas.drawBitmap(coverBitmap, null, bounds, paint);
        }

        canvas.restore();
        camera.restore();
    }

    /**
     * 无动画
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (!animating) {
                // While a fade is running, its alpha is left alone so the fade finishes instead of
                // jumping to full opacity.
                coverAlpha = 1.f; // 设置保护，只要正在动画中，就不尽心赋值操作
            }

            coverBitmap = bitmap;
            invalidate();
        }
    }

    public void reset() {
        // The placeholder is reloaded when BitmapUtil reports it invalid, so a reused view can
        // still draw it.
        if (BitmapUtil.isInvalid(defaultBitmap)) {
            defaultBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.booklist_channel_cover);
        }

        coverAlpha = 0f;
        animating = false;
        clearAnimation();
        coverBitmap = null;
        invalidate();
    }

    /**
     * 封面带动画
     */
    public void setBitmapAnim(Bitmap bitmap) {
        // Passing the bitmap already shown does nothing, so repeated loads of the same image do
        // not restart the fade.
        if (bitmap != null && coverBitmap != bitmap) {
            animating = true;
            startAnimation(fadeAnimation);
            coverBitmap = bitmap;
            invalidate();
        }
    }

    private class CoverFadeAnimation extends Animation {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Duration and end listener are set here, which runs when the view starts the
            // animation; the listener ends the animating guard.
            setDuration(500);
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Only the view's alpha changes: interpolatedTime runs from 0 to 1 over the duration,
            // and each frame forces a redraw.
            coverAlpha = interpolatedTime;
            invalidate();
        }
    }
}
