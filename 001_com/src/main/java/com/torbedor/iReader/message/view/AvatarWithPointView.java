/*
 * Draws a bitmap clipped to a circle, with an optional stroke ring and an optional small red dot
 * on the rim at the top right. Each image setter (setImageBitmap, setImageResource, setImageURI)
 * and each size change passes a Bitmap, through drawableToBitmap where needed, to updateShader,
 * which builds a scaled BitmapShader. onDraw then fills a circle with that shader instead of
 * letting the superclass draw its drawable. The shader can only be built after onMeasure has
 * cached the measured size and radius, so an image set before the first measure is picked up again
 * in onSizeChanged, and a missing image falls back to a placeholder bitmap.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class AvatarWithPointView extends AppCompatImageView
{
    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    /**
     * Value of Paint.ANTI_ALIAS_FLAG, passed to every Paint this view creates.
     */
    private static final int antiAliasFlag = 1;

    /**
     * Circle radius in pixels: half the smaller padded content dimension, recomputed on each
     * measure.
     */
    private int radius;
    private int measuredWidth;
    private int measuredHeight;

    private Paint avatarPaint;
    private Paint borderPaint;
    private Paint pointPaint;

    private BitmapShader bitmapShader;
    private int redPointRadius = Util.dipToPixelRounded(4);
    private boolean showPoint;
    private float borderWidth;
    private int borderColor;

    public AvatarWithPointView(Context context)
    {
        this(context, null);
    }

    public AvatarWithPointView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AvatarWithPointView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        avatarPaint = new Paint(antiAliasFlag);

        pointPaint = new Paint(antiAliasFlag);
    }

    public void setShowPoint(boolean showPoint)
    {
        this.showPoint = showPoint;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();

        int dw = measuredWidth - this.getPaddingLeft() - this.getPaddingRight();
        int dh = measuredHeight - this.getPaddingTop() - this.getPaddingBottom();

        // Example: a 96x80 px view with 4 px padding on every side has 88x72 of content, so the
        // radius is 36 and the circle fits the shorter side.
        radius = Math.min(dw, dh) / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Re-reads the current drawable, because an image set while the size was still zero was
        // ignored by updateShader.
        updateShader(drawableToBitmap(getDrawable()));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Nothing is drawn until a shader exists, and super.onDraw is never called, so the plain
        // rectangular drawable never appears.
        if (bitmapShader == null)
            return;

        int dw = measuredWidth - this.getPaddingLeft() - this.getPaddingRight();
        int dh = measuredHeight - this.getPaddingTop() - this.getPaddingBottom();

        // The centre is relative to the padded origin, which the canvas translate below supplies.
        int cx = dw / 2;
        int cy = dh / 2;

        avatarPaint.setShader(bitmapShader);

        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // The fill is inset by borderWidth so that the stroke, centred on the same path, stays
        // inside the radius; radius 36 and border 2 give a circle of 34 whose stroke spans 33 to
        // 35.
        canvas.drawCircle(cx, cy, radius - borderWidth, avatarPaint);
        // borderPaint exists only after setBorder, and a zero width skips the ring entirely.
        if (borderWidth > 0) canvas.drawCircle(cx, cy, radius - borderWidth, borderPaint);

        if (showPoint)
        {
            pointPaint.setColor(getResources().getColor(R.color.color_FFE8554D));

            // startX and startY are the top-left corner of the circle's bounding square.
            float startX = (float) (cx - radius);
            float startY = (float) (cy - radius);

            // point sits on the circle at 45 degrees, top right
            float x = startX + (float) (radius + radius * Math.sin(Math.PI / 4));
            // Example: with radius 36 and cx = cy = 36 the start is 0, so x ≈ 36 + 25.46 = 61.46
            // and y ≈ 36 − 25.46 = 10.54.
            float y = startY + (float) (radius - radius * Math.sin(Math.PI / 4));

            canvas.drawCircle(x, y, redPointRadius, pointPaint);
        }

        canvas.restore();
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        // The shader is built from the argument itself, so this can run before super stores the
        // bitmap.
        updateShader(bm);
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageResource(int resId)
    {
        super.setImageResource(resId);
        // Must follow super, because the bitmap is taken from the drawable that super has just
        // created.
        updateShader(drawableToBitmap(getDrawable()));
    }

    @Override
    public void setImageURI(Uri uri)
    {
        super.setImageURI(uri);
        updateShader(drawableToBitmap(getDrawable()));
    }

    /**
     * Recreated on each setBorder so the paint carries the new color and stroke width.
     */
    protected void initBorderPaint()
    {
        borderPaint = new Paint(antiAliasFlag);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
    }

    public void setBorder(int color, float width)
    {
        this.borderWidth = width;
        this.borderColor = color;

        initBorderPaint();

        invalidate();
    }

    private void updateShader(Bitmap bitmap)
    {
        // Before the first measure there is no size to scale against; onSizeChanged calls this
        // again later.
        if (measuredWidth == 0 || measuredHeight == 0)
            return;

        if (bitmap == null)
            bitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.icon_photo_cover);

        Matrix matrix = new Matrix();
        bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Uses the larger of the width and height ratios so the bitmap covers the padded area in
        // both directions; an 88x72 area and a 200x100 bitmap give max(0.44, 0.72) = 0.72, which
        // scales the bitmap to 144x72. CLAMP repeats edge pixels wherever it still falls short.
        float scale = Math.max((float) (measuredWidth - this.getPaddingLeft() - this.getPaddingRight()) / bitmap.getWidth(),
                (float) (measuredHeight - this.getPaddingTop() - this.getPaddingBottom()) / bitmap.getHeight());

        matrix.setTranslate(getPaddingLeft(), getPaddingTop());
        matrix.setScale(scale, scale);
        bitmapShader.setLocalMatrix(matrix);

        // Schedules a redraw on the next animation frame so the new shader shows.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Bitmap drawables hand back their own bitmap; any other drawable is rendered into a new
     * ARGB_8888 bitmap at its intrinsic size.
     */
    protected Bitmap drawableToBitmap(Drawable drawable)
    {
        if (drawable == null)
            return null;

        else if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();

        try
        {
            Bitmap bitmap;
            if (drawable instanceof ColorDrawable)
                bitmap = Bitmap.createBitmap(1, 1, bitmapConfig);
            else
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), bitmapConfig);

            Canvas canvas = new Canvas(bitmap);
            // The bounds must match the bitmap, or the drawable would draw at whatever bounds it
            // had before.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
        catch (OutOfMemoryError e)
        {
            // not enough memory for the bitmap, fall back to none
        }
        // A null here makes updateShader fall back to the placeholder.
        return null;
    }

    public void setRedPointRadius(int pointRadius)
    {
        this.redPointRadius = pointRadius;
    }
}
