/*
 * Abstract base for drawables that paint text and use the host view, set as callback, for
 * resources and redraws. A bounds change sets a flag. A text-size change converts its unit to
 * pixels through the view's display metrics, then has the subclass rebuild its layout through
 * updateLayout, but only once bounds exist.
 */
package com.torbedor.iReader.ui.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

/**
 * @Description:带文字的drawable
 */
public abstract class BaseTextDrawable extends Drawable {

    protected int width, height;
    protected boolean boundsChanged = false;
    protected Paint paint;


    /**
     * Leaves paint null; TextLayoutDrawable uses this constructor and draws with its own
     * textPaint.
     */
    public BaseTextDrawable(View view) {
        setCallback(view);
    }

    public BaseTextDrawable(View view, Paint paint) {
        setCallback(view);
        // A null paint is replaced by a new anti-aliased one, so paint is never null after this
        // constructor.
        if (paint == null) {
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
        } else {
            this.paint = paint;
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Read by setTextSize to decide whether a relayout is possible yet.
        boundsChanged = true;
    }

    /**
     * 获取长和宽
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    public void setTextSize(int unit, float size) {
        View view = (View) getCallback();
        // Without a callback view nothing changes; system resources stand in when the view has no
        // context.
        if (view != null) {
            Context context = view.getContext();
            Resources r;
            if (context == null) {
                r = Resources.getSystem();
            } else {
                r = context.getResources();
            }
            // For example, 14 sp at a scaled density of 2 becomes 28 px.
            float textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
            if (textSize != paint.getTextSize()) {
                paint.setTextSize(textSize);
                onTextSizeChanged();
                // Before the first bounds change there is no area to lay out in, so only the paint
                // is updated.
                if (boundsChanged) {
                    updateLayout(getBounds());
                    invalidateSelf();
                }
            }
        }
    }

    private void onTextSizeChanged() {
    }

    public void setTextSizeSp(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextSizeDp(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint p) {
        paint.set(p);
    }

    public int measureText(String text){
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        // The measured width is truncated to whole pixels; null or empty text measures 0.
        return (int) paint.measureText(text);
    }

    public abstract void updateLayout(@NonNull Rect bounds);
}
