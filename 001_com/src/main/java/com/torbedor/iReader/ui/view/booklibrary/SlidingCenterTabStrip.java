/*
 * Draws a horizontal strip of tab titles taken from a ViewPager adapter, with a rounded indicator
 * under the selected tab and an optional red dot, and lets the user drag, fling or tap it.
 * setViewPager must be called first: it installs DelegatePageChangeListener, builds the Tab list
 * through updateTabs and marks the selected tab. The listener then updates the strip on every
 * pager event before forwarding it to delegatePageListener. Tabs keep their x position in
 * Tab.left, and scrolling works by adding a per-step delta, tabScrollX, to every left, so lefts
 * are in view coordinates. Page scrolls, drags and flings all end in refreshTabs, which clamps
 * that delta, shifts and filters the tabs into visibleTabs, recomputes indicatorRect and
 * invalidates so that onDraw paints only the visible tabs.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.slidingBar.TabIndicationInterpolator;
import resource.AppResources;

import java.util.ArrayList;

/**
 * 居中的滑动tab
 */
public class SlidingCenterTabStrip extends View implements OnThemeChangedListener {
    private static final String TAG = SlidingCenterTabStrip.class.getSimpleName();
    private ViewPager viewPager;
    public ViewPager.OnPageChangeListener delegatePageListener;
    /**
     * Holds a tab for every page, in adapter order. updateTabs lays their lefts end to end, so tab
     * i+1 starts where tab i ends. Scrolling shifts all of them by the same amount.
     */
    private ArrayList<Tab> tabs; // 所有的tab
    /**
     * Holds the tabs that overlap 0..measured width. layoutVisibleTabs and selectVisibleTabs
     * rebuild it, and onDraw paints only these.
     */
    private ArrayList<Tab> visibleTabs; // 当前可见的tab

    /**
     * Index of the current page. During a page scroll, onPageScrolled overwrites it with the
     * left-hand page, and the indicator then interpolates toward index + 1.
     */
    private int selectedPosition = 0;
    /**
     * Copied from the adapter count in updateTabs. A value of 0 makes onDraw and scrollToTab
     * return early.
     */
    private int tabCount;
    private int tabBackground;

    // viewPager页面滑动的百分比
    private float pageOffset;

    // 控制可见tab的滑动
    private int tabScrollX;

    /**
     * Callback for taps on a tab other than the selected one. onTouchEvent reports the index and
     * leaves switching pages to the receiver.
     */
    public interface DelegateTabClickListener {
        void onTabClick(int index);
    }

    private DelegateTabClickListener delegateTabClickListener;

    private boolean isEnable;

    private static final int DEFAULT_SCROLL_OFFSET_DP = 24;
    private static final int DEFAULT_TAB_PADDING_DP = 16;
    private static final int DEFAULT_TEXT_SIZE_DP = 12;

    private int scrollOffset;

    private int tabPaddingLeftRight;
    private Tab selectedTab;
    /**
     * withAlpha applies this alpha to the theme foreground colour to build the default border and
     * divider colours.
     */
    private static final byte DEFAULT_ALPHA = 0x26;
    private static final int DEFAULT_BORDER_HEIGHT_DP = 2;
    private static final int DEFAULT_INDICATOR_HEIGHT_DP = 8;
    private static final int DEFAULT_TEXT_SIZE_SP = 14;
    private static final int DEFAULT_INDICATION_TYPE = 1;

    private static final float DEFAULT_DIVIDER_FACTOR = 0.5f;

    private int dividerColor;

    private final Paint dividerPaint;

    // textHeight
    private int cachedTextHeight = 0;

    private float dividerFactor;

    private int bottomBorderHeight;
    private int indicatorHeight;
    private int tabTextSize;

    // 选中指示器的颜色
    private int indicatorColor;

    // 选中文本的颜色
    private int selectedColor;
    private int textColor;

    private int tabIndicationType;

    // 标签的动画插值器
    private TabIndicationInterpolator tabIndicationInterpolator;

    // 指示器的动画对象
    private RectF indicatorRect = new RectF();

    // 指示器的圆角
    private float indicatorRadius;

    private final Paint bottomBorderPaint;

    private int bottomBorderColor;

    private final Paint indicatorPaint;

    private final Paint textPaint;

