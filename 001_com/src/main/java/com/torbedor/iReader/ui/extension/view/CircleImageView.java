/*
 * Crops whatever image is set to a circle using a BitmapShader. Every setImage* override and every
 * size change go through setup, which lays out the border and image rects and builds a shader
 * scaled to cover mRect and centred in it. onDraw paints a circle with that shader, then the
 * border ring when its width is positive. Subclasses can reshape the rects or replace drawImage.
 * The rects are computed only once the view has a non-zero size.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image drawn as a circle inside mRect, with an optional ring (border) around it. Subclasses
 * shape the rects (generateImageRect / generateBorderRect) and the drawing (drawImage).
 */
public class CircleImageView extends ImageView {

    /**
     * The image last passed to setup; it may be null or recycled, in which case nothing is drawn.
     */
    protected Bitmap mBitmap;
    /**
     * Area the image covers; by default it equals mDrawableRect.
     */
    protected final RectF mRect = new RectF();
    protected final RectF mBorderRect = new RectF();
    /**
     * The whole view inset by the border width on every side.
     */
    protected final RectF mDrawableRect = new RectF();
    protected float mBorderRadius;
    protected float mDrawableRadius;
    protected float mBorderWidth;
    protected int mBorderColor = Color.WHITE;

    /**
     * Created in init; while it is null, setup only stores the bitmap and returns.
     */
    private Paint mBitmapPaint;
    private Paint mBorderPaint;
    private final Matrix mShaderMatrix = new Matrix();

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        setBorderPaint();
        // Builds the shader for any bitmap that was stored before the paints existed.
        setup(mBitmap);
    }

    protected void setBorderPaint() {
        if (mBorderPaint != null) {
            mBorderPaint.setColor(mBorderColor);
            mBorderPaint.setStrokeWidth(mBorderWidth);
        }
    }

    protected static boolean isRecycled(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    /** Takes the bitmap to draw and lays out the rects for the current size. */
    protected void setup(Bitmap bitmap) {
        mBitmap = bitmap;
        // Without a size the rects would be empty; onSizeChanged calls setup again once the view
        // is laid out.
        if (mBitmapPaint == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        generateBorderRect();
        generateImageRect();
        if (!isRecycled(mBitmap)) {
            BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The larger scale makes the bitmap cover the whole rect. For example, a 200 x 100
            // bitmap in a 100 x 100 rect gets max(0.5, 1) = 1, and the translation below shifts it
            // by -50 so equal parts are cut off on each side.
            float scale = Math.max(mRect.width() / mBitmap.getWidth(), mRect.height() / mBitmap.getHeight());
            mShaderMatrix.setScale(scale, scale);
            mShaderMatrix.postTranslate(mRect.left + (mRect.width() - mBitmap.getWidth() * scale) / 2f,
                    mRect.top + (mRect.height() - mBitmap.getHeight() * scale) / 2f);
            shader.setLocalMatrix(mShaderMatrix);
            mBitmapPaint.setShader(shader);
        } else {
            // Clearing the shader makes drawImage skip drawing when the bitmap is null or
            // recycled.
            mBitmapPaint.setShader(null);
        }
        invalidate();
    }

    /** The circle the image fills: the view inside the border. */
    protected void generateImageRect() {
        mRect.set(mDrawableRect);
    }

    protected void generateBorderRect() {
        mBorderRect.set(0, 0, getWidth(), getHeight());
        // The stroke is centred on the circle's line, so subtracting the width keeps its outer
        // half inside the view; a 100 x 80 view with a 4 px border gives a radius of min(38, 48) =
        // 38.
        mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2, (mBorderRect.width() - mBorderWidth) / 2);
        mDrawableRect.set(mBorderRect);
        // The image circle then ends at the ring's inner edge, which is 36 px in the example
        // above.
        mDrawableRect.inset(mBorderWidth, mBorderWidth);
        mDrawableRadius = Math.min(mDrawableRect.height() / 2, mDrawableRect.width() / 2);
    }

    protected boolean shouldDrawBorder() {
        return mBorderWidth > 0;
    }

    /** Draws the image; false when there was nothing to draw. */
    protected boolean drawImage(Canvas canvas) {
        // A recycled bitmap cannot be drawn; this is checked again here because the bitmap may be
        // recycled after setup.
        if (isRecycled(mBitmap) || mBitmapPaint.getShader() == null) {
            return false;
        }
        // Applies the ImageView's colour filter, because this drawing bypasses ImageView's own
        // drawable rendering.
        mBitmapPaint.setColorFilter(getColorFilter());
        canvas.drawCircle(mRect.centerX(), mRect.centerY(), Math.min(mRect.width(), mRect.height()) / 2f, mBitmapPaint);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so ImageView's own drawable is never drawn; only the circle
        // is.
        drawImage(canvas);
        if (shouldDrawBorder()) {
            canvas.drawCircle(mBorderRect.centerX(), mBorderRect.centerY(), mBorderRadius, mBorderPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setup(mBitmap);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Each setter first lets ImageView store the image, then rebuilds the shader from a bitmap
        // of it.
        setup(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setup(toBitmap(drawable));
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Resource and URI images are read back through getDrawable after ImageView has loaded
        // them.
        setup(toBitmap(getDrawable()));
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        setup(toBitmap(getDrawable()));
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, so they are rendered at 1 x 1 pixel to
        // give createBitmap valid dimensions.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        try {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
