/*
 * Paints a 60% black rectangle over the whole image whenever the night-mode setting is on. The
 * setting is read on every draw, and the view does not redraw itself when the setting changes.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.read.Config.ConfigMgr;

public class NightShadowImageView extends ImageView {

    private Paint shadowPaint;

    public NightShadowImageView(Context context) {
        super(context);
        init();
    }

    public NightShadowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NightShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        // Alpha 153 of 255 is 60% black.
        shadowPaint.setColor(Color.argb(Math.round(153), 0, 0, 0));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The dim goes after the normal drawing so it lies over the image.
        super.dispatchDraw(canvas);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), shadowPaint);
        }
    }
}
