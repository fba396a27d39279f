/*
 * Lays out a main content area above a bottom tab bar and draws the bar's background, divider,
 * shadow strip and a status-bar cover. Children before the first tab fill the width and the height
 * minus tabBarHeight. Tabs added through addTab get equal widths and sit side by side along the
 * bottom, starting 20dp from the left. Any later children are placed by FrameLayout-style gravity.
 * onLayout sets the bounds of the themed drawables that dispatchDraw and drawChild paint, and
 * onThemeChanged reloads those drawables and sets their bounds again. While a fragment animation
 * runs, invalidations from children stop here and are made up when it ends.
 */
package com.torbedor.iReader.View.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.FragmentAnimationListener;

import app.ui.statusbar.StatusBarHelper;

import java.util.ArrayList;

public class NightAnimateMainTabFrameLayout extends FrameLayout implements OnThemeChangedListener, FragmentAnimationListener {

    /**
     * Tabs in the order addTab received them; a tab's position in this list picks its horizontal
     * slot, and the last entry marks when drawChild paints bottomLayer.
     */
    private ArrayList<View> tabViews;
    private Paint dividerPaint;
    /**
     * Drawn behind all children, with bounds covering the bottom tabBarHeight pixels of this view.
     */
    private Drawable bottomBackground;
    /**
     * Shadow strip filling the shadowUpHeight band just above the tab bar; drawn right after the
     * last tab.
     */
    private Drawable bottomLayer;
    /**
     * Pixel height of the tab bar, used both as the exact height given to tabs and as the space
     * left below the content.
     */
    private int tabBarHeight;
    private int shadowUpHeight;
    private Paint shadowPaint;
    /**
     * Width of the band at each side of the tab bar whose touches onInterceptTouchEvent takes away
     * from the children.
     */
    private int sideInset;
    private Paint statusBarPaint;
    /**
     * Height of the cover drawn over the top edge; stays 0 unless the context is an ActivityBase
     * with a transparent status bar.
     */
    private int statusBarHeight;

    /**
     * One-shot callback: dispatchDraw calls it after a full draw and then drops it, so it fires
     * once per set.
     */
    private OnCompleteDrawListener onCompleteDrawListener;
    /**
     * True while a fragment animation runs; invalidateChildInParent then stops child invalidations
     * from going further up.
     */
    private boolean animating = false;

    public NightAnimateMainTabFrameLayout(Context context) {
        super(context);
        init();
    }

    public NightAnimateMainTabFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NightAnimateMainTabFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth(1);
        dividerPaint.setColor(0x20000000);

        shadowPaint = new Paint();
        shadowPaint.setColor(Color.argb(Math.round(153), 0, 0, 0));

