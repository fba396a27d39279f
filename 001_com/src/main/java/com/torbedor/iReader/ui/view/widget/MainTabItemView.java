/*
 * Builds a bottom-bar tab from an icon above a text line and repaints both from ThemeManager
 * through one refresh step whenever selection or theme changes. The red point is not a child view
 * but a circle painted over the children after they draw, in a colour fixed at construction.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

/**
 * One tab of the main bottom bar: icon above text, the selected icon and accent colour while
 * selected, and an optional red point at the icon's top right.
 */
public class MainTabItemView extends LinearLayout implements OnThemeChangedListener {

    private final ImageView iconView;
    private final TextView textView;
    private int iconNormalId;
    private int iconSelectedId;
    private boolean redPointShow;
    private final Paint redPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int redPointRadius;

    public MainTabItemView(Context context, int tabType) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setWillNotDraw(false);
        iconView = new ImageView(context);
        int iconSize = Util.dipToPixel(context, 24);
        addView(iconView, new LayoutParams(iconSize, iconSize));
        textView = new TextView(context);
        textView.setTextSize(10);
        textView.setGravity(Gravity.CENTER);
        LayoutParams textLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLp.topMargin = Util.dipToPixel(context, 2);
        addView(textView, textLp);
        redPointRadius = Util.dipToPixel(context, 4);
        // The red point colour is read from app resources once and is not part of refresh, so
        // theme changes leave it as is.
        redPointPaint.setColor(getResources().getColor(R.color.theme_red_font_color));
    }

    public void setTopIconResId(int normalId, int selectedId) {
        iconNormalId = normalId;
        iconSelectedId = selectedId;
        refresh();
    }

    public void setBottomText(String text) {
        textView.setText(text);
    }

    @Override
    public void setSelected(boolean selected) {
        // Every selection change re-picks the icon and text colour through refresh.
        super.setSelected(selected);
        refresh();
    }

    public void setRedPointShow(boolean show) {
        // Redraws only when the flag really changes.
        if (redPointShow != show) {
            redPointShow = show;
            invalidate();
        }
    }

    /**
     * An icon id of 0 means none was given for that state, so the current drawable is kept; the
     * text colour is always updated, theme_color when selected and the secondary text colour
     * otherwise.
     */
    private void refresh() {
        int iconId = isSelected() ? iconSelectedId : iconNormalId;
        if (iconId != 0) {
            Drawable icon = ThemeManager.getInstance().getDrawable(iconId);
            iconView.setImageDrawable(icon);
        }
        textView.setTextColor(ThemeManager.getInstance().getColor(
                isSelected() ? R.color.theme_color : R.color.color_common_text_secondary));
    }

    @Override
    public void onThemeChanged(boolean refreshAll) {
        refresh();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Painting after the children keeps the point on top of the icon. With a radius of 8 px
        // the centre sits 4 px right of the icon's right edge and 8 px below its top, so the
        // circle spans from 4 px inside the icon to 12 px beyond it, level with the icon's top.
        super.dispatchDraw(canvas);
        if (redPointShow) {
            float cx = iconView.getRight() + redPointRadius / 2f;
            float cy = iconView.getTop() + redPointRadius;
            canvas.drawCircle(cx, cy, redPointRadius, redPointPaint);
        }
    }
}
