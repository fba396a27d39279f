/*
 * Draws a 60% black rectangle over the children when night mode is on and the switch is enabled.
 * It calls SystemBarUtil to adjust the navigation bar on the first draw and after any change in
 * the night setting. A failure while drawing children is caught and printed, so the dim and the
 * bar check still run.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.view.ThemeRelativeLayout;

public class NightShadowRelativeLayout extends ThemeRelativeLayout {

    /**
     * When false, the dim is skipped but the navigation-bar check still runs.
     */
    private boolean switchOn;
    private Paint shadowPaint;
    private Boolean lastNightMode = null;

    public NightShadowRelativeLayout(Context context) {
        super(context);
        init();
    }

    public NightShadowRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NightShadowRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        lastNightMode = null;
        switchOn = true;
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.argb(Math.round(153), 0, 0, 0));
    }

    public void setSwitch(boolean mSwitch) {
        switchOn = mSwitch;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Any Throwable from drawing the children is caught here, so the rest of this method
        // always runs.
        try {
            super.dispatchDraw(canvas);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (switchOn && ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), shadowPaint);
        }

        // Starts as null, so the first draw always adjusts the bar; later draws adjust it only
        // when the setting flips.
        if(lastNightMode != Boolean.valueOf(ConfigMgr.getInstance().getGeneralConfig().mEnableNight)) {
            SystemBarUtil.adjustNavigationBarColorForDayOrNightMode(this);
            lastNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        }
    }
}
