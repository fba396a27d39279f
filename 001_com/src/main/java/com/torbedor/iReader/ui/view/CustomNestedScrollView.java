/*
 * A ScrollView that acts as a nested-scrolling parent and collapses a region of up to
 * maxScrollDistance pixels (by default the search_title_bar_height dimension) before and after its
 * nested child scrolls. Pre-scroll and leftover scroll from the child both go through
 * consumeVerticalScroll, which keeps scrollY within 0 to maxScrollDistance. When the gesture
 * stops, the view snaps fully open or fully closed. If a second NestedScrollingChild is set with
 * setNestedScrollingChild, a nested scroll is started on it and leftover scroll is forwarded to
 * it. The view never intercepts touches itself, and its scrollBy scales every distance by 0.6.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.vellelor.xincao.kuaidiankanshu.R;

/**
 * 自定义嵌套滚动条
 */
public class CustomNestedScrollView extends ScrollView implements NestedScrollingParent {
    private NestedScrollingParentHelper parentHelper;
    /**
     * 最大滚动距离
     */
    private int maxScrollDistance;
    /**
     * 嵌套滚动子控件
     */
    private NestedScrollingChild nestedChild;

    public CustomNestedScrollView(Context context) {
        super(context);
        initView(context);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void initView(Context context) {
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        parentHelper = new NestedScrollingParentHelper(this);
        maxScrollDistance = (int) context.getResources().getDimension(R.dimen.search_title_bar_height);
    }

    public void setMaxScrollDistance(int maxScrollDistance) {
        this.maxScrollDistance = maxScrollDistance;
    }

    public void setNestedScrollingChild(NestedScrollingChild nestedScrollingChild) {
        this.nestedChild = nestedScrollingChild;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Accepts any nested scroll that includes the vertical axis.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int nestedScrollAxes) {
        parentHelper.onNestedScrollAccepted(child, target, nestedScrollAxes);
        // Starting a nested scroll on the registered child lets the later dispatchNestedScroll
        // calls reach that child's own parents.
        if (nestedChild != null)
            nestedChild.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
    }

    /**
     * 停止滚动时，根据距离，自动滚到对应的位置
     */
    @Override
    public void onStopNestedScroll(View target) {
        // Snaps to whichever end is nearer. With a maximum of 120, scrollY 70 is past 60 and
        // scrolls on by 50; scrollY 40 scrolls back to 0.
        if (getScrollY() > maxScrollDistance / 2) {
            smoothScrollBy(0, maxScrollDistance - getScrollY());
        } else {
            smoothScrollBy(0, -getScrollY());
        }
    }

    @Override
    public int getNestedScrollAxes() {
        return parentHelper.getNestedScrollAxes();
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Scroll the target left unused is taken here first, and whatever remains is forwarded to
        // the registered child.
        int myConsumed = consumeVerticalScroll(dyUnconsumed);
        final int myUnconsumed = dyUnconsumed - myConsumed;
        if (nestedChild != null)
            nestedChild.dispatchNestedScroll(0, myConsumed, 0, myUnconsumed, null);
    }

    /**
     * 返回消耗的y
     *
     * @param dyUnconsumed 尚未被消耗的y
     * @return 本控件消耗的y
     */
    private int consumeVerticalScroll(int dyUnconsumed) {
        int comsumedY = 0;
        // Positive dy collapses until scrollY reaches the maximum, and negative dy expands until
        // scrollY reaches 0. With a maximum of 120, scrollY 100 and dy 50, the view consumes 20,
        // but the overridden scrollBy moves it only 12.
        if (dyUnconsumed > 0 && getScrollY() < maxScrollDistance) {
            if (maxScrollDistance - getScrollY() < dyUnconsumed) {
                comsumedY = maxScrollDistance - getScrollY();
            } else {
                comsumedY = dyUnconsumed;
            }
            scrollBy(0, comsumedY);
        } else if (dyUnconsumed < 0 && getScrollY() > 0) {
            if (getScrollY() + dyUnconsumed > 0) {
                comsumedY = dyUnconsumed;
            } else {
                comsumedY = -getScrollY();
            }
            scrollBy(0, comsumedY);
        }
        return comsumedY;
    }

    /**
     * Left empty, so focus changes in children do not make ScrollView scroll to the focused child.
     */
    @Override
    public void requestChildFocus(View child, View focused) {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The single child is placed at the padding origin at its measured size; super.onLayout
        // runs only when the bounds changed.
        if (getChildCount() < 1) {
            super.onLayout(changed, l, t, r, b);
            return;
        }
        View child = getChildAt(0);
        try {
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        } catch (Exception e) {
            // A failure in the child's layout is printed, and layout continues.
            e.printStackTrace();
        }

        if (changed) {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // super still sees the event and keeps its drag state, but returning false always leaves
        // the touch with the children.
        super.onInterceptTouchEvent(ev);
        return false;
    }

    @Override
    public void scrollBy(int x, int y) {
        // The result is truncated toward zero, so 50 becomes 30 and 1 becomes 0; this applies to
        // every scrollBy call, including those from consumeVerticalScroll.
        y = (int) (y * 0.6);
        super.scrollBy(x, y);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        int myConsumed = consumeVerticalScroll(dy);
        // Reports the unscaled amount as consumed, which is more than the 0.6-scaled distance the
        // view actually moved.
        consumed[0] = 0;
        consumed[1] = myConsumed;
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Flings with velocity the target did not use, and returns true whether or not a fling
        // started.
        if (!consumed) {
            flingIfNeeded((int) velocityY);
            return true;
        }
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // Claims the fling before the target whenever the region can still move in the fling's
        // direction.
        return flingIfNeeded((int) velocityY);
    }

    private boolean flingIfNeeded(int velocityY) {
        // Positive velocity moves toward collapse, so it needs room below the maximum; negative
        // velocity needs scrollY above 0.
        boolean ret = (getScrollY() < maxScrollDistance && velocityY > 0) || (getScrollY() > 0 && velocityY < 0);
        if (ret)
            fling(velocityY);
        return ret;
    }
}
