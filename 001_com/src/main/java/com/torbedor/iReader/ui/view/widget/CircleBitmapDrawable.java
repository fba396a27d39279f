/*
 * Draws a bitmap clipped to a circle and can cross-fade to it from an earlier bitmap; the size
 * follows the bitmap but is capped at DEFAULT_SIZE. Setting either bitmap rebuilds a clamped
 * BitmapShader on its paint, resets the bounds and radius, and recomputes both shader matrices so
 * each image is center-cropped into those bounds. An animated set runs a one-second linear
 * ValueAnimator that writes its fraction into progress. draw reads progress and the animating flag
 * to fade the previous circle out and the current one in, painting the previous one first so the
 * current one lies on top.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.LinearInterpolator;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * 用于显示圆形图片，并且可以加载进入退出动画
 */
public class CircleBitmapDrawable extends Drawable
{
    /**
     * Upper limit for both drawn width and height; getDrawWidth and getDrawHeight also fall back
     * to it when neither bitmap is set.
     */
    public static final int DEFAULT_SIZE = Util.dipToPixel(APP.getAppContext(), 30);

    /**
     * Each paint carries the shader of one bitmap, so the two images can be drawn with separate
     * alpha during a cross-fade.
     */
    protected Paint mainPaint;
    protected Paint previousPaint;
    protected RectF bounds;

    private float radius;
    private Matrix mainMatrix;
    private Matrix previousMatrix;

    private Shader mainShader;
    private Shader previousShader;

    private Bitmap previousBitmap;
    protected Bitmap bitmap;

    /**
     * Animation fraction from 0 to 1, used as the fade-in alpha of the current bitmap and the
     * fade-out alpha of the previous one.
     */
    private float progress = 0.0f;
    /**
     * Set only by the animator's start, end and cancel callbacks, so it is true just while an
     * animation is actually running.
     */
    private boolean  animating = false;
    private ValueAnimator animator;

    public CircleBitmapDrawable() {
        this(null);
    }

    /**
     * A null bitmap is allowed; updateMainShader then does nothing, and draw skips the main circle
     * until setBitmap is called.
     */
    public CircleBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;

