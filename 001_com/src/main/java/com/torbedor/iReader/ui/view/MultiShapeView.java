/*
 * Draws the image, center-cropped, either as a plain rectangle or clipped to a circle, over an
 * optional background drawable stretched to the whole view. setShape and setBgDrawable only store
 * their value and invalidate, so a change shows on the next onDraw. onDraw always paints the
 * background first and the image second.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.batch.ui.view.CoverView;

/**
 * An image shown as a rectangle (a book cover) or, with shape {@link #SHAPE_CIRCLE}, as a circle
 * (a user photo), over an optional background drawable.
 */
public class MultiShapeView extends ImageView implements CoverView {

    /**
     * This is the only shape value onDraw tests; any other value, including the default 0, draws
     * the image unclipped.
     */
    public static final int SHAPE_CIRCLE = 2;

    private int mShape;
    private Drawable mBgDrawable;
    /**
     * Reused on every circular draw so no path is allocated per frame; it is reset before each
     * use.
     */
    private final Path mClipPath = new Path();

    public MultiShapeView(Context context) {
        this(context, null);
    }

    public MultiShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setShape(int shape) {
        mShape = shape;
        invalidate();
    }

    public void setBgDrawable(Drawable drawable) {
        mBgDrawable = drawable;
        invalidate();
    }

    @Override
    public void clearCover() {
        setImageDrawable(null);
    }

    @Override
    public void setCoverDefault() {
        setImageDrawable(null);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, boolean animate) {
        setImageBitmap(bitmap);
        if (animate && bitmap != null) {
            // Starts fully transparent and fades to opaque over 200 ms; a null bitmap is set
            // without the fade.
            setAlpha(0f);
            animate().alpha(1f).setDuration(200);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (mBgDrawable != null) {
            mBgDrawable.setBounds(0, 0, w, h);
            mBgDrawable.draw(canvas);
        }
        if (mShape == SHAPE_CIRCLE) {
            // Saving and restoring limits the circular clip to the image, so later drawing on the
            // same canvas is not clipped.
            canvas.save();
            mClipPath.reset();
            // The circle is centred in the view with a radius of half the shorter side: a 100 by
            // 60 view gets a circle at (50, 30) with radius 30.
            mClipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
            canvas.clipPath(mClipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
