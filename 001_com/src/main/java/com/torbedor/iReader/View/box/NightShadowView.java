/*
 * A view that exists only to show a 60% black rectangle over its area. setNightMode shows or
 * removes it, and onDraw still paints only while the global night setting is on.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.read.Config.ConfigMgr;

public class NightShadowView extends View {

    private Paint shadowPaint;

    public NightShadowView(Context context) {
        super(context);
        init();
    }

    public NightShadowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NightShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.argb(Math.round(153), 0, 0, 0));
    }

    /**
     * Shows the shadow in night mode and hides it by day.
     */
    public void setNightMode(boolean night) {
        // GONE rather than INVISIBLE, so the view also gives up its space in the layout by day.
        setVisibility(night ? VISIBLE : GONE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Even when made visible through setNightMode, nothing is drawn unless the global night
        // setting is also on.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), shadowPaint);
        }
    }
}
