/*
 * Drives a collapsing-header effect from the list's scrolling: while row 0 is the first visible
 * row and has scrolled up by less than the cover's height, the cover view moves down at a fraction
 * of the scroll speed, the avatar shrinks, and the toolbar background, icon tint and shadow fade
 * in. onScrollChanged records the first visible row's position, top and height in a per-position
 * cache, turns the scroll of row 0 into a 0–1 progress value and passes it to resetTitle, which
 * applies it to the toolbar and shadow. Nothing is animated until setTitleView gives a toolbar
 * with a background and setHeadView gives a cover view. onThemeChanged reloads the cached theme
 * values, and refreshScrollState replays the current scroll position.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.FloatRange;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import app.ui.statusbar.StatusBarHelper;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;

/**
 * 自定义ListView
 */
public class CustomListView extends ListView implements OnThemeChangedListener {

    private boolean fontStatusSupported;
    /**
     * 上一次记录的首个可见item信息
     */
    private       ChildInfo                   currentInfo;
    /**
     * Row geometry keyed by adapter position, filled as each position becomes the first visible
     * row; entries are reused and overwritten but never removed.
     */
    private       ArrayMap<Integer, ChildInfo> childInfos = new ArrayMap<>();
    /**
     * 标题头
     */
    private       ZYToolbar                   titleBar;
    /**
     * Its alpha follows the same progress value as the toolbar background (see resetTitle).
     */
    private       View                        shadowView;
    /**
     * 标题头下面的封面图
     */
    private       View                        headView;
    /**
     * 封面头像
     */
    private       View                        headIconView;
    /**
     * 标题头下面的封面图背景色
     */
    private       int                         headCoverColor;

    /**
     * 标题栏的透明度进度
     */
    private float   headAlpha      = 0f;
    /**
     * 状态栏高度
     */
    public  int     statusHeight;

    /**
     * Colour the toolbar tint moves toward as the progress grows; resetTitle passes it to
     * Util.getColor together with white.
     */
    private int          titleColor;
    private Drawable     titleBackground;
    private Bitmap       themeBitmap;
    private Drawable     themeBackground;
    private int          themeColor;
    /**
     * Its alpha is kept at headAlpha * 255, both on scroll and after a theme change.
     */
    private Paint        paint;
    /**
     * Geometry of a row captured while it was the first visible child; top is relative to the
     * list, so it turns negative once the row slides under the top edge.
     */
    private static class ChildInfo {
        /** 当前item的序号 */
        int position;
        /** 当前item的top值 */
        int top;
        /** 当前item的height值 */
        int height;
    }

    /**
     * Called from resetTitle with true whenever the progress is above zero.
     */
    private OnHeadOffsetChangedListener headOffsetListener;

