/*
 * Keeps a ListView's bounce effect while the platform's own overscroll glow is turned off. Raw-Y
 * deltas taken in dispatchTouchEvent drive two effects in onTouchEvent: a view translation near
 * the top, kept at or above paddingTop, and a damped scrollY past the bottom when scrollMode is
 * not OVER_SCROLL_NEVER. On release, FlingRunner animates either value back. When a fling reaches
 * the top edge, overScrollBy starts a bounce using the list's internal fling velocity, which init
 * reads by reflection from private ListView fields.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Px;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ListView;
import android.widget.OverScroller;

import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Method;

/**
 * 只保留弹簧效果的ListView
 */
public class OverScrollListView extends ListView {

    /**
     * ListView内部的fling机制, 通过反射获取
     */
    private Object flingRunnable;
    /**
     * The list's own fling scroller and its vertical part, read by reflection. They stay null if
     * the lookup fails.
     */
    private OverScroller scroller;
    private Object scrollerY;

    private Method startOverflingMethod;
    private Method startFlingMethod;
    private Method endFlingMethod;
    private Interpolator interpolator;
    /**
     * A separate animator for bounces and return animations, so it never disturbs the list's
     * internal fling.
     */
    private FlingRunner overScrollRunner;

    /**
     * Half the measured height. A bottom overscroll of this size reduces further drag to zero.
     */
    private float halfHeight;
    /**
     * Set on up or cancel and cleared on down or move, so a top fling bounce only starts after the
     * finger lifts.
     */
    private boolean isTouchReleased;

    private Drawable overScrollBackground;
    private int scrollMode;
    private int lastTouchY;
    /**
     * The distance the finger moved between the last two events, in raw screen pixels. Positive
     * means upward.
     */
    private int pendingDeltaY;

    private int paddingTop;

    public OverScrollListView(Context context) {
        super(context);
        init();
    }

    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OverScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 构造器Interpreter
        interpolator = new DecelerateInterpolator(0.8f);
        overScrollRunner = new FlingRunner();
        // AbsListView creates its internal fling runnable lazily in smoothScrollBy, so this call
        // runs before the reflective lookup to make mFlingRunnable exist.
        smoothScrollBy(0, 0);
        setOverScrollMode(OVER_SCROLL_NEVER);

        // 反射获取原始的fling
        try {
            // Any failed lookup is printed, and the fields not yet set stay null. Later code
            // catches the error or checks scroller for null.
            flingRunnable = Util.getField(this, "mFlingRunnable");
            startFlingMethod = Util.getMethod(flingRunnable.getClass(), "start", int.class);
            endFlingMethod = Util.getMethod(flingRunnable.getClass(), "endFling");
            scroller = (OverScroller) Util.getField(flingRunnable, "mScroller");
            scrollerY = Util.getField(scroller, "mScrollerY");
            startOverflingMethod = Util.getMethod(flingRunnable.getClass(), "startOverfling");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }



    @Override
    protected void layoutChildren() {
        super.layoutChildren();
    }

    /**
     * An empty list counts as both at the top and at the bottom.
     */
    public boolean isAtTop() {
        int firstPos = getFirstVisiblePosition();
        return (getChildCount() == 0) || (firstPos == 0 && getChildAt(0).getTop() == 0);
    }

    public boolean isAtBottom() {
        int lastPos = getLastVisiblePosition();
        return (getChildCount() == 0)
                || (lastPos == getAdapter().getCount() - 1 && getChildAt(getChildCount() - 1)
                .getBottom() == getHeight());
    }

    /**
     * 结束ListView内部的fling
     */
    public void endFling() {
        try {
            endFlingMethod.invoke(flingRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 手指抬起后滚动到顶部边界时, 以当前fling速度启动回弹
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int
            scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean
                                           isTouchEvent) {

        boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
        // Bounces only when the list is at its top, cannot scroll, the finger is up and no
        // overscroll offset is applied. The velocity comes from the internal scroller's current
        // vertical speed.
        if (scroller != null && scrollY == 0 && scrollRangeY == 0 && isTouchReleased && getScrollY() == 0
                && scrollMode != OVER_SCROLL_NEVER) {
            overScrollRunner.fling((float) Util.getField(scrollerY, "mCurrVelocity"));

        }

        return returnValue;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // halfHeight is taken before the translation is subtracted.
        halfHeight = getMeasuredHeight() >> 1;
        // Shrinks the height by the translation so the shifted list still ends at its parent's
        // bottom. For example, 1000 px with a 50 px translation measures 950.
        setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredHeight() - getTranslationY()));
    }

