/*
 * Fills its bounds with a vertical three-color gradient that runs from y = 0 down to 35% of the
 * display height. The shader is built once in the constructor and is not tied to the bounds, so
 * CLAMP paints everything below that span in the end color.
 */
package com.torbedor.iReader.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;

import com.torbedor.iReader.app.DeviceInfor;

public class ColorGradientDrawable extends Drawable {
    private int startColor;
    private int centerColor;
    private int endColor;
    private Paint paint;

    public ColorGradientDrawable(@ColorInt int startColor, @ColorInt int centerColor,
            @ColorInt int endColor) {
        this.startColor = startColor;
        this.centerColor = centerColor;
        this.endColor = endColor;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        int[] gradientColors = new int[]{startColor, centerColor, endColor};
        // The start color sits at the top, the center color at 42% of the span and the end color
        // at 78%, so the last 22% is flat; for a 2000 px display the span is 700 px, with the
        // center at 294 px and the end color reached at 546 px.
        float[] position = new float[]{0.0f, 0.42f, 0.78f};
        paint.setShader(new LinearGradient(0, 0, 0,
                DeviceInfor.DisplayHeight() * 0.35f, gradientColors, position,
                Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom,
                paint);
    }

    @Override
    public void setAlpha(int alpha) {
        if (paint != null) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the colors and the paint alpha may be non-opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