    /**
     * Metrics of textPaint that onLayout uses to centre text vertically. setTabTextSize refreshes
     * them together with the text size.
     */
    private Paint.FontMetricsInt fontMetrics;

    // 文本的基线
    private int textBaseY;

    /**
     * Dot radius in pixels. It is converted from dp once, when the class loads, using the
     * application context rather than this view's context.
     */
    private static final int DOT_RADIUS = Util.dipToPixel(APP.getAppContext(), 3);
    private final Paint dotPaint;

    /**
     * Drives flings: flingTabs starts it, and computeScroll turns each step of its position into a
     * scroll delta.
     */
    private OverScroller scroller;

    /**
     * Obtained once in the constructor, fed every touch event, and cleared at the end of each
     * gesture.
     */
    private VelocityTracker velocityTracker;

    /*
     *手势滑动相关
     */
    // 手势滑动过程中的临时变量
    private int lastX;
    private int lastY;
    private Point downPoint = new Point(); // 按下点
    private boolean isDragging; // 是否正在拖动
    private boolean isDirectionDecided; // 是否方向已经确定
    private boolean isHorizontalDrag; // 是否是水平方向拖动
    /**
     * Distance from the down point that turns a press into a drag. Until it is passed, a release
     * counts as a tap.
     */
    private int touchSlop;
    // 最大惯性速度
    private int maxFlingVelocity;
    // 最小惯性速度
    private int minFlingVelocity;
    // 记录上一拖动触摸事件OverScroller的坐标
    private int lastScrollerX;
    // 惯性滑动的方向
    private boolean flingForward;

