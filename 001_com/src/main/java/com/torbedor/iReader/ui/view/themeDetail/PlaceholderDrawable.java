/*
 * Fills the canvas with one colour and draws an optional logo bitmap centred on the bounds at its
 * natural size, unscaled. Alpha and colour filter go only to the paint, so they change the logo
 * but not the background colour.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for a preview picture still loading: a plain colour with the logo in the middle.
 */
public class PlaceholderDrawable extends Drawable {

    private final int color;
    private final Bitmap logo;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public PlaceholderDrawable(int color, Bitmap logo) {
        this.color = color;
        this.logo = logo;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawColor(color);
        // A null or recycled logo leaves only the colour.
        if (logo != null && !logo.isRecycled()) {
            // Example: bounds 300 wide and a logo 100 wide give left = 150 - 50 = 100.
            int left = bounds.centerX() - logo.getWidth() / 2;
            int top = bounds.centerY() - logo.getHeight() / 2;
            canvas.drawBitmap(logo, left, top, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported opaque because drawColor fills the whole clip with the solid colour.
        return PixelFormat.OPAQUE;
    }
}