        initPaints();
        updateMainShader();
    }

    private void initPaints()
    {
        mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        previousPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        bounds = new RectF();

        mainMatrix = new Matrix();
        previousMatrix = new Matrix();
    }

    /**
     * Meant to hold the image being faded out; because it is drawn under the main bitmap, it stays
     * visible wherever the main bitmap is still transparent.
     */
    public void setPreviousBitmap(Bitmap bitmap) {
        this.previousBitmap = bitmap;
        updatePreviousShader();
    }

    public void setBitmap(Bitmap bitmap) {
        setBitmapAnimated(bitmap, false);
    }

    /**
     * The new shader is built before the animation starts, so the first animated frame already
     * draws the new image at alpha 0.
     */
    public void setBitmapAnimated(Bitmap bitmap, boolean anim)
    {
        this.bitmap = bitmap;
        updateMainShader();

        // If an animation is already running it is not restarted; progress is then set to 1, so
        // the running fade skips to the new image at full alpha on its next redraw.
        if(anim && !animating)
            startAnimation();
        else
            progress = 1.0f;
    }

    /**
     * Sizes come from the current bitmap, so any later change of bitmap resets the bounds and
     * radius for both images.
     */
    private void updateMainShader()
    {
        if(bitmap != null)
        {
            setBounds(0, 0, getDrawWidth(), getDrawHeight());

            mainShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            mainPaint.setShader(mainShader);
            bounds.set(0.0f, 0.0f, getDrawWidth(), getDrawHeight());
            // Radius is half the shorter side; with a 60x40 result the radius is 20, so the circle
            // fits the height.
            radius = Math.min(getDrawHeight() / 2, getDrawWidth() / 2);

            updateMatrices();
            invalidateSelf();
        }
    }

    private void updatePreviousShader()
    {
        if(previousBitmap != null)
        {
            setBounds(0, 0, getDrawWidth(), getDrawHeight());

            previousShader = new BitmapShader(previousBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            previousPaint.setShader(previousShader);
            bounds.set(0.0f, 0.0f, getDrawWidth(), getDrawHeight());
            radius = Math.min(getDrawWidth() / 2, getDrawHeight() / 2);

            updateMatrices();
            invalidateSelf();
        }
    }

    /**
     * Computes a center-crop matrix for each shader: the image is scaled until it covers the
     * bounds on both axes, then shifted so the overflow is split evenly on both sides.
     */
    private void updateMatrices() {
        float scale;
        float dx = 0, dy = 0;

        mainMatrix.set(null);
        previousMatrix.set(null);
        mainMatrix.reset();
        previousMatrix.reset();

        if(bitmap != null)
        {
            // Compares aspect ratios by cross-multiplying, which avoids a division; true means the
            // image is relatively wider than the bounds, so height decides the scale.
            if(bitmap.getWidth()  * bounds.height() > bounds.width()*bitmap.getHeight())
            {
                scale = bounds.height() / (float) bitmap.getHeight();
                // Example: a 200x100 bitmap in 90x90 bounds gives 18000 > 9000, so scale is 0.9,
                // the scaled width is 180 and dx is about -45, cutting 45 pixels from each side.
                dx = (bounds.width() - bitmap.getWidth() * scale) * 0.5f;
            }
            else
            {
                scale = bounds.width() / (float) bitmap.getWidth();
                dy = (bounds.height() - bitmap.getHeight() * scale) * 0.5f;
            }

            if(mainShader!=null)
            {
                mainMatrix.setScale(scale, scale);
                mainMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                mainShader.setLocalMatrix(mainMatrix);
            }
        }


        // Uses the same bounds as the main bitmap, so both images are cropped to one circle and
        // line up during the fade.
        if(previousBitmap != null)
        {
            // 重新计算上一张图片的居中偏移
            dx = 0;
            dy = 0;
            if(previousBitmap.getWidth() * bounds.height() > bounds.width()*previousBitmap.getHeight())
            {
                scale = bounds.height() / (float) previousBitmap.getHeight();
                dx = (bounds.width() - previousBitmap.getWidth() * scale) * 0.5f;
            }
            else
            {
                scale = bounds.width() / (float) previousBitmap.getWidth();
                dy = (bounds.height() - previousBitmap.getHeight() * scale) * 0.5f;
            }

            if(previousShader!=null)
            {
                previousMatrix.setScale(scale, scale);
                previousMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                previousShader.setLocalMatrix(previousMatrix);
            }
        }
    }

    /**
     * Resetting progress to 0 lets a following startAnimation begin from a fully transparent
     * current bitmap; the animating flag is cleared by the cancel callback, not here.
     */
    public void cancelAnimation()
    {
        if(animator != null)
        {
            animator.cancel();
            animator = null;
        }

        progress = 0.0f;
    }

    /**
     * Any earlier animator is cancelled first so that two animators never write progress at the
     * same time.
     */
    public void startAnimation()
    {
        cancelAnimation();

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                // Each frame stores the fraction and calls invalidateSelf so draw runs again with
                // the new alpha.
                progress = valueAnimator.getAnimatedFraction();
                invalidateSelf();
            }
        });

        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animator.setInterpolator(new LinearInterpolator());

        if(!animator.isRunning())
            animator.start();
    }

    /**
     * Both circles share the center and radius; with progress 0.3 during an animation, the
     * previous circle is drawn at alpha 178 and the current one at alpha 76 on top.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {

        if(previousBitmap != null)
        {
            // The previous bitmap fades only while a current bitmap is fading in; otherwise it is
            // drawn opaque.
            if(bitmap != null && animating)
                previousPaint.setAlpha((int) ((1.0f-progress)* 255));
            else
                previousPaint.setAlpha(255);

            canvas.drawCircle(getDrawWidth()/2,getDrawHeight()/2,radius,previousPaint);
        }
        if(bitmap != null)
        {
            if(animating)
                mainPaint.setAlpha((int)(progress* 255));
            else
                mainPaint.setAlpha(255);

            canvas.drawCircle(getDrawWidth()/2,getDrawHeight()/2,radius,mainPaint);
        }
    }

    /**
     * Prefers the current bitmap, then the previous one, then DEFAULT_SIZE, and caps the result at
     * DEFAULT_SIZE; with a 200-pixel-wide bitmap and a DEFAULT_SIZE of 90 it returns 90.
     */
    public int getDrawWidth() {
        return Math.min((bitmap == null ? (previousBitmap == null ? DEFAULT_SIZE : previousBitmap.getWidth()) : bitmap.getWidth()), DEFAULT_SIZE);
    }

    public int getDrawHeight() {
        return Math.min((bitmap == null ? (previousBitmap == null ? DEFAULT_SIZE : previousBitmap.getHeight()) : bitmap.getHeight()), DEFAULT_SIZE);
    }

    /**
     * Applies to mainPaint only, and draw sets mainPaint's alpha again on every frame.
     */
    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        mainPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom)
    {
        super.setBounds(left, top, right, bottom);
    }

    /**
     * The filter is set on mainPaint only, so the previous bitmap is drawn without it.
     */
    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mainPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