    /**
     * Reads the styled attributes by index, with density-based defaults, then builds the paints,
     * scroller and velocity tracker. Tab data stays empty until setViewPager is called.
     */
    public SlidingCenterTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        final float density = getResources().getDisplayMetrics().density;

        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.slidingTabStrip);

        isEnable = a.getBoolean(16, false);
        // 获取tab的背景
        tabBackground = a.getResourceId(15, R.drawable.background_tab);
        scrollOffset = a.getDimensionPixelOffset(14,
                (int) (DEFAULT_SCROLL_OFFSET_DP * density));
        // 标签左右边距
        tabPaddingLeftRight = a.getDimensionPixelOffset(9,
                (int) (DEFAULT_TAB_PADDING_DP * density));

        //获取divider占tab高度的百分比
        dividerFactor = a.getFloat(8, DEFAULT_DIVIDER_FACTOR);

        //底部border高度
        bottomBorderHeight = a.getDimensionPixelOffset(7,
                (int) (DEFAULT_BORDER_HEIGHT_DP * density));

        // 指示器高度
        indicatorHeight = a.getDimensionPixelOffset(6,
                (int) (DEFAULT_INDICATOR_HEIGHT_DP * density));

        // 文本大小
        tabTextSize = Math.round(a.getDimension(3,
                DEFAULT_TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity) / getResources().getDisplayMetrics().scaledDensity);

        // The theme's foreground colour, with its alpha replaced by DEFAULT_ALPHA, becomes the
        // default for both the divider colour and the bottom border colour.
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);

        int bottomBorderColor = withAlpha(outValue.data, DEFAULT_ALPHA);

        // 获取divider颜色
        dividerColor = a.getColor(5, bottomBorderColor);
        // 获取底部border颜色
        this.bottomBorderColor = a.getColor(4,
                bottomBorderColor);

        // 指示器颜色
        indicatorColor = a.getColor(0,
                getResources().getColor(R.color.sliding_tab_rip_indicator_color));

        // 选中文字的颜色
        selectedColor = a.getColor(
                1, indicatorColor);

        // 未选中文字的颜色
        textColor = a.getColor(
                2, getResources().getColor(android.R.color.black));

        // 指示器动画类型
        tabIndicationType = a.getInt(
                18, tabIndicationType);

        a.recycle();

        // 获取指示器动画的插值器
        tabIndicationInterpolator = TabIndicationInterpolator.fromType(tabIndicationType);

        // The indicator's corner radius is the sliding_tab_strip_rect_radius dimension on displays
        // wider than 480 pixels, and the px_1 dimension otherwise.
        indicatorRadius = getResources().getDimension(
                DeviceInfor.DisplayWidth() > 480 ? R.dimen.sliding_tab_strip_rect_radius : R.dimen.px_1);

        // 设置底部基线画笔
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(this.bottomBorderColor);

        // divider画笔
        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStrokeWidth(1 * density);

        // 初始化指示器画笔
        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setColor(indicatorColor);
        indicatorPaint.setTextAlign(Paint.Align.CENTER);

        textPaint = new TextPaint();
        // tabTextSize is held in sp: the attribute's pixel size is divided by scaledDensity and
        // rounded, so 42px at scaledDensity 3 gives 14. Here it is turned back into pixels for
        // drawing.
        textPaint.setTextSize(Util.sp2px(APP.getAppContext(),tabTextSize));
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        fontMetrics = textPaint.getFontMetricsInt();
        textPaint.setTextAlign(Paint.Align.CENTER);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(getResources().getColor(R.color.theme_red_font_color));

        scroller = new OverScroller(context);

        // 初始化VelocityTracker
        velocityTracker = VelocityTracker.obtain();

        // Touch slop and the fling velocity limits come from the platform's scaled
        // ViewConfiguration values, so they follow screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();

        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public SlidingCenterTabStrip(Context context) {
        this(context, null);
    }

    /**
     * Returns without changes on null. Replaces the pager's page change listener with
     * DelegatePageChangeListener, so any other listener must go through setDelegatePageListener to
     * keep receiving events. When the adapter has pages, the current item must be a valid index,
     * because updateTabs reads tabs.get(selectedPosition).
     */
    public void setViewPager(ViewPager viewPager) {
        if (viewPager == null)
            return;
        this.viewPager = viewPager;
        viewPager.setOnPageChangeListener(new DelegatePageChangeListener());
        selectedPosition = this.viewPager.getCurrentItem();
        updateTabs();
        selectVisibleTabs();
    }

    /**
     * Layout record for one page title. Its size is measured from textPaint on demand, while left
     * is a stored x position in view coordinates that scrolling shifts.
     */
    public class Tab {
        public String text;
        // 文本的四周边距
        public int paddingLeft;
        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;
        public int extraX;
        public int extraY;
        public boolean selected;
        public int left;
        public int top;
        public String subtitle;
        public boolean showDot = false;

        public Tab() {
        }

        /**
         * @param text          文本
         * @param paddingLeft   左边距
         * @param paddingTop    上边距
         * @param paddingRight  右边距
         * @param paddingBottom 下边距
         */
        public Tab(String text, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
            this.text = text;
            this.paddingLeft = paddingLeft;
            this.paddingRight = paddingRight;
            this.paddingTop = paddingTop;
            this.paddingBottom = paddingBottom;
        }

        public Tab(String text) {
            this(text, 0);
        }

        public Tab(String text, int padding) {
            this(text, padding, padding, padding, padding);
        }

        /**
         * Width is the left padding plus the measured text width plus the right padding. It is
         * measured on each call, so it follows later text size changes on textPaint.
         */
        public int getWidth() {
            return paddingLeft + (int) textPaint.measureText(text) + paddingRight;
        }

        /**
         * Uses the measured advance width of one CJK character as the text height. The value is
         * cached in the strip-wide cachedTextHeight and shared by all tabs; a cached 0 is measured
         * again.
         */
        public int getHeight() {
            if (cachedTextHeight == 0) {
                cachedTextHeight = (int) textPaint.measureText("汉");
            }
            return paddingTop + cachedTextHeight + paddingBottom;
        }

        public int getLeft() {
            return left;
        }

        public int getRight() {
            return left + getWidth();
        }

        public int getTop() {
            return top;
        }

        public int getExtraX() {
            return extraX;
        }

        public void setLeft(int left) {
            this.left = left;
        }
    }

    /**
     * Computes the text baseline that centres a line between the selected tab's top and bottom
     * paddings: (height - paddingBottom + paddingTop - (fm.bottom + fm.top)) / 2. With height 120,
     * zero padding, top -40 and bottom 10, this gives (120 + 30) / 2 = 75. Before a tab exists,
     * the two tabPaddingLeftRight terms cancel, giving the unpadded centre.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        textBaseY = selectedTab != null ? (getHeight() - selectedTab.paddingBottom + selectedTab.paddingTop - (fontMetrics.bottom + fontMetrics.top)) / 2 :
                (getHeight() - tabPaddingLeftRight + tabPaddingLeftRight - (fontMetrics.bottom + fontMetrics.top)) / 2;
    }


    /**
     * Rebuilds tabs from the adapter titles, using an empty string for null or empty titles and
     * tabPaddingLeftRight as horizontal padding. Lefts are cumulative from 0: widths 90, 120 and
     * 100 give lefts 0, 90 and 210. The new list replaces any shifted tabs, so the strip starts
     * unscrolled. A null adapter changes nothing, and zero pages clears both lists.
     */
    private void updateTabs() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            tabCount = adapter.getCount();
            tabs = new ArrayList<Tab>();
            visibleTabs = new ArrayList<Tab>();
            if (tabCount > 0) {
                // 添加tab
                for (int i = 0; i < tabCount; i++) {
                    String text = "";
                    CharSequence title = adapter.getPageTitle(i);
                    if (!TextUtils.isEmpty(title)) {
                        text = title.toString();
                    }
                    tabs.add(new Tab(text, tabPaddingLeftRight, 0, tabPaddingLeftRight, 0));

                    if (i == 0) {
                        tabs.get(i).setLeft(0);
                    } else {
                        int left = tabs.get(i - 1).getLeft();
                        left += tabs.get(i - 1).getWidth();
                        tabs.get(i).setLeft(left);
                    }
                }
                // 添加始终显示的选中项.tab
                selectedTab = tabs.get(selectedPosition);
            } else {
                tabs.clear();
                visibleTabs.clear();
                invalidate();
            }
        }
    }

    /**
     * @param position       选中状态的position
     * @param positionOffset 偏移量
     */
    public void scrollToTab(int position, int positionOffset) {
        // Returns on an empty strip or an out-of-range position. The position argument is used
        // only in this check; the computation below works from selectedPosition.
        if (tabCount == 0 || position < 0 || position >= tabCount
                || selectedPosition < 0)
            return;
        // The target for the selected tab's centre is the centre of the display, not the centre of
        // this view.
        int center = DeviceInfor.DisplayWidth() / 2;
        Tab selectedChild = tabs.get(selectedPosition);
        tabScrollX = selectedChild.getLeft() + positionOffset;
        if (selectedChild != null) {
            int selectedViewCenter = selectedChild.getLeft() + selectedChild.getWidth() / 2;
            // 要向左滑动
            if ((selectedPosition + 1) < tabCount) {
                Tab nextChild = tabs.get(selectedPosition + 1);
                int nextViewCenter = nextChild.getLeft() + nextChild.getWidth() / 2;
                // The next tab starts where the selected one ends, so the distance between their
                // centres is about the sum of their half widths, and the delta is about
                // -(positionOffset + selectedViewCenter - center). Example: selected centre 700 on
                // a 1080-wide display (centre 540) with offset 0 gives -160, which shifts every
                // tab 160px left so the selected tab is centred; clampScrollX then limits this at
                // the ends.
                tabScrollX = -(int) ((nextViewCenter - selectedViewCenter) * positionOffset * 1.0f / (selectedChild.getWidth() / 2 + nextChild.getWidth() / 2) + selectedViewCenter - center);
            } else if (tabCount == 1) {
                // A single tab is never moved.
                tabScrollX = 0;
            } else {
                // For the last tab, the delta -right is large enough that, when the tabs are wider
                // than the view, clampScrollX reduces it until the last tab's right edge meets the
                // view's right edge.
                tabScrollX = -selectedChild.getRight();
            }
            refreshTabs();
        }
    }

    /**
     * Takes the indicator colour, the selected text colour and the title colour from the current
     * theme, and makes the bottom border transparent. The divider and dot colours are left
     * unchanged.
     */
    @Override
    public void onThemeChanged(boolean isSameStyle) {
        // 选中指示器的颜色
        indicatorColor = selectedColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color);
        indicatorPaint.setColor(ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color));
        bottomBorderPaint.setColor(ThemeManager.getInstance().getColor(R.color.transparent));
        textColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_title_text_color);
        selectVisibleTabs();
        indicatorPaint.setColor(indicatorColor);
        invalidate();
    }

    /**
     * Keeps the RGB channels of accentColor and replaces its alpha.
     */
    private static int withAlpha(int accentColor, byte alpha) {
        return Color.argb(alpha, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
    }

    /**
     * Draws the text first, then the border, then the indicator, so the border and indicator paint
     * over any text they overlap. Selected text uses indicatorColor, and drawing it clears the
     * tab's showDot, so a dot set by getTabOffset disappears once that tab is selected and drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (tabCount == 0) {
            return;
        }
        // draw tabText
        for (int i = 0; i < visibleTabs.size(); i++) {
            Tab nowTab = visibleTabs.get(i);
            String tabText = nowTab.text;
            if (nowTab.selected) {
                textPaint.setColor(indicatorColor);
                nowTab.showDot = false;
            } else {
                textPaint.setColor(textColor);
            }
            if (nowTab.showDot) {
                // The dot sits just past the end of the text. Its x is the tab's right edge minus
                // the right padding plus half the radius; its y is three radii below the tab's
                // top.
                canvas.drawCircle(nowTab.getRight() - nowTab.paddingRight  + DOT_RADIUS / 2, nowTab.getTop() + DOT_RADIUS * 3, DOT_RADIUS, dotPaint);
            }
            // The x value is the tab's centre because textPaint is centre-aligned. All tabs share
            // the one baseline computed in onLayout.
            canvas.drawText(tabText, nowTab.getLeft() + nowTab.getWidth() / 2, textBaseY, textPaint);
        }
        //draw border
        canvas.drawRect(0, getMeasuredHeight() - bottomBorderHeight, canvas.getWidth(),
                getMeasuredHeight(), bottomBorderPaint);
        // draw indicator
        canvas.drawRoundRect(indicatorRect, indicatorRadius, indicatorRadius, indicatorPaint);
    }

    /**
     * This is the single path after any scroll delta. The tabs are shifted and filtered first so
     * that updateIndicator reads the new lefts; then the view redraws. Invalidating also keeps a
     * running fling going, because drawing calls computeScroll.
     */
    private void refreshTabs() {
        layoutVisibleTabs();
        updateIndicator();
        invalidate();
    }


    /**
     * 更新指示器
     * <p/>
     * 我们需要确定指示器的位置和大小
     */
    private void updateIndicator() {
        tabScrollX = clampScrollX(tabScrollX);
        float height = indicatorHeight;
        // The indicator covers the middle third of the selected tab: a tab at left 100 with width
        // 90 gives an indicator from 130 to 160.
        int left = selectedTab.getLeft() + selectedTab.getWidth() / 3;
        int right = selectedTab.getRight() - selectedTab.getWidth() / 3;
        // While the pager is between pages, each edge moves toward the same third of the next tab.
        // The interpolator gives separate fractions for the left and right edges.
        if (pageOffset > 0 && selectedPosition < tabCount - 1) {
            Tab next = tabs.get(selectedPosition + 1);
            float leftF = tabIndicationInterpolator.getLeftFraction(pageOffset);
            float rightF = tabIndicationInterpolator.getRightFraction(pageOffset);
            // 根据pageOffset更新left和right
            left = (int) (left + leftF * (next.getLeft() + next.getWidth() / 3 - left));
            right = (int) (right + rightF * (next.getRight() - next.getWidth() / 3 - right));
        }
        // The indicator starts at the top of the bottom border and extends indicatorHeight
        // downward.
        float top = getMeasuredHeight() - bottomBorderHeight;
        float bottom = top + height;
        indicatorRect.set(left, top, right, bottom);
    }

    /**
     * 重新调整tab的位置
     */
    private void layoutVisibleTabs() {
        // Applies the clamped delta to every tab's left, then keeps the tabs that overlap the
        // view. A tab whose right edge is at 0 is dropped; a tab starting exactly at the view's
        // width is kept.
        tabScrollX = clampScrollX(tabScrollX);
        visibleTabs.clear();
        Tab nowTab;
        for (int i = 0; i < tabCount; i++) {
            nowTab = tabs.get(i);
            // The shift is cumulative because tabScrollX is a per-call delta, so calling this
            // twice with the same value moves the tabs twice.
            nowTab.setLeft(nowTab.getLeft() + tabScrollX);
            if (nowTab.getRight() <= 0 || nowTab.getLeft() > getMeasuredWidth()) {
                continue;
            }
            visibleTabs.add(nowTab);
        }
    }

    /**
     * 调整tabScrollX,用于控制可见Tab的出现位置
     * 筛选当前需要显示的tab
     */
    private void selectVisibleTabs() {
        // Refreshes the selected flags and visibleTabs without moving any tab. The clamped value
        // is only stored in tabScrollX, whereas layoutVisibleTabs adds it to the lefts.
        if (tabs == null) {
            return;
        }
        tabScrollX = clampScrollX(tabScrollX);
        visibleTabs.clear();
        Tab nowTab;
        for (int i = 0; i < tabCount; i++) {
            nowTab = tabs.get(i);
            nowTab.selected = i == selectedPosition;
            if (nowTab.getRight() <= 0 || nowTab.getLeft() > getMeasuredWidth()) {
                continue;
            }
            visibleTabs.add(nowTab);
        }
    }

    /**
     * 修正tabScrollX
     */
    private int clampScrollX(int tabScrollX) {
        //用户向右滑动
        if (tabScrollX > 0) {
            //向右滑动时，如果最左边的tab👈部超出屏幕，则y要修正
            if (tabs.get(0).getLeft() + tabScrollX >= 0) {
                // A positive delta (content moving right) is cut so the first tab's left stops at
                // 0: left -50 with delta 80 becomes delta 50.
                tabScrollX = 0 - tabs.get(0).getLeft();
            }
        }
        //用户向左滑动
        if (tabScrollX < 0) {
            //向左滑动时，如果最右边的tab👉部小于屏幕宽度，则y要修正
            if (tabs.get(tabCount - 1).getRight() + tabScrollX <= getMeasuredWidth()) {
                // A negative delta is cut so the last tab's right edge stops at the view's right
                // edge, taking the smaller of that and the delta that puts the first tab at 0.
                // Width 1000, first left -50, last right 1100 and delta -200 give min(-100, 50) =
                // -100.
                tabScrollX = Math.min(getMeasuredWidth() - tabs.get(tabCount - 1).getRight(), 0 - tabs.get(0).getLeft());
            }
        }
        // The tabs list must be non-empty, because both checks above index into it.
        return tabScrollX;
    }

    /**
     * Returns true only when the tabs overflow the view on the side the movement would reveal. dx
     * > 0 (finger moving right) needs the first tab to start left of 0; dx < 0 needs the last tab
     * to end past the width; dx == 0 accepts overflow on either side. If all tabs fit, it returns
     * false.
     */
    private boolean canScroll(float dx) {
        // 在初始化时就不能滑动
        if (tabs.get(0).getLeft() < 0 || tabs.get(tabCount - 1).getRight() > getMeasuredWidth()) {
            if (dx > 0) {
                if (tabs.get(0).getLeft() < 0) {
                    return true;
                }
            } else if (dx < 0) {
                if (tabs.get(tabCount - 1).getRight() > getMeasuredWidth()) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    public Tab getSelectedTab() {
        return selectedTab;
    }

    public void setDelegateTabClickListener(DelegateTabClickListener delegateTabClickListener) {
        this.delegateTabClickListener = delegateTabClickListener;
    }

    public int getBottomBorderHeight() {
        return bottomBorderHeight;
    }

    /**
     * Takes effect at the next updateIndicator and draw; no invalidate is issued here.
     */
    public void setBottomBorderHeight(int bottomBorderHeight) {
        this.bottomBorderHeight = bottomBorderHeight;
    }

    public int getBottomBorderColor() {
        return bottomBorderColor;
    }

    /**
     * Stores the value only; bottomBorderPaint keeps its current colour.
     */
    public void setBottomBorderColor(int bottomBorderColor) {
        this.bottomBorderColor = bottomBorderColor;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public float getDividerFactor() {
        return dividerFactor;
    }

    public void setDividerFactor(float dividerFactor) {
        this.dividerFactor = dividerFactor;
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    /**
     * Only the field changes. Selected text picks up the new colour at the next draw, but
     * indicatorPaint keeps its colour until onThemeChanged.
     */
    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
    }

    public int getIndicatorHeight() {
        return indicatorHeight;
    }

    public void setIndicatorHeight(int indicatorHeight) {
        this.indicatorHeight = indicatorHeight;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public int getTabBackground() {
        return tabBackground;
    }

    public void setTabBackground(int tabBackground) {
        this.tabBackground = tabBackground;
    }

    public int getTabPaddingLeftRight() {
        return tabPaddingLeftRight;
    }

    public void setTabPaddingLeftRight(int tabPaddingLeftRight) {
        this.tabPaddingLeftRight = tabPaddingLeftRight;
    }

    public void setEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    public TabIndicationInterpolator getTabIndicationInterpolator() {
        return tabIndicationInterpolator;
    }

    public void setTabIndicationInterpolator(TabIndicationInterpolator tabIndicationInterpolator) {
        this.tabIndicationInterpolator = tabIndicationInterpolator;
    }

    public int getTabTextSize() {
        return tabTextSize;
    }

    /**
     * Takes a size in sp, converts it to pixels for textPaint and refreshes fontMetrics.
     * requestLayout leads to onLayout recomputing the baseline. Tab widths change at once because
     * getWidth measures on each call, but stored lefts are not recomputed.
     */
    public void setTabTextSize(int tabTextSize) {
        this.tabTextSize = tabTextSize;

        this.textPaint.setTextSize(Util.sp2px(APP.getAppContext(),this.tabTextSize));
        fontMetrics = this.textPaint.getFontMetricsInt();
        requestLayout();
    }

    /**
     * Receives every pager event after the strip has handled it. This is needed because
     * setViewPager takes over the pager's own listener.
     */
    public void setDelegatePageListener(ViewPager.OnPageChangeListener delegatePageListener) {
        this.delegatePageListener = delegatePageListener;
    }

    /**
     * setViewPager installs this on the pager. Each callback updates the strip first, then
     * forwards the event to delegatePageListener if one is set.
     */
    private class DelegatePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The selection flags change here, but the tabs are not scrolled; centring comes from
            // onPageScrolled.
            selectedPosition = position;
            selectVisibleTabs();
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Ignores positions outside the tab list.
            final int tabStripChildCount = tabs.size();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }
            // 当前处于选中状态的item
            selectedPosition = position;
            selectedTab = tabs.get(selectedPosition);
            // pageOffset feeds updateIndicator's interpolation toward the next tab.
            pageOffset = positionOffset;
            Tab selectedView = tabs.get(position);
            Tab nextChild = null;
            if ((selectedPosition + 1) < tabCount) {
                nextChild = tabs.get(selectedPosition + 1);
            }
            // Pixel progress between the two tab centres: half widths 45 and 60 with offset 0.5
            // give (45 + 60) * 0.5 = 52. On the last page it is 0.
            int extraOffset = (selectedView != null && nextChild != null) ?
                    (int) ((selectedView.getWidth() / 2 + nextChild.getWidth() / 2) * positionOffset) : 0;
            scrollToTab(position, extraOffset);
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }
    }

    /**
     * Consumes every event. A press becomes a drag once the finger is touchSlop away from the down
     * point. Drags shift the tabs by each move delta, a fast release flings, and a release without
     * dragging is treated as a tap on the tab under the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        velocityTracker.addMovement(event);
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both APP scroll flags are cleared at the start of each gesture; ACTION_MOVE may
                // re-enable scrolling to the right.
                APP.setEnableScrollToLeft(false);
                APP.setEnableScrollToRight(false);
                // 重置
                downPoint.set(x, y);
                isDragging = false;
                lastX = x;

                // A new touch stops a running fling so the finger takes over immediately.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // dx is measured from the last applied drag position. lastX advances only once
                // dragging starts, so the first drag step includes the movement made inside the
                // slop.
                int dx = x - lastX;
                int a2b = Util.calculateA2B(downPoint, new Point(x, y));
                APP.setEnableScrollToLeft(false);
                // Scrolling to the right is allowed only when the strip itself cannot scroll right
                // and the finger moved right in this step.
                APP.setEnableScrollToRight(canScroll(1) ? false : (dx > 0));
                if (a2b >= touchSlop) {
                    isDragging = true;
                }

                if (!isDragging) {
                    return true;
                }
                // 判断方向
                if (!isDirectionDecided) {
                    isHorizontalDrag = Math.abs(x - lastX) > Math.abs(y - lastY);
                    isDirectionDecided = true;
                }
                // Once dragging, this stops ancestors from intercepting the rest of the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The move delta becomes the scroll delta. refreshTabs clamps and applies it only
                // when canScroll allows that direction; the event is consumed either way.
                tabScrollX = dx;
                lastX = x;
                lastY = y;
                if (canScroll(tabScrollX)) {
                    refreshTabs();
                    return true;
                } else {
                    return true;
                }
            case MotionEvent.ACTION_UP:
                // Computes velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);

                int xVelocity = (int) velocityTracker.getXVelocity();
                // A fast drag flings. A release without dragging is a tap at lastX, which still
                // holds the down x; it is reported only when it hits a tab other than the selected
                // page.
                if (isDragging && Math.abs(xVelocity) > minFlingVelocity && canScroll(tabScrollX)) {
                    flingTabs(xVelocity);
                } else if (!isDragging && delegateTabClickListener != null && selectedPosition != getTabIndexAt(lastX) && getTabIndexAt(lastX) != -1){
                    delegateTabClickListener.onTabClick(getTabIndexAt(lastX));
                }
                // 继续执行下面的重置
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // ACTION_UP falls through to here, so the end of every gesture resets the tracker
                // and the drag state.
                velocityTracker.clear();
                // 重置
                isDragging = false;
                isDirectionDecided = false;
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Turns each scroller step into a delta for refreshTabs. The scroller always runs with
     * positive values, so flingForward restores the direction: positions 0, 120 and 200 with
     * flingForward false give deltas -120 and -80. refreshTabs invalidates, which leads to the
     * next call until the scroller finishes.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int newScrollerX = scroller.getCurrX();
            if (flingForward) {
                tabScrollX = newScrollerX - lastScrollerX;
            } else {
                tabScrollX = lastScrollerX - newScrollerX;
            }
            lastScrollerX = newScrollerX;
            refreshTabs();
        }
    }

    /**
     * Starts the scroller at 0 with a positive velocity, capped at maxFlingVelocity, and records
     * the real direction in flingForward. For a leftward fling, maxX is the last tab's right edge
     * minus the scroller's current x; for a rightward fling, it is the distance the first tab sits
     * left of 0. clampScrollX still limits each step.
     */
    private void flingTabs(int velocityX) {
        tabScrollX = 0;
        lastScrollerX = 0;
        int maxX;
        int vX;
        if (velocityX < 0) {
            flingForward = false;
            maxX = tabs.get(tabCount - 1).getRight() - scroller.getCurrX();
            if (velocityX < -maxFlingVelocity) {
                velocityX = -maxFlingVelocity;
            }
            vX = -velocityX;
        } else {
            flingForward = true;
            maxX = -tabs.get(0).getLeft();
            if (velocityX > maxFlingVelocity) {
                velocityX = maxFlingVelocity;
            }
            vX = velocityX;
        }
        scroller.fling(0, 0, vX, 0, 0, maxX, 0, 0);
        refreshTabs();
    }

    /**
     * Searches the current, shifted tab bounds in order. Both edges are inclusive, so an x on the
     * border between two tabs returns the lower index; returns -1 when x hits no tab.
     */
    private int getTabIndexAt(float x) {
        for(int i=0; i<tabCount; i++){
            if(x >= tabs.get(i).getLeft() && x <= tabs.get(i).getRight()){
                return i;
            }
        }
        return -1;
    }

    /**
     * 获得指定tab中心的offset，并在该tab上显示红点
     * @param key tab的文本
     */
    public int getTabOffset(String key){
        // For an empty key, returns the parent's width minus 9dp, or this view's width when there
        // is no parent. Otherwise, each tab whose text equals key gets showDot and the offset
        // becomes that tab's centre x, so with duplicate titles the last match wins and no match
        // returns 0. A matching tab that starts beyond 63dp short of the right edge first triggers
        // scrollToTab, and the offset is read after that shift.
        int offset = 0;
        if(TextUtils.isEmpty(key)){
            if(getParent() != null){
                offset = ((View)getParent()).getMeasuredWidth() - Util.dipToPixelRounded(getContext(),9);
            }else{
                offset = getMeasuredWidth();
            }

        }else{
            for(int i=0; i<tabs.size(); i++){
                Tab tab = tabs.get(i);
                if(key.equals(tab.text)){
                    if(tab.left > getMeasuredWidth() - Util.dipToPixel(getContext(), 63)){
                        scrollToTab(i, tab.left);
                    }
                    tab.showDot = true;
                    offset = tab.left + tab.getWidth() / 2;
                }
            }
            LOG.I("Guide", " offset" + offset);
            invalidate();
        }
        return offset;
    }
}