    /**
     * 记录上一次滑动和当前手指所在坐标, 算出手指滑动了多少距离
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Raw coordinates do not move with the view's translation. Using them keeps the delta
        // correct while the list is being shifted.
        int touchY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouchReleased = false;
                lastTouchY = touchY;
                break;
            case MotionEvent.ACTION_MOVE:
                // This runs before onTouchEvent for the same event, so pendingDeltaY is always
                // current when onTouchEvent reads it.
                pendingDeltaY = lastTouchY - touchY;
                lastTouchY = touchY;
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                isTouchReleased = false;
                // The top branch applies only while the translation differs from paddingTop, and
                // either the list is at the top with the finger moving down or the view is already
                // shifted down.
                if (getTranslationY() != paddingTop && (isAtTop() && pendingDeltaY < 0 || getTranslationY() > 0)) {
                    int pending = pendingDeltaY;
                    // Clamps so the translation stops at paddingTop. For example, translation 40,
                    // paddingTop 20 and delta 30 would give 10, so pending becomes 20 and the
                    // translation lands on 20.
                    if (getTranslationY() - pendingDeltaY < paddingTop) {
                        pending = (int) (getTranslationY() - paddingTop);
                    }
                    offsetTranslationY(0, -pending);
                    return true;
                } else if (scrollMode != OVER_SCROLL_NEVER && (isAtBottom() && pendingDeltaY > 0 || getScrollY() > 0)) {
                    // A bottom overscroll grows by a damped amount, and it is clamped so scrollY
                    // never goes below 0.
                    int deltaDampened = dampenDelta(pendingDeltaY);
                    if (getScrollY() + deltaDampened < 0) {
                        deltaDampened = -getScrollY();
                    }

                    scrollBy(0, deltaDampened);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouchReleased = true;
                // The translation springs back first. A bottom overscroll is only animated back
                // when no translation is left.
                if (getTranslationY() != paddingTop) {
                    overScrollRunner.animateTranslation((int) getTranslationY(), paddingTop);
                    return true;
                } else if (getScrollY() != 0 && scrollMode != OVER_SCROLL_NEVER) {
                    overScrollRunner.animateScroll(getScrollY(), 0);
                    return true;
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Moving back toward zero uses half the delta. Moving away from zero uses half the delta times
     * one minus a decelerating curve of |scrollY|/halfHeight. For example, delta 20 at scrollY 0
     * gives 10. The same delta at half of halfHeight gives about 3, because the curve is near
     * 0.67.
     */
    private int dampenDelta(int delta) {
        if ((delta > 0 && getScrollY() < 0) || (delta < 0 && getScrollY() > 0)) {
            return delta / 2;
        }
        return (int) (delta / 2 * (1 - interpolator.getInterpolation(
                (float) Math.abs(getScrollY()) * 1.0f / halfHeight)));
    }

    public void setScrollMode(int scrollMode) {
        this.scrollMode = scrollMode;
    }

    public void setOverScrollBackground(Drawable background) {
        overScrollBackground = background;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (overScrollBackground != null && OVER_SCROLL_NEVER != scrollMode && getChildCount() > 0) {
            // The clip starts at the last child's bottom and ends at height plus scrollY, which is
            // the visible bottom once the content is scrolled up. The background therefore fills
            // only the gap left by a bottom overscroll.
            canvas.save();
            // 只在最后一个子项下方的区域绘制背景
            canvas.clipRect(0, getChildAt(getChildCount() - 1).getBottom(), getWidth(), getHeight() + getScrollY());
            overScrollBackground.draw(canvas);
            canvas.restore();
        }
    }

    private void offsetTranslationY(int dx, int dy) {
        setTranslationY(getTranslationY() + dy);
    }

    @Override
    public void setTranslationY(float translationY) {
        super.setTranslationY(translationY);
        // Relayout when the translation returns to paddingTop so onMeasure shrinks the height by
        // the new translation.
        if (translationY == paddingTop) {
            this.requestLayout();
        }
    }

    @Override
    public void scrollTo(@Px int x, @Px int y) {
        super.scrollTo(x, y);
    }

    private class FlingRunner implements Runnable {
        private static final int STATE_SCROLL = 1;
        private static final int STATE_FLING = 2;
        private static final int STATE_TRANSLATE = 3;
        private OverScroller scroller;
        /**
         * Chooses whether the scroller's current Y drives scrollY (fling or scroll) or
         * translationY (translate).
         */
        private int mode;

        public FlingRunner() {
            scroller = new OverScroller(getContext(), interpolator);
        }

        void fling(float velocity) {
            // Only a positive velocity bounces. With min and max Y both 0, the scroller overshoots
            // by at most a quarter of the height (200 px for an 800 px list) and then springs back
            // to 0.
            if (velocity > 0) {
                mode = STATE_FLING;
                // overscroll by up to a quarter of the view height
                scroller.fling(0, getScrollY(), 0, (int) velocity, 0, 0, 0, 0,
                        0, getHeight() / 4);
                ViewCompat.postOnAnimation(OverScrollListView.this, this);
            }
        }

        void animateScroll(int startY, int endY) {
            if (endY != startY) {
                mode = STATE_SCROLL;
                // Both animations last 500 ms and do nothing when start and end are equal.
                scroller.startScroll(0, startY, 0, endY - startY, 500);
                ViewCompat.postOnAnimation(OverScrollListView.this, this);
            }
        }

        void animateTranslation(int startY, int endY) {
            if (endY != startY) {
                mode = STATE_TRANSLATE;
                scroller.startScroll(0, startY, 0, endY - startY, 500);
                ViewCompat.postOnAnimation(OverScrollListView.this, this);
            }
        }

        @Override
        public void run() {
            // Repeats once per animation frame while computeScrollOffset reports more, then stops.
            if (scroller.isFinished()) {
                return;
            }

            boolean more = scroller.computeScrollOffset();
            if (more) {
                switch (mode) {
                    case STATE_FLING:
                    case STATE_SCROLL:
                        setScrollY(scroller.getCurrY());
                        break;
                    case STATE_TRANSLATE:
                        setTranslationY(scroller.getCurrY());
                        break;
                }
                if (more) {
                    ViewCompat.postOnAnimation(OverScrollListView.this, this);
                }
            }
        }
    }
}
