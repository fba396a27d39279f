/*
 * Builds a clip path on each draw from the view size, border width and type, paints that path
 * white with a shadow when a border is set, then lets ImageView draw the picture inside the clip.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image clipped to a circle (type {@link #TYPE_CIRCLE}) or to a rounded rectangle (type
 * {@link #TYPE_ROUND}), inside a soft shadow border of the given width.
 */
public class RoundImageView extends ImageView {

    public static final int TYPE_CIRCLE = 1;
    public static final int TYPE_ROUND = 2;

    private int mType = TYPE_CIRCLE;
    private int mBorderShadowWidth;
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();
    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Draws in a software layer, where shadow layers on shapes and path clipping are both
        // applied.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mShadowPaint.setColor(Color.WHITE);
    }

    public void setType(int type) {
        mType = type;
        invalidate();
    }

    public void setBoderShadowWidth(int width) {
        mBorderShadowWidth = width;
        if (width > 0) {
            // Shadow blur is half the border width, in a faint black (alpha 60), centred with no
            // offset.
            mShadowPaint.setShadowLayer(width / 2f, 0, 0, Color.argb(60, 0, 0, 0));
        } else {
            mShadowPaint.clearShadowLayer();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the border width is kept free on each side for the shadow: for a 100 px square and
        // width 8 the rect runs 4 to 96, giving a circle of radius 46.
        float inset = mBorderShadowWidth / 2f;
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mClipPath.reset();
        if (mType == TYPE_CIRCLE) {
            mClipPath.addCircle(mRect.centerX(), mRect.centerY(), Math.min(mRect.width(), mRect.height()) / 2f, Path.Direction.CW);
        } else {
            // Any type other than TYPE_CIRCLE takes this branch; corners are a tenth of the
            // shorter side, 9.2 px in that example.
            float radius = Math.min(mRect.width(), mRect.height()) / 10f;
            mClipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        }
        if (mBorderShadowWidth > 0) {
            canvas.drawPath(mClipPath, mShadowPaint);
        }
        // Save and restore keep the clip limited to the picture.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