        // Only the drawables and the shadow height are reloaded on theme change; tabBarHeight
        // keeps the value read here.
        tabBarHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.bookshelf_bottom_tab_height);
        bottomBackground = ThemeManager.getInstance().getDrawable(R.drawable.bottombar_bg);
        bottomLayer = ThemeManager.getInstance().getDrawable(R.drawable.local_book_bottom_layer);
        shadowUpHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        sideInset = Util.dipToPixel(getResources(), 10);

        // No color is set here, so until onThemeChanged runs the cover uses Paint's default color.
        statusBarPaint = new Paint();

        if (getContext() instanceof ActivityBase) {
            statusBarHeight = ((ActivityBase) getContext()).isTransparentStatusBarAble() ?
                    Util.getStatusBarHeight(): 0;
        }
    }

    /**
     * New Drawable objects carry no bounds, so they are bounded again from the current measured
     * size. For example, height 1920, tab bar 150 and shadow 12 give a background from 1770 to
     * 1920 and a shadow strip from 1758 to 1770.
     */
    @Override
    public void onThemeChanged(boolean refreshAll) {
        bottomBackground = ThemeManager.getInstance().getDrawable(R.drawable.bottombar_bg);
        bottomLayer = ThemeManager.getInstance().getDrawable(R.drawable.local_book_bottom_layer);
        shadowUpHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        bottomBackground.setBounds(0, getMeasuredHeight() - tabBarHeight, getMeasuredWidth(), getMeasuredHeight());
        bottomLayer.setBounds(0, getMeasuredHeight() - tabBarHeight - shadowUpHeight, getMeasuredWidth(), getMeasuredHeight() - tabBarHeight);

        statusBarPaint.setColor(StatusBarHelper.getStatusBarCoverColor());

        invalidate();
    }

    public void setOnCompleteDrawListener(OnCompleteDrawListener mOnCompleteDrawListener) {
        this.onCompleteDrawListener = mOnCompleteDrawListener;
    }

    public ArrayList<View> getTabViews() {
        return tabViews;
    }

    /**
     * Paint order is what makes the layers stack: the background and the divider go under the
     * children, and the status-bar cover goes over them. The completion listener runs only after
     * all of that has been drawn.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (bottomBackground != null) {
            bottomBackground.draw(canvas);
        }

        // One-pixel line along the top edge of the tab bar, drawn before the children so a tab can
        // cover it.
        canvas.drawLine(0, getHeight() - tabBarHeight, getWidth(), getHeight() - tabBarHeight, dividerPaint);
        super.dispatchDraw(canvas);

        // Drawn after the children so content scrolled under the status bar is hidden behind the
        // cover color.
        canvas.drawRect(0, 0, getRight(), statusBarHeight, statusBarPaint);

        if (onCompleteDrawListener != null) {
            onCompleteDrawListener.onDrawComplete();
            onCompleteDrawListener = null;
        }
    }

    /**
     * Paints bottomLayer right after the last tab in tabViews. It therefore sits over the
     * background, the content and every tab, but under any child drawn after that tab. tabViews is
     * only created by addTab, so when it is non-null it holds at least one tab.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);

        if (bottomLayer != null && tabViews != null) {
            if (child == tabViews.get(tabViews.size() - 1)) {
                bottomLayer.draw(canvas);
            }
        }

        return more;
    }

    /**
     * Returning null during a fragment animation ends the invalidation walk here, so the animating
     * content does not cause redraws above this view.
     */
    @Override
    public ViewParent invalidateChildInParent(final int[] location,
                                              final Rect dirty) {
        return animating ? null : super.invalidateChildInParent(location, dirty);
    }

    @Override
    public void onAnimationChanged(boolean animating) {
        this.animating = animating;

        if (!animating) {
            if (getChildCount() > 0) {
                ViewCompat.postInvalidateOnAnimation(getChildAt(0));
            }
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    /**
     * The view takes the exact sizes in the specs whatever their mode. Content children get the
     * full width and the height minus tabBarHeight, both exact. Tabs get the exact tab height and
     * one share of the width less 40dp. For example, width 1080 at density 3 with 4 tabs gives
     * (1080 - 120) / 4 = 240 each. Other children go through measureChild.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();

        final int tabMeasureHeightSpec = MeasureSpec.makeMeasureSpec(tabBarHeight, MeasureSpec.EXACTLY);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int tabCount = 0;
        if (tabViews != null) {
            tabCount = tabViews.size();
        }

        // With no tabs, getTabView(0) is null and indexOfChild gives -1. No child then falls in the
        // first two branches, and all are measured as plain children.
        final int firstTabIndex = indexOfChild(getTabView(0));

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                if (i < firstTabIndex) {
                    child.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize - tabBarHeight, MeasureSpec.EXACTLY));
                } else if (i >= firstTabIndex && i < (firstTabIndex + tabCount)) {
                    // 当横竖屏幕切换时，针对TAB底部view的measure执行逻辑优化
                    if (getMeasuredWidth() != widthSize) {
                        final int tabMeasureWidthSpec = MeasureSpec.makeMeasureSpec((widthSize - Util.dipToPixel(getContext(), 40)) / tabCount, MeasureSpec.EXACTLY);
                        child.measure(tabMeasureWidthSpec, tabMeasureHeightSpec);
                    }
                } else {
                    measureChild(child, widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Touches below the top of the tab bar that fall within sideInset of either edge are
     * intercepted and do not reach the tabs. For example, width 1080 with a 30px inset catches x
     * below 30 or above 1050. All other touches follow FrameLayout's normal rule.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        boolean ret;

        if (y > getHeight() - tabBarHeight && (x < sideInset || x > getWidth() - sideInset)) {
            ret = true;
        } else {
            ret = super.onInterceptTouchEvent(ev);
        }

        return ret;
    }

    /**
     * The drawable bounds are set here on every layout pass, so dispatchDraw and drawChild paint
     * them at the current size.
     */
    @SuppressLint("RtlHardcoded")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        bottomBackground.setBounds(0, getMeasuredHeight() - tabBarHeight, getMeasuredWidth(), getMeasuredHeight());
        bottomLayer.setBounds(0, getMeasuredHeight() - tabBarHeight - shadowUpHeight, getMeasuredWidth(), getMeasuredHeight() - tabBarHeight);


        final int count = getChildCount();
        int tabCount = 0;
        if (tabViews != null) {
            tabCount = tabViews.size();
        }
        final int firstTabIndex = indexOfChild(getTabView(0));

        final int parentLeft = getPaddingLeft();
        final int parentRight = r - l - getPaddingRight();

        final int parentTop = getPaddingTop();
        final int parentBottom = b - t - getPaddingBottom();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                if (i < firstTabIndex) {
                    // Content children go at the top-left corner with their measured size,
                    // ignoring padding and margins.
                    child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                } else if (i >= firstTabIndex && i < (firstTabIndex + tabCount)) {
                    // Tabs move only when the layout's bounds changed. The slot comes from the
                    // tab's index in tabViews. For example, index 2 with width 240 and 20dp = 60px
                    // gives left 60 + 480 = 540 and right 780, aligned to the bottom edge.
                    if (changed) {
                        int index = tabViews.indexOf(child);
                        child.layout(Util.dipToPixel(getContext(), 20) + index * child.getMeasuredWidth(), getMeasuredHeight() - child.getMeasuredHeight(), Util.dipToPixel(getContext(), 20) + (index + 1) * child.getMeasuredWidth(), getMeasuredHeight());
                    }
                } else {
                    final FrameLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    final int width = child.getMeasuredWidth();
                    final int height = child.getMeasuredHeight();

                    int childLeft;
                    int childTop;

                    int gravity = lp.gravity;
                    // A gravity of -1, FrameLayout's default, is treated as top-start.
                    if (gravity == -1) {
                        gravity = Gravity.TOP | Gravity.START;
                    }

                    int absoluteGravity = Gravity.TOP | Gravity.LEFT;
                    // Before API 17 absoluteGravity stays TOP|LEFT, so horizontal gravity has no
                    // effect there; vertical placement reads lp.gravity directly in both cases.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        int layoutDirection = getLayoutDirection();
                        absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
                    }

                    final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                    switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                        case Gravity.CENTER_HORIZONTAL:
                            childLeft = (parentRight - parentLeft - width) / 2 + parentLeft +
                                    lp.leftMargin - lp.rightMargin;
                            break;
                        case Gravity.RIGHT:
                            childLeft = parentRight - width - lp.rightMargin;
                            break;
                        case Gravity.START:
                        default:
                            childLeft = parentLeft + lp.leftMargin;
                            break;
                    }
                    switch (verticalGravity) {
                        case Gravity.TOP:
                            childTop = parentTop + lp.topMargin;
                            break;
                        case Gravity.CENTER_VERTICAL:
                            childTop = (parentBottom - parentTop - height) / 2 + parentTop +
                                    lp.topMargin - lp.bottomMargin;
                            break;
                        case Gravity.BOTTOM:
                            childTop = parentBottom - height - lp.bottomMargin;
                            break;
                        default:
                            childTop = parentTop + lp.topMargin;
                    }

                    child.layout(childLeft, childTop, childLeft + width, childTop + height);
                }
            }
        }
    }

    /**
     * Appends the tab to both tabViews and the child list. Measuring and layout treat the tabCount
     * children that start at the first tab's child index as tabs, so tabs must be added one after
     * another with no other child between them.
     */
    public void addTab(View tabView) {
        if (tabViews == null) {
            tabViews = new ArrayList<>();
        }

        tabViews.add(tabView);
        addView(tabView);
    }

    /**
     * Returns null when no tab exists or the index is past the end; indexOfChild(null) then gives
     * -1 for the measure and layout passes.
     */
    public View getTabView(int index) {
        return tabViews != null && index < tabViews.size() ? tabViews.get(index) : null;
    }

    public int getTabCount() {
        return tabViews == null ? 0 : tabViews.size();
    }

    /**
     * The main tab fragment has this layout itself as its view (MainTabFragment.onCreateView
     * returns its container), so the fragment host adding that view to its container adds nothing.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child == this) {
            return;
        }
        super.addView(child, index, params);
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {

        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    public void detachViewFromParent(View child) {

        super.detachViewFromParent(child);
    }

    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
    }

    /**
     * Callback that dispatchDraw runs once, after the background, the children and the status-bar
     * cover have all been drawn.
     */
    public interface OnCompleteDrawListener {
        /**
         * 背景绘制完成
         */
        void onDrawComplete();
    }
}
