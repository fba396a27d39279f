/*
 * Fills the text view's canvas with 60% black after drawing the text whenever the night-mode
 * setting is on. The setting is checked on every onDraw.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;

public class NightShadowTextView extends TextView {

    private int shadowColor;

    public NightShadowTextView(Context context) {
        super(context);
        init();
    }

    public NightShadowTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NightShadowTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A plain color is enough here, because drawColor needs no Paint.
        shadowColor = Color.argb(Math.round(153), 0, 0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            // drawColor blends over what is already drawn, filling the current clip and darkening
            // the text and background under it.
            canvas.drawColor(shadowColor);
        }
    }
}
