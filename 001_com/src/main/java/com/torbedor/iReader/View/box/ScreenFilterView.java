/*
 * Draws a full-screen translucent overlay in its own window through WindowManager. onDraw fills
 * the view with a warm colour set by intensity and temperature, then lays a black rectangle over
 * it for dimming. show and showWithFilter build the window params if needed and then add the view
 * or update it. hide removes the view, while conceal and reveal only toggle visibility and leave
 * it attached. The attached and visible flags hold this state, and isShowing needs both of them.
 */
package com.torbedor.iReader.View.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

/**
 * <p>color filter is drawn as a full-size translucent warm color</p>
 * <p>dim filter is drawn as a full-size translucent black rectangle</p>
 * <p>the two filters are implemented using a full-size custom view</p>
 */
@SuppressLint("ViewConstructor")
public class ScreenFilterView extends View {
    /**
     * Built once by initLayoutParams and reused for every add and update, so it stays null until
     * show or showWithFilter runs.
     */
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;

    private int colorTemperature = 1500;
    private float filterIntensity = 25;
    private int filterDim = 5;

    /**
     * attached is true from addView until hide removes the view. visible tracks the visibility
     * this class last set.
     */
    private boolean attached = false;
    private boolean visible = false;

    private Paint paint = new Paint();

    public ScreenFilterView(Context context, int colorTemperature,
                            int filterIntensity, int filterDim) {
        super(context);

        this.colorTemperature = colorTemperature;
        this.filterIntensity = filterIntensity;
        this.filterDim = filterDim;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Alpha is intensity × 0.6 and green is (temperature − 1000) / 3500 × 255, with red fixed
        // at 255 and blue at 0. With the defaults 25 and 1500, alpha is 15 and green is
        // round(36.43) = 36. A temperature of 4500 gives full green.
        canvas.drawColor(Color.argb(Math.round(filterIntensity * 0.6f), 255,
                Math.round((colorTemperature - 1000) / 3500f * 255), 0));

        // A dim of 0 skips the rectangle. The default of 5 gives alpha round(12.75) = 13 out of
        // 255.
        if (filterDim > 0) {
            paint.setColor(Color.argb(Math.round((filterDim / 100f) * 255), 0,
                    0, 0));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    private void initLayoutParams() {
        if (windowManager == null) {
            // Fetched once from the application context and cached for later add, update and
            // remove calls.
            windowManager = (WindowManager) super.getContext()
                    .getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);
        }

        if (layoutParams == null) {
            final String brandName = Build.BRAND;
            // From API 26 on, apps must use TYPE_APPLICATION_OVERLAY for overlay windows, so the
            // older TYPE_SYSTEM_OVERLAY is kept only for earlier releases.
            int windowNumber = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            // For these brands, with HONOR only from API 23, the params use FLAG_FULLSCREEN in
            // place of FLAG_LAYOUT_INSET_DECOR. The other flags are the same in both branches: not
            // focusable and not touchable let input pass through to the app below, and the layout
            // flags stretch the window over the whole screen.
            boolean shouldShowNull = !TextUtils.isEmpty(brandName) && ("Meizu".equalsIgnoreCase(brandName) || "HUAWEI".equalsIgnoreCase(brandName) || ("HONOR".equalsIgnoreCase(brandName) && android.os.Build.VERSION.SDK_INT >= 23));
            if (shouldShowNull) {
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT, windowNumber,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT, windowNumber,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                        PixelFormat.TRANSLUCENT);
            }
        }
    }

    public void show() {
        initLayoutParams();

        // Only the first show adds the window. After that the existing window is updated, which
        // avoids adding the same view twice.
        if (!attached && getParent() == null)
        {
            windowManager.addView(this, layoutParams);
            attached = true;
        } else {
            windowManager.updateViewLayout(this, layoutParams);
        }
        // Clears any INVISIBLE state left by conceal.
        setVisibility(View.VISIBLE);
        visible = true;

        // 触发onDraw()
        invalidate();
    }

    /**
     * 设置滤镜参数并显示
     *
     * @param colorTemperature:温度色彩
     * @param filterIntensity:滤镜效果
     * @param filterDim:变暗暗值
     */
    public void showWithFilter(int colorTemperature, int filterIntensity,
                               int filterDim) {
        // Must run first, because both addView and updateViewLayout below need the cached params.
        initLayoutParams();
        this.colorTemperature = colorTemperature;
        this.filterIntensity = filterIntensity;
        this.filterDim = filterDim;

        // Like show(), this path calls setVisibility, so a view hidden by conceal() becomes
        // visible again.
        if (!attached && getParent() == null)
        {
            windowManager.addView(this, layoutParams);
            attached = true;
        } else {
            // Assigns the same params to the view as well before asking the window manager to
            // relayout it.
            setLayoutParams(layoutParams);
            windowManager.updateViewLayout(this, layoutParams);
        }
        setVisibility(View.VISIBLE);
        visible = true;

        // 触发onDraw()
        invalidate();
    }

    public void hide() {
        // When the view is not attached, only the flags are reset. Clearing attached makes the
        // next show add the window again.
        if (attached)
            windowManager.removeView(this);

        attached = false;
        visible = false;
    }

    /**
     * Does nothing when the view is not attached. Otherwise the window stays in place and only
     * drawing stops, so reveal can bring it back without adding it again.
     */
    public void conceal() {
        if (attached) {
            setVisibility(View.INVISIBLE);
            visible = false;
        }
    }

    public void reveal() {
        // Does nothing unless the view is attached and currently hidden.
        if (attached && !visible) {
            setVisibility(View.VISIBLE);
            visible = true;
        }
    }

    public boolean isShowing() {
        return attached && visible;
    }

    /**
     * Only stores the values and requests a redraw. It does not attach the view, so nothing
     * appears until show or showWithFilter runs.
     */
    public void setFilterParams(int colorTemperature, int filterIntensity,
                                int filterDim) {
        this.colorTemperature = colorTemperature;
        this.filterIntensity = filterIntensity;
        this.filterDim = filterDim;

        // 触发onDraw()
        invalidate();
    }

    /**
     * Does nothing unless showing. Being showing implies the view was attached, and attaching
     * needs initLayoutParams to have run, so layoutParams is non-null here.
     */
    public void refresh() {
        if (isShowing()) {
            setLayoutParams(layoutParams);
            windowManager.updateViewLayout(this, layoutParams);
            // 触发onDraw()
            invalidate();
        }
    }
}