    public CustomListView(Context context) {
        super(context);
        initView();
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * A ColorDrawable theme background is wrapped in a new ColorDrawable of the same colour, so
     * the setAlpha calls in resetTitle act on the toolbar's own instance; any other drawable type
     * is used exactly as ThemeUtil returns it.
     */
    private void initView() {
        paint = new Paint();
        if(ThemeUtil.getThemeBackground() instanceof ColorDrawable) {
            titleBackground = new ColorDrawable(((ColorDrawable) ThemeUtil.getThemeBackground()).getColor());
        } else {
            titleBackground = ThemeUtil.getThemeBackground();
        }
        headCoverColor = ThemeManager.getInstance().getColor(R.color.theme_statusbar_background_color);
        // In extended status-bar mode the theme's status-bar colour is kept; otherwise a fixed
        // translucent black replaces it.
        headCoverColor = StatusBarHelper.isExtendedMode() ? headCoverColor : Color.parseColor("#66000000");
        titleColor = ThemeManager.getInstance().getColor(R.color.theme_title_color);
    }

    /**
     * 设置标题头下面的封面图
     *
     * @param view 封面图
     */
    public void setHeadView(View view) {
        this.headView = view;
    }

    /**
     * 设置标题头下面的头像
     *
     * @param view 头像图
     */
    public void setHeadIconView(View view) {
        this.headIconView = view;
    }

    /**
     * 设置标题头
     *
     * @param barView 标题头
     */
    public void setTitleView(ZYToolbar barView, View shadowView) {
        this.titleBar = barView;
        this.shadowView = shadowView;
        if (titleBar != null) {
            // The background must be set before resetTitle, because resetTitle only fades the
            // toolbar when getBackground() is non-null.
            titleBar.setBackgroundDrawable(titleBackground);
        }
        // Starts fully collapsed: transparent background, tint at the white end, title hidden.
        resetTitle(0f);
    }

    public void setStatusHeight(int height) {
        this.statusHeight = height;
    }

    public void setHeadCoverColor(int headCoverColor) {
        this.headCoverColor = headCoverColor;
    }

    public void setSupportFontStatusColor(boolean support) {
        this.fontStatusSupported = support;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Without a toolbar background or a cover view there is nothing to animate, so the scroll
        // is ignored.
        if (titleBar == null || titleBar.getBackground() == null) {
            return;
        }

        if (headView == null) {
            return;
        }

        if (getChildCount() == 0) {
            return;
        }

        int firstVisiblePosition = this.getFirstVisiblePosition();
        View firstChild = getChildAt(0);
        if (firstChild == null) {
            return;
        }

        if(currentInfo != null && firstVisiblePosition == currentInfo.position) {
            int offsetY = firstChild.getTop() - currentInfo.top;
        }

        // The cache entry for this position is refreshed in place, so when the position has not
        // changed, currentInfo and this entry are the same object.
        ChildInfo info = childInfos.get(firstVisiblePosition);
        if (info == null) {
            info = new ChildInfo();
            childInfos.put(firstVisiblePosition, info);
        }
        info.position = firstVisiblePosition;
        info.height = firstChild.getMeasuredHeight();
        info.top = firstChild.getTop();

        // The first scroll event only records a baseline and resets the toolbar to transparent; no
        // animation runs yet.
        if(currentInfo == null) {
            currentInfo = info;
            resetTitle(0f);
        } else {
            // currentInfo moves to the new row only when the first visible position changes.
            if (firstVisiblePosition != currentInfo.position) {
                calcScrollDistance(info, currentInfo);
                currentInfo = info;
            }
            // Runs only while row 0 is on top and has scrolled by less than the cover height;
            // beyond that the views keep their last values. For example, with a 600 px cover and
            // top -300, dy is 300 and progress is 0.5.
            if(firstVisiblePosition == 0 && (-info.top) < headView.getMeasuredHeight()) {
                int dy = -info.top;
                float expandHeight = headView.getMeasuredHeight();
                float progress = Math.abs(dy) / expandHeight;
                // 封面动画
                headView.setTranslationY((int) (-info.top * 0.9f));
                if(headIconView != null) {
                    headIconView.setScaleX(1f - progress);
                    headIconView.setScaleY(1f - progress);
                    // The avatar scales to 1 - progress and moves up by half the scroll using
                    // integer division, so a top of -300 gives -150.
                    headIconView.setTranslationY(info.top / 2);
                }
                // 状态栏动画
                headAlpha = Math.min(dy / (float) (headView.getMeasuredHeight() - titleBar.getMeasuredHeight()), 1.0f);
                paint.setAlpha((int) (headAlpha * 255));
                resetTitle(headAlpha);
            }
        }
    }
    
    public float getHeadAlpha() {
        return headAlpha;
    }

    /**
     * 重置标题栏的颜色，主要是透明度
     *
     * @param percent 透明度
     */
    public void resetTitle(@FloatRange(from = 0.0, to = 1.0) float percent) {
        // True for any positive percent, which is the same condition that shows the title.
        boolean isFirstPage = percent > 0;
        LOG.I("resetTitle", " progress" + percent);
        if (titleBar != null && titleBar.getBackground() != null) {
            // The percent is mapped to 0–255 for the drawable's alpha, and the tint is blended by
            // Util.getColor between white and titleColor.
            titleBar.getBackground().setAlpha((int) (percent * 255));
            titleBar.setColorFilter(Util.getColor(percent, Color.WHITE, titleColor));
            titleBar.setShowTitle(percent > 0);
            // The listener fires only when a toolbar with a background is present, and it fires on
            // every call, including repeated calls with the same value.
            if (headOffsetListener != null) {
                headOffsetListener.onHeadOffsetChanged(isFirstPage);
            }
        }
        if (shadowView != null) {
            shadowView.setAlpha(percent);
        }
    }

    public void setOnHeadOffsetChangedListener(OnHeadOffsetChangedListener listener) {
        this.headOffsetListener = listener;
    }

    public interface OnHeadOffsetChangedListener {
        /**
         * 对应的OnChanged回调
         *
         * @param isFirstPage 标题栏是否已显示
         */
        void onHeadOffsetChanged(boolean isFirstPage);
    }

    @Override
    public void onThemeChanged(boolean isChangeAll) {
        // A bitmap background is kept as a bitmap; any other background falls back to the theme
        // colour.
        themeBackground = ThemeUtil.getThemeBackground();
        if (themeBackground instanceof BitmapDrawable) {
            themeBitmap = ((BitmapDrawable) themeBackground).getBitmap();
        } else {
            themeColor = ThemeManager.getInstance().getColor(R.color.theme_color);
        }
        if (paint != null) {
            paint.setAlpha((int) (headAlpha * 255));
        }
        // The reloaded title colour takes effect on the next resetTitle call.
        titleColor = ThemeManager.getInstance().getColor(R.color.theme_title_color);
    }

    /**
     * Signed pixel distance between two cached first-visible rows. The two rows are ordered; the
     * distance runs from the bottom of the earlier row to the top of the later one plus one
     * divider, plus the height and divider of every cached row in between. The result is negative
     * when moving to a later position. For example, start row top -40 height 100, end row top -10,
     * divider 1: 60 + 10 + 1 = 71, returned as -71.
     */
    private int calcScrollDistance(ChildInfo info, ChildInfo mLastInfo) {
        int startPosition;
        int endPosition;
        int scrollFactor;
        if (info.position > mLastInfo.position) {
            startPosition = mLastInfo.position;
            endPosition = info.position;
            scrollFactor = -1;
        } else {
            startPosition = info.position;
            endPosition = mLastInfo.position;
            scrollFactor = 1;
        }
        // Both entries exist, since onScrollChanged stores each position before it can become
        // currentInfo or be passed in as info.
        ChildInfo startInfo = childInfos.get(startPosition);
        ChildInfo endInfo = childInfos.get(endPosition);
        //相加所有item的实际高度和分割线高度
        int sumDy = (startInfo.top + startInfo.height) - (endInfo.top) + getDividerHeight();
        //如果起始position和结束position相隔1以上
        for (int i = startPosition + 1; i < endPosition; i++) {
            ChildInfo childInfo = childInfos.get(i);
            // Rows in between that were never first visible have no entry and add nothing.
            if (childInfo != null) {
                sumDy += childInfo.height + getDividerHeight();
            }
        }
        return sumDy * scrollFactor;
    }

    /**
     * 以当前滚动位置重新执行滚动处理
     */
    public void refreshScrollState() {
        // Passing equal old and new values re-runs the header logic without moving the list, for
        // example after the header views have been attached.
        int sx = getScrollX();
        int sy = getScrollY();
        onScrollChanged(sx, sy, sx, sy);
    }
}
