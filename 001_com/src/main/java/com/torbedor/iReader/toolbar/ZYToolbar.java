/*
 * Extends the support Toolbar with an immersive mode. That mode grows the toolbar's height and top
 * padding by the status bar height, and dispatchDraw paints a cover colour over that strip. The
 * toolbar keeps its own copy of the title, so a title set while hidden, or while a custom title
 * view is present, comes back when setShowTitle(true) runs. It also remembers the menu listener so
 * ToolbarManager can read it back. onThemeChanged reapplies the theme's title colour to the icons,
 * the title and added child views, and resets the background.
 */
package com.torbedor.iReader.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;

/**
 * The app's toolbar: a support Toolbar that follows the theme, can extend under a transparent
 * status bar (immersive, with a cover colour drawn there) and takes extra views at its end or in
 * place of the title.
 */
public class ZYToolbar extends Toolbar implements OnThemeChangedListener {

    private boolean immersive;
    /**
     * Height of the cover strip: the status bar height while immersive, 0 otherwise.
     */
    private int statusBarHeight;
    /**
     * How much setImmersive(true) actually added to height and padding, so that turning immersive
     * off subtracts the same amount. It is 0 when the padding already held the status bar.
     */
    private int immersiveDelta;
    /**
     * Colour 0, fully transparent, means no cover is drawn.
     */
    private final Paint coverPaint = new Paint();
    private boolean showTitle = true;
    /**
     * The last title given, kept even while it isn't shown.
     */
    private CharSequence title;
    private View titleView;
    private OnMenuItemClickListener menuItemClickListener;

    public ZYToolbar(Context context) {
        this(context, null);
    }

    public ZYToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverPaint.setColor(0);
    }

    public ZYToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        coverPaint.setColor(0);
    }

    @Override
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        // Stored before being passed on, so getOnMenuItemClickListener returns exactly the last
        // listener set, including ToolbarManager's wrapper.
        menuItemClickListener = listener;
        super.setOnMenuItemClickListener(listener);
    }

    /** The listener the screen gave for menu clicks, or null. */
    public OnMenuItemClickListener getOnMenuItemClickListener() {
        return menuItemClickListener;
    }

    /**
     * Immersive: the toolbar grows by the status bar height and pads its content below it, unless
     * its top padding already holds the status bar.
     */
    public void setImmersive(boolean enable) {
        // A repeat call with the same value returns here, so the height is never grown twice.
        if (immersive == enable) {
            return;
        }
        immersive = enable;
        int delta = Util.getStatusBarHeight();
        statusBarHeight = enable ? delta : 0;
        // A toolbar its screen already sized and padded below the status bar (the shelf's) keeps
        // its size.
        if (enable && getPaddingTop() >= delta) {
            delta = 0;
        } else if (!enable) {
            // Disabling undoes exactly what the last enable added, not the current status bar
            // height.
            delta = immersiveDelta;
        }
        // Example with a 72 px status bar and top padding 0: enabling adds 72 to height and
        // padding and stores 72 here, and disabling subtracts that 72. With top padding 80,
        // enabling adds nothing and disabling subtracts nothing, but the cover strip is still 72
        // tall.
        immersiveDelta = enable ? delta : 0;
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Only a positive fixed height is changed. wrap_content and match_parent grow through the
        // padding alone.
        if (lp != null && lp.height > 0) {
            lp.height += enable ? delta : -delta;
            setLayoutParams(lp);
        }
        setPadding(getPaddingLeft(), getPaddingTop() + (enable ? delta : -delta), getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    public void setCoverColor(int color) {
        coverPaint.setColor(color);
        invalidate();
    }

    public void setShowTitle(boolean show) {
        showTitle = show;
        // Showing passes the stored title to the base class even when a title view is present.
        // Hiding clears the text but keeps the stored title.
        super.setTitle(show ? title : null);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        // While the title is hidden, or while a title view is present, only the stored copy
        // changes.
        if (showTitle && titleView == null) {
            super.setTitle(title);
        }
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    public void setNavigationVisible(boolean visible) {
        Drawable icon = getNavigationIcon();
        if (icon != null) {
            // The icon becomes invisible, but the navigation button keeps its place and still
            // takes clicks.
            icon.setVisible(visible, true);
            icon.setAlpha(visible ? 255 : 0);
        }
    }

    /**
     * A custom view replaces the text title.
     */
    public void addTitleView(View view, ViewGroup.LayoutParams params) {
        // A second title view replaces the first instead of stacking beside it.
        if (titleView != null) {
            removeView(titleView);
        }
        titleView = view;
        // The text title is cleared, and the stored title stays for a later setShowTitle(true).
        super.setTitle(null);
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(params);
        // Whatever gravity params carried is replaced by start, centred vertically.
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        addView(view, lp);
    }

    public void addMenuView(View view) {
        addEndView(view);
    }

    public void addTrendsView(View view) {
        addEndView(view);
    }

    private void addEndView(View view) {
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        addView(view, lp);
    }

    /**
     * Tints the navigation icon, the title and the menu icons.
     */
    public void setColorFilter(int color) {
        Drawable nav = getNavigationIcon();
        if (nav != null) {
            nav.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        setTitleTextColor(color);
        Menu menu = getMenu();
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        // Added child views are tinted too: ImageViews through a colour filter, and TextViews
        // other than the custom title view through their text colour.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(color);
            } else if (child instanceof TextView && child != titleView) {
                ((TextView) child).setTextColor(color);
            }
        }
    }

    @Override
    public void onThemeChanged(boolean refreshAll) {
        // The colour is looked up through ThemeManager on each call, so a theme switch retints
        // everything.
        setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_title_color));
        setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so the cover lies over anything in the status bar strip.
        // Nothing is drawn when not immersive or when the colour is 0.
        if (immersive && coverPaint.getColor() != 0) {
            canvas.drawRect(0, 0, getWidth(), statusBarHeight, coverPaint);
        }
    }
}
