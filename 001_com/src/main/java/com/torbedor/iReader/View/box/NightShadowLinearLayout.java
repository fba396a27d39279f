/*
 * Puts a black dim over the children in night mode, as a plain rectangle or as a rounded one when
 * corner radii are set. Like the other night layouts, it calls SystemBarUtil to adjust the
 * navigation bar on the first draw and whenever the night setting has changed since the last draw.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.view.ThemeLinearLayout;

public class NightShadowLinearLayout extends ThemeLinearLayout {


    private Paint shadowPaint;
    private RectF rect;
    /**
     * Corner radii for the dim; both at 0 give a plain rectangle.
     */
    private float rx;
    private float ry;
    private Boolean lastNightMode = null;
    /**
     * Adds bitmap filtering and anti-aliasing to every paint drawn on the canvas once it is
     * installed.
     */
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public NightShadowLinearLayout(Context context) {
        super(context);
        init();
    }

    public NightShadowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NightShadowLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        lastNightMode = null;
        shadowPaint = new Paint();
        shadowPaint.setColor(Color.argb(Math.round(153), 0, 0, 0));

        rect = new RectF();
    }

    /**
     * Also turns on anti-aliasing and filtering on the dim paint, so rounded corners are drawn
     * smooth.
     */
    public void setRxRy(float rx, float ry) {
        this.rx = rx;
        this.ry = ry;
        if (shadowPaint != null){
            shadowPaint.setAntiAlias(true);
            shadowPaint.setFilterBitmap(true);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Installed after the children are drawn, so it affects the dim drawn next.
        canvas.setDrawFilter(drawFilter);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            rect.set(0, 0, getWidth(), getHeight());
            // The rounded path is used when either radius is nonzero.
            if (rx == 0 && ry == 0) {
            canvas.drawRect(rect, shadowPaint);}else {
                canvas.drawRoundRect(rect, rx, ry, shadowPaint);
            }
        }

        // The != check compares Boolean references; valueOf and autoboxing return the shared
        // instances, and the starting null differs from both.
        if(lastNightMode != Boolean.valueOf(ConfigMgr.getInstance().getGeneralConfig().mEnableNight)) {
            SystemBarUtil.adjustNavigationBarColorForDayOrNightMode(this);
            lastNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        }
    }
}
