/*
 * Shows adapter items as one vertical strip that can be scrolled, flung and pinch-zoomed. Each
 * item is as wide as the view times the current scale, and its height keeps the width-to-height
 * ratio of its LayoutParams. Touch events go through onTouchEvent into dragging (moveContent),
 * pinching (onPointerDown, onPointerMove, applyScale) or release (onFling). On each frame
 * dispatchDraw steps the inner FlingScroller, which runs scale animations, timed scrolls and
 * velocity flings and feeds their results back into applyScale and moveContent. scrollX and
 * scrollY hold the content offset, and headOffset holds the first attached child's offset from
 * scrollY. Children that leave the screen go into recycleBin, and fillTop and fillBottom reuse
 * them.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.ui.CartoonTouchDetector;
import com.torbedor.iReader.tools.DisplayUtil;

import java.util.ArrayList;

public class CartoonListView extends AdapterView<Adapter> implements DoubleTapListener {
    /**
     * Upper scale limit. A pinch may go past it, but clampScale animates back to it when the
     * fingers lift.
     */
    private static final float MAX_SCALE = 3F;

    private static final float NORMAL_SCALE = 1F;

    /**
     * Lower limit applied while pinching. Scales between this and NORMAL_SCALE spring back to 1
     * when the fingers lift.
     */
    private static final float MIN_SCALE = 0.8F;

    /**
     * 双击放大时的目标倍数
     */
    private static final float BOUNCE_SCALE = 1.5F;

    /**
     * Passed to computeCurrentVelocity, so fling velocities are in pixels per second.
     */
    private static final int VELOCITY_UNITS = 1000;

    /**
     * Sentinel for lastScrollState, so the first real state always reaches the listener.
     */
    private static final int NO_STATE = -1;

    private static final int TOUCH_NONE = 0;

    private static final int TOUCH_DOWN = 1;

    /**
     * TOUCH_IDLE has the same value as TOUCH_NONE, and TOUCH_DRAG has the same value as
     * TOUCH_DOWN, so a switch case on one of them also matches the other.
     */
    private static final int TOUCH_IDLE = 0;

    private static final int TOUCH_DRAG = 1;

    private static final int TOUCH_SCROLL = 2;

    private static final int TOUCH_ZOOM = 3;

    private Adapter adapter;

    private FlingScroller scroller;

    private AdapterDataObserver dataObserver;

    /**
     * 变化后位置
     */
    private int scrollY;

    private int scrollX;

    private int touchMode = TOUCH_NONE;

    private int firstVisiblePos;

    private int lastVisiblePos;

    /**
     * Offset of the first attached child's top from scrollY. Prepending a child lowers it by that
     * child's height, and recycling a top child raises it by that height, so scrollY + headOffset
     * stays equal to the first child's top.
     */
    private int headOffset;

    /**
     * Detached views waiting to be reused. They are handed out from the front of the list.
     */
    private final ArrayList<View> recycleBin = new ArrayList<View>();

    private CartoonScrollListener scrollListener;

    /**
     * Cached adapter count, refreshed by setAdapter and by the data observer.
     */
    private int itemCount;

    private int lastScrollState = NO_STATE;

    /**
     * Set by the data observer so the next onLayout discards all children and rebuilds them from
     * the current position.
     */
    private boolean dataChanged;

    private int touchSlop;

    /**
     * Extra distance below the view in which fillBottom keeps items attached and recycleOffscreen
     * keeps them alive.
     */
    private int displayHeight;

    private CartoonTouchDetector gestureDetector;

    private ViewLifecycleListener overScrollListener;

    private int dividerHeight;

    private float scale;

    /**
     * Distance between the two fingers when the pinch started. Dividing the current distance by it
     * gives the scale ratio.
     */
    private float initialSpan;

    private float startScale;

    /**
     * Screen point the scale is anchored to, set by pinch or double tap. Under that point the
     * content stays put while scaling.
     */
    private int pivotX;

    private int pivotY;

    /**
     * Lets the notch shift in layoutChildren run only on the first layout.
     */
    private boolean firstLayout = true;

    private int downX;

    private int downY;

    /**
     * List top (first child top minus headOffset) when the drag or animation started. moveContent
     * adds the cumulative delta to it.
     */
    private int touchStartTop;

    private int touchStartLeft;

    private VelocityTracker velocityTracker;

    public CartoonListView(Context context) {
        super(context);
        initView(context);
    }

    public CartoonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // The display height sizes the preload region below the view that fillBottom and
        // recycleOffscreen use.
        displayHeight = DeviceInfor.DisplayHeight();
        scroller = new FlingScroller();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new CartoonTouchDetector(touchSlop, ViewConfiguration.getDoubleTapTimeout(), ViewConfiguration
                .get(getContext()).getScaledDoubleTapSlop());
        gestureDetector.setDoubleClickListener(this);
    }

    public void setOverScrollListener(ViewLifecycleListener lis) {
        this.overScrollListener = lis;
    }

    public void setDividerHeight(int height) {
        this.dividerHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        gestureDetector.setViewSize(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Detaches every child into the recycle bin and resets the scroll offsets, but keeps the
        // first position. For example, with 10 items and firstVisiblePos 12, the list rebuilds
        // from position 9. lastVisiblePos = firstVisiblePos - 1 means fillBottom's first increment
        // builds exactly firstVisiblePos.
        scrollY = 0;
        headOffset = 0;
        if (itemCount <= 0) {
            firstVisiblePos = 0;
            lastVisiblePos = -1;
        } else {
            firstVisiblePos = Math.min(itemCount - 1, Math.max(firstVisiblePos, 0));
            lastVisiblePos = firstVisiblePos - 1;
        }
        // The bounds are opened up here because updateBoundaries recomputes them from the children
        // on the next move.
        scroller.setMaxY(Float.MAX_VALUE);
        scroller.setMinY(-Float.MAX_VALUE);
        int childcount = getChildCount();
        if (childcount > 0)
            for (int i = 0; i < childcount; i++) {
                View child = getChildAt(i);
                recycleBin.add(child);
            }
        removeAllViewsInLayout();
        requestLayout();
        notifyScrollChanged();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Stops observing the previous adapter before switching, so its changes no longer trigger
        // layouts here.
        if (this.adapter != null && dataObserver != null) this.adapter.unregisterDataSetObserver(dataObserver);
        this.adapter = adapter;
        recycleBin.clear();
        if (this.adapter != null) {
            dataObserver = new AdapterDataObserver();
            this.adapter.registerDataSetObserver(dataObserver);
            // When the new adapter is null, itemCount keeps its earlier value.
            itemCount = this.adapter.getCount();
        }
        scrollX = 0;
        scrollY = 0;
        headOffset = 0;
        firstVisiblePos = 0;
        lastVisiblePos = -1;
        scale = 1;
        touchStartTop = 0;
        // A fresh scroller drops any running animation, fling velocity and bounds.
        scroller = new FlingScroller();
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public void setSelection(int position) {
        // Positions outside the adapter's range are ignored. Otherwise the list rebuilds with the
        // given item at the top edge.
        int i = adapter == null ? 0 : adapter.getCount();
        if (position >= 0 && position < i) {
            scrollY = 0;
            headOffset = 0;
            firstVisiblePos = position;
            lastVisiblePos = position - 1;
            touchStartTop = 0;
            scroller.setMaxY(Float.MAX_VALUE);
            scroller.setMinY(-Float.MAX_VALUE);
            removeAllViewsInLayout();
            requestLayout();
            notifyScrollChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no children the event is not consumed, so a parent can handle it.
        if (getChildCount() == 0) return false;
        // The tap detector sees every event first. Its result tells onTouchDown whether this down
        // continues a double tap.
        boolean flag = gestureDetector.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event, flag);
                break;
            case MotionEvent.ACTION_UP:
                float vx = 0.0F, vy = 0.0F;
                if (touchMode == TOUCH_SCROLL) {
                    velocityTracker.addMovement(event);
                    // Velocities are only measured when a real drag happened. Otherwise onFling
                    // gets zero and no fling starts.
                    velocityTracker.computeCurrentVelocity(VELOCITY_UNITS);
                    vx = velocityTracker.getXVelocity();
                    vy = velocityTracker.getYVelocity();

                }
                // A vertical drag of more than 50 px whose target list top reaches maxY (the top
                // boundary) calls onShow. One that reaches minY (the bottom boundary) calls
                // onHide.
                int dy = (int) event.getY() - downY;
                if (Math.abs(dy) > 50) {
                    int listTop = touchStartTop + (int) event.getY() - downY;
                    if (listTop >= scroller.maxY) {
                        if (overScrollListener != null) overScrollListener.onShow();
                    } else if (listTop <= scroller.minY) {
                        if (overScrollListener != null) overScrollListener.onHide();
                    }
                }
                onFling(vx, vy);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TOUCH_DOWN) {
                    checkTouchMoved(event);
                } else if (touchMode == TOUCH_SCROLL) {
                    velocityTracker.addMovement(event);
                    moveContent(((int) event.getX()) - downX, ((int) event.getY()) - downY);
                } else if (touchMode == TOUCH_ZOOM) {
                    onPointerMove(event);
                }
                break;
            // Other actions, such as cancel, end the gesture like a release with no velocity,
            // which also clamps the scale.
            default:
                onFling(0, 0);
                break;
        }
        return true;
    }

    private void onTouchDown(MotionEvent event, boolean isMultiClick) {
        touchMode = TOUCH_DOWN;
        // A touch that lands while something is animating stops the motion, and its pending tap is
        // dropped so it is not also taken as a tap.
        if (!scroller.isIdle()) {
            gestureDetector.resetPendingTap();
        }
        // During a double tap the scroller is left running, so the zoom animation that onDoubleTap
        // starts is not cancelled.
        if (isMultiClick == false) {
            scroller.stopAll();
        }
        downX = (int) event.getX();
        downY = (int) event.getY();
        // Records the list top as the starting point. Later move deltas are added to it, so the
        // content follows the finger from where it was.
        touchStartTop = this.getChildAt(0).getTop() - headOffset;
        touchStartLeft = scrollX;
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }

    /**
     * Switches to scrolling once the finger leaves a square of plus or minus touchSlop around the
     * down point. The down point then resets to the current position so the content does not jump
     * by the slop distance. For example, with slop 8 and a down at y 200, a move to y 210 starts
     * scrolling with downY = 210.
     */
    private boolean checkTouchMoved(MotionEvent event) {
        boolean flag = false;
        int xPos = (int) event.getX();
        int yPos = (int) event.getY();
        if (xPos < downX - this.touchSlop || xPos > downX + this.touchSlop || yPos < downY - this.touchSlop || yPos
                > downY + this.touchSlop) {
            flag = true;
            downX = (int) event.getX();
            downY = (int) event.getY();
            touchMode = TOUCH_SCROLL;
        }
        return flag;
    }

    private void moveContent(int dx, int dy) {
        // Bounds are refreshed from the current children before clamping, so the top item cannot
        // move below the top edge and the last item cannot move above the bottom edge.
        updateBoundaries();
        // Nothing moves while pinching or while a scale animation runs. Those paths position the
        // children themselves.
        if (touchMode != TOUCH_ZOOM && scroller.isScaleFinished()) {
            int tempLeft = touchStartLeft + dx;
            /**
             * 放大后的宽度
             */
            float leftMax = getWidth() * scale;
            // Clamps the left edge to between getWidth() - width*scale and 0. For a width of 1000
            // at scale 1.5 this is -500..0. When the scale is below 1 the lower limit is positive,
            // so the result is always 0.
            int tempListLeft = Math.min((int) Math.max(tempLeft, getWidth() - leftMax), 0);
            int tempTop = +touchStartTop + dy;
            int tempListTop = (int) Math.min(scroller.maxY, Math.max(tempTop, scroller.minY));
            // Children are shifted by the change in offset rather than laid out again, which keeps
            // their measured sizes.
            int topDy = tempListTop - scrollY;
            int leftDx = tempListLeft - scrollX;
            scrollY = tempListTop;
            scrollX = tempListLeft;
            int top = scrollY + headOffset;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (leftDx != 0) {
                    child.offsetLeftAndRight(leftDx);
                }
                if (topDy != 0) {
                    child.offsetTopAndBottom(topDy);
                }
                top += child.getHeight();
            }
            int ltop = scrollY;
            if (getChildCount() == 0) {
                fillBottom(ltop, 0);
            } else {
                int listtop = getChildAt(0).getTop() - headOffset;
                // The gap between scrollY and the list top implied by the first child. It is
                // passed on so recycling and filling test edges in the shifted frame.
                int offset = scrollY - listtop;
                recycleOffscreen(offset);
                fillEdges(offset);
            }
            notifyScrollChanged();
            // Reports FLING when the move comes from an animation with no finger down. Down, drag,
            // scroll and zoom report TOUCH_SCROLL.
            switch (touchMode) {
                case TOUCH_IDLE:
                    notifyScrollStateChanged(CartoonScrollListener.SCROLL_STATE_FLING);
                    break;
                case TOUCH_DRAG:
                case TOUCH_SCROLL:
                case TOUCH_ZOOM:
                    notifyScrollStateChanged(CartoonScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    break;
            }
            // Invalidating triggers dispatchDraw, which advances any running animation, so motion
            // continues frame by frame.
            invalidate();
        }
    }

    /**
     * Zeroes the fling velocity so dispatchDraw's velocity branch stops. A new timed scroll starts
     * only if none is already running.
     */
    public void smoothScrollBy(int distance, int duration) {
        if (getChildCount() < 1) return;
        scroller.resetVelocity();
        if (scroller.isScrollFinished()) {
            touchStartTop = this.getChildAt(0).getTop() - headOffset;
            touchStartLeft = scrollX;
            startScrollBy(distance, duration);
        }
    }

    /**
     * A positive distance moves the content down, toward the first item. lastPos is one past the
     * last attached position, so it equals itemCount when the last item is attached.
     */
    private void startScrollBy(int distance, int duration) {
        int firstPos = firstVisiblePos;
        int childCount = getChildCount();
        int lastPos = firstPos + childCount;
        int bottomLimit = getHeight();
        int mixLimit = 0;
        // Bails out on a zero distance, an empty list, or a request to move past an edge the list
        // is already resting on. In the last two cases the overscroll listener is told to show (at
        // the top) or hide (at the bottom).
        if (distance == 0 || itemCount == 0 || childCount == 0 || (firstPos == 0 && getChildAt(0).getTop() == mixLimit &&
                                                                          distance > 0) || (lastPos == itemCount &&
                                                                                                    getChildAt(
                                                                                                            childCount -
                                                                                                                    1)
                                                                                                            .getBottom() ==
                                                                                                    bottomLimit &&
                                                                                                    distance < 0)) {
            if (firstPos == 0 && getChildAt(0).getTop() == mixLimit && distance > 0) {
                if (overScrollListener != null) overScrollListener.onShow();
            } else if (lastPos == itemCount && getChildAt(childCount - 1).getBottom() == bottomLimit && distance < 0) {
                if (overScrollListener != null) overScrollListener.onHide();
            }
            return;
        }
        // The timed scroll starts from the current list top. updateFling then produces cumulative
        // deltas from it, and dispatchDraw passes those to moveContent against the touchStartTop
        // set just before.
        scroller.currY = getChildAt(0).getTop() - headOffset;
        // Shortens the distance so the move stops exactly at the edge. If the first child top is
        // -30 and the distance is 100, it becomes 30. If the view height is 1920, the last bottom
        // is 1950 and the distance is -100, it becomes -30.
        if (firstPos == 0 && distance > 0 && getChildAt(0).getTop() + distance > mixLimit) {
            distance = -getChildAt(0).getTop();
        } else if (lastPos == itemCount && distance < 0 &&
                getChildAt(childCount - 1).getBottom() + distance < getHeight()) {
            distance = getHeight() - getChildAt(childCount - 1).getBottom();
        }
        scroller.startFling(distance, duration);
        invalidate();
    }

    /**
     * A second finger stops every animation and records the midpoint of pointers 0 and 1 as the
     * pivot, their distance as initialSpan and the current scale as startScale.
     */
    private void onPointerDown(MotionEvent event) {
        scroller.stopAll();
        int x = (int) event.getX();
        int y = (int) event.getY();
        int pointerX = (int) event.getX(1);
        int pointerY = (int) event.getY(1);
        pivotX = (x + pointerX) / 2;
        pivotY = (y + pointerY) / 2;
        int dx = pointerX - x;
        int dy = pointerY - y;
        initialSpan = (float) Math.sqrt(dx * dx + dy * dy);
        startScale = scale;
        touchMode = TOUCH_ZOOM;
    }

    private void onPointerMove(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int pointerX = (int) event.getX(1);
        int pointerY = (int) event.getY(1);
        int dx = pointerX - x;
        int dy = pointerY - y;
        float ds = (float) Math.sqrt(dx * dx + dy * dy);
        float oldScale = scale;
        // The scale follows the ratio of the finger distances. Going from 200 to 300 px at
        // startScale 1 gives 1.5. Only the lower bound is applied here.
        float newScale = startScale * (ds / initialSpan);
        if (newScale < MIN_SCALE) {
            newScale = MIN_SCALE;
        }
        applyScale(oldScale, newScale);
    }

    private void applyScale(float oldScale, float currScale) {
        // The bounds are opened because the content size changes. updateBoundaries recomputes them
        // on the next move.
        scroller.setMaxY(Float.MAX_VALUE);
        scroller.setMinY(-Float.MAX_VALUE);
        int childCount = getChildCount();
        // Does nothing while a velocity fling is moving faster than isSlow allows.
        if (childCount < 1 || !scroller.isSlow()) return;
        float ratioScale = currScale / oldScale;
        // Scales the offsets about the pivot with new = (old - pivot) * ratio + pivot. scrollY
        // -1000, pivotY 500 and ratio 1.5 give -1750. headOffset is scaled by the same ratio
        // because every item height scales with it.
        scrollY = (int) ((scrollY - pivotY) * ratioScale + pivotY);
        scrollX = (int) ((scrollX - pivotX) * ratioScale + pivotX);
        headOffset = (int) (headOffset * ratioScale);
        // 修正border
        scale = currScale;
        // Below scale 1 the content is centred horizontally: a width of 1000 at 0.8 gives scrollX
        // 100. Otherwise the left edge is clamped to width*(1-scale)..0.
        if (currScale < 1) {
            scrollX = (int) (getWidth() * (1 - currScale) / 2);
        } else {
            scrollX = (int) Math.min(0, Math.max(scrollX, getWidth() * (1 - currScale)));
        }
        // Uses the children's current positions to close a gap above the first item or below the
        // last item when that item is attached.
        if (firstVisiblePos == 0) {
            int firstChildTop = getChildAt(0).getTop();
            if (firstChildTop > 0) scrollY -= firstChildTop;
        } else if (lastVisiblePos == adapter.getCount() - 1) {
            int lastChildBottom = getChildAt(childCount - 1).getBottom();
            if (lastChildBottom < getHeight()) scrollY += getHeight() - lastChildBottom;
        }
        int top = scrollY + headOffset;
        int width = (int) (getWidth() * scale);
        int itemHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // The height keeps the LayoutParams aspect ratio. Params of 800x1200 at an item width
            // of 1500 give 2250.
            itemHeight = child.getLayoutParams().height * width / child.getLayoutParams().width;
            int itemWidth = (int) (getWidth() * scale);
            child.measure(MeasureSpec.EXACTLY | itemWidth, MeasureSpec.EXACTLY | itemHeight);
            child.layout(scrollX, top, scrollX + itemWidth, top + itemHeight);
            top += itemHeight;
        }
        // Re-laying out can expose or hide items, so the edges are recycled and refilled with the
        // new positions.
        int listtop = getChildAt(0).getTop() - headOffset;
        int offset = scrollY - listtop;
        recycleOffscreen(offset);
        fillEdges(offset);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (getChildCount() > 0) {
            // Each frame runs at most one step from each animation source. The scale step runs
            // first, and scrolling waits until scaling has finished.
            if (scroller.updateScale()) applyScale(scroller.prevScale, scroller.currScale);
            if (scroller.isScaleFinished() && scroller.updateFling()) moveContent(0, scroller.deltaY);
            if (scroller.isScaleFinished() && scroller.isScrollFinished() && !scroller.isSlow()) {
                // For a velocity fling the simulated position minus the start values is passed as
                // the delta, so the list top ends up at exactly positionY (clamped) and the left
                // edge at positionX.
                touchStartTop = this.getChildAt(0).getTop() - headOffset;
                scroller.advance(SystemClock.uptimeMillis());
                moveContent((int) (scroller.getPositionX() - touchStartLeft),
                        (int) scroller.getPositionY() - touchStartTop);
            }
            // IDLE is reported only when no finger is dragging or zooming and every animation has
            // stopped. notifyScrollStateChanged suppresses repeats.
            if ((touchMode == TOUCH_IDLE || touchMode == TOUCH_DOWN) && scroller.isScaleFinished() &&
                    scroller.isSlow() && scroller.isScrollFinished())
                notifyScrollStateChanged(CartoonScrollListener.SCROLL_STATE_IDLE);
        }
        super.dispatchDraw(canvas);
    }

    private void onPointerUp(MotionEvent event) {
        // Lifting any finger of a pinch ends zoom mode. Later moves of the remaining finger are
        // ignored until the next down.
        touchMode = TOUCH_IDLE;
        clampScale();
    }

    /**
     * Animates the scale back into 1..MAX_SCALE over 400 ms. For example, 0.8 animates by +0.2 and
     * 3.4 by -0.4. Seeding currScale makes the animation start from the scale shown now.
     */
    private void clampScale() {
        float dScale;
        if (scale < NORMAL_SCALE) {
            // 缩小到小于一倍
            dScale = NORMAL_SCALE - scale;
            scroller.currScale = scale;
            scroller.startScale(dScale, 400);
            invalidate();
        } else if (scale > MAX_SCALE) {
            // 超出最大倍数
            scroller.currScale = scale;
            dScale = MAX_SCALE - scale;
            scroller.startScale(dScale, 400);
            invalidate();
        }
    }

    /**
     * Double-tap toggle: any scale other than 1 animates back to 1, and scale 1 animates to
     * BOUNCE_SCALE.
     */
    private void animateScaleToNormal() {
        float dScale;
        if(scale != NORMAL_SCALE){
            scroller.currScale = scale;
            dScale = NORMAL_SCALE - scale;
            scroller.startScale(dScale, 400);
            invalidate();
        }else if(scale == NORMAL_SCALE){
            scroller.currScale = scale;
            dScale = BOUNCE_SCALE - NORMAL_SCALE;
            scroller.startScale(dScale, 400);
            invalidate();
        }
    }

    private void onFling(float vx, float vy) {
        if (velocityTracker != null) {
            // The tracker is recycled on every release, so the next down must obtain a new one.
            velocityTracker.recycle();
            velocityTracker = null;
        }
        touchMode = TOUCH_IDLE;
        clampScale();
        // A fling starts only if clampScale did not start a scale animation and there is some
        // velocity. It is seeded with the current offsets and takes its first step immediately.
        if (scroller.isScaleFinished() && (vx != 0 || vy != 0)) {
            scroller.setTouchState(scrollX, vx, scrollY, vy, SystemClock.uptimeMillis());
            touchStartTop = this.getChildAt(0).getTop() - headOffset;
            scroller.advance(SystemClock.uptimeMillis());
            moveContent((int) (scroller.getPositionX() - touchStartLeft), (int) scroller.getPositionY() - touchStartTop);
        }
    }

    /**
     * maxY works out to -headOffset (plus the notch height), the scrollY at which the first
     * child's top sits at 0. minY is the scrollY at which the last child's bottom meets the view's
     * bottom. With a list top of -500, height 1920 and last bottom 2100 that is -680. Each bound
     * is only updated while its end item is attached.
     */
    private void updateBoundaries() {
        if (adapter == null) {
            scroller.setMaxY(Float.MAX_VALUE);
            scroller.setMinY(-Float.MAX_VALUE);
        } else {
            if (firstVisiblePos == 0) {
                int childCount = getChildCount();
                if (childCount > 0) {
                    int firstChildTop = getChildAt(0).getTop();
                    int listtop = firstChildTop - headOffset;
                    int maxPosition = listtop - firstChildTop;
                    // On notched screens the top limit is lowered by the notch height so the first
                    // item can rest below the notch.
                    if(DisplayUtil.hasNotch){
                        maxPosition +=DisplayUtil.getNotchHeight();
                    }
                    scroller.setMaxY(maxPosition);
                }
            }
            if ((firstVisiblePos + getChildCount()) == adapter.getCount()) {
                int childCount = getChildCount();
                if (childCount > 0) {
                    int lastChildBottom = getChildAt(childCount - 1).getBottom();
                    int listtop = getChildAt(0).getTop() - headOffset;
                    scroller.setMinY(listtop + getHeight() - lastChildBottom);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (adapter != null) {
            int ltop = scrollY;
            // After a data change the children are discarded without going into the recycle bin,
            // and filling restarts from the old first child's top.
            if (dataChanged) {
                if (getChildCount() > 0) {
                    ltop = getChildAt(0).getTop();
                }
                removeAllViewsInLayout();
            }
            if (getChildCount() == 0) {
                fillBottom(ltop, 0);
            } else {
                int listtop = getChildAt(0).getTop() - headOffset;
                int offset = scrollY - listtop;
                recycleOffscreen(offset);
                fillEdges(offset);
            }
            // layoutChildren measures and positions every child again, including the ones just
            // reused by the fill step.
            layoutChildren();
            invalidate();
            dataChanged = false;
        }
    }

    /**
     * Appends below the last child first, then prepends above the first child. Each fill uses the
     * current edge child, so the list must not be empty.
     */
    private void fillEdges(int offset) {
        int bottomEdge = getChildAt(getChildCount() - 1).getBottom();
        fillBottom(bottomEdge, offset);
        int topEdge = getChildAt(0).getTop();
        fillTop(topEdge, offset);
    }

    private void fillBottom(int bottomEdge, int offset) {
        // Keeps adding items until the shifted bottom edge reaches one display height past the
        // view's bottom, or the adapter runs out.
        while ((bottomEdge + offset) < (getHeight() + displayHeight) && lastVisiblePos < (adapter.getCount() - 1)) {
            lastVisiblePos++;
            // Skips positions below 0, which only occur if lastVisiblePos began below -1.
            if (lastVisiblePos < 0) {
                continue;
            }
            boolean isNeedMeasure = false;
            View cacheView = obtainRecycledView();
            // A reused view is measured again only if its width differs from the current item
            // width or it requests layout. Otherwise it is just moved into place.
            if (cacheView == null || cacheView.getWidth() != ((int) (getWidth() * scale))) {
                isNeedMeasure = true;
            }
            View newBottomchild = adapter.getView(lastVisiblePos, cacheView, this);
            if (isNeedMeasure || newBottomchild.isLayoutRequested()) {
                isNeedMeasure = true;
            }
            attachChildInLayout(newBottomchild, 0, isNeedMeasure);
            if (isNeedMeasure) {
                newBottomchild.layout(scrollX, bottomEdge + offset, scrollX + newBottomchild.getMeasuredWidth(),
                        bottomEdge + offset + newBottomchild.getMeasuredHeight());
            } else {
                newBottomchild.offsetLeftAndRight(scrollX - newBottomchild.getLeft());
                newBottomchild.offsetTopAndBottom(bottomEdge + offset - newBottomchild.getTop());
            }
            bottomEdge += newBottomchild.getMeasuredHeight();
        }

    }

    private void fillTop(int topEdge, int offset) {
        int newTopCildHight;
        // Prepends items only until the gap above the top edge is filled. Unlike the bottom, there
        // is no preload region above.
        while ((topEdge + offset) > 0 && firstVisiblePos > 0) {
            firstVisiblePos--;
            boolean isNeedMeasure = false;
            View cacheView = obtainRecycledView();
            if (cacheView == null || cacheView.getWidth() != (int) (getWidth() * scale)) {
                isNeedMeasure = true;
            }
            View newTopCild = adapter.getView(firstVisiblePos, cacheView, this);

            if (isNeedMeasure || newTopCild.isLayoutRequested()) {
                isNeedMeasure = true;
            }
            attachChildInLayout(newTopCild, 1, isNeedMeasure);
            if (isNeedMeasure) {
                newTopCild.layout(scrollX, topEdge + offset - newTopCild.getMeasuredHeight(),
                        scrollX + newTopCild.getMeasuredWidth(), topEdge + offset);
            } else {
                newTopCild.offsetLeftAndRight(scrollX - newTopCild.getLeft());
                newTopCild.offsetTopAndBottom(topEdge + offset - newTopCild.getBottom());
            }
            newTopCildHight = newTopCild.getMeasuredHeight();
            topEdge -= newTopCildHight;
            // Keeps scrollY + headOffset equal to the new first child's top.
            headOffset -= newTopCild.getMeasuredHeight();
        }

    }

    private void attachChild(View child, int layoutMode) {
        attachChildInLayout(child, layoutMode, true);
    }

    /**
     * Mode 1 inserts at index 0 (prepend). Any other value appends. Each item gets half the
     * divider height as top and bottom padding: a divider of 10 gives 5 on each side.
     */
    private void attachChildInLayout(View child, int layoutMode, boolean isNeedMeasure) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Items must carry LayoutParams, because their width and height supply the aspect
            // ratio.
            throw new RuntimeException("child view mast have LayoutParams!!!");
        }
        int i = layoutMode == 1 ? 0 : -1;
        int horPadding = 0;
        int verPadding = dividerHeight >> 1;
        child.setPadding(horPadding, verPadding, horPadding, verPadding);
        addViewInLayout(child, i, params, true);
        if (isNeedMeasure) {
            int itemWidth = (int) (getWidth() * scale);
            int itemHeight = (int) (getWidth() * scale * params.height / params.width);
            // OR-ing EXACTLY with the size gives an exact MeasureSpec, since the size fits in the
            // low bits.
            child.measure(MeasureSpec.EXACTLY | itemWidth, MeasureSpec.EXACTLY | itemHeight);
        }
    }

    private void layoutChildren() {
        int childCount = getChildCount();
        if (childCount < 1) return;
        View child;
        // Stacks the children from the first child's top (scrollY + headOffset), each at the
        // scaled width and aspect-ratio height.
        int top = (scrollY + headOffset);
        int left;
        for (int index = 0; index < childCount; index++) {
            child = getChildAt(index);
            int width = (int) (getWidth() * scale);
            int height = child.getLayoutParams().height * width / child.getLayoutParams().width;
            left = scrollX;
            child.measure(MeasureSpec.EXACTLY | width, MeasureSpec.EXACTLY | height);
            child.layout(left, top, left + width, top + height);
            top += height;
        }
        // On the first layout at position 0 on a notched screen, the content is moved down once by
        // the notch height.
        if (DisplayUtil.hasNotch && firstLayout && getFirstVisiblePosition() == 0 && DisplayUtil.getNotchHeight()!=0) {
            moveContent(0, DisplayUtil.getNotchHeight());
            firstLayout = false;
        } else {
            firstLayout = false;
        }
        // If the items end above the bottom, a move by the gap is posted 100 ms later. For
        // example, height 1920 and a stack ending at 1700 give 220. moveContent clamps it to the
        // bounds.
        if (touchMode != TOUCH_ZOOM && top < getHeight()) {
            final int dx = getHeight() - top;
            // 底部没有填满的情况下
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveContent(0, dx);
                }
            }, 100);
        }
    }

    /**
     * 获取可以回收的view
     */
    private View obtainRecycledView() {
        return recycleBin.size() == 0 ? null : recycleBin.remove(0);
    }

    /**
     * 回收不在屏幕范围内的view
     */
    private void recycleOffscreen(int offset) {
        // Removes children that are fully off the top (shifted bottom below 0) or start past the
        // preload region at the bottom, but always keeps one child. Each top removal advances
        // firstVisiblePos and adds the child's height to headOffset, so the remaining children
        // keep their place.
        int childCount = getChildCount();
        if (childCount > 1) {
            View child = getChildAt(0);
            while (child != null && (child.getBottom() + offset) < 0) {
                removeViewInLayout(child);
                childCount--;
                recycleBin.add(child);
                firstVisiblePos++;
                headOffset += child.getMeasuredHeight();
                if (childCount > 1) {
                    child = getChildAt(0);
                } else {
                    child = null;
                }
            }
        }
        if (childCount > 1) {
            View child = getChildAt(childCount - 1);
            while (child != null && (child.getTop() + offset) > (getHeight() + displayHeight)) {
                removeViewInLayout(child);
                childCount--;
                recycleBin.add(child);
                lastVisiblePos--;
                if (childCount > 1) {
                    child = getChildAt(childCount - 1);
                } else {
                    child = null;
                }
            }
        }
    }

    public void setOnScrollListener(CartoonScrollListener l) {
        scrollListener = l;
        notifyScrollChanged();
    }

    void notifyScrollChanged() {
        if (scrollListener != null) {
            scrollListener.onScroll(this, firstVisiblePos, getChildCount(), itemCount);
        }
    }

    void notifyScrollStateChanged(int newState) {
        // The listener hears only changes of state, not repeats.
        if (newState != lastScrollState && scrollListener != null) {
            lastScrollState = newState;
            scrollListener.onScrollStateChanged(this, newState);
        }
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstVisiblePos;
    }

    /**
     * Holds two kinds of motion. Timed scale and timed scroll follow a DecelerateInterpolator over
     * a fixed duration. The velocity fling is a friction simulation advanced once per frame.
     * duration, startTime and durationInverse are shared by both timed kinds.
     */
    public class FlingScroller {
        /**
         * Caps the time step so a late frame does not jump the fling forward.
         */
        private static final int MAX_FRAME_MS = 20;

        protected float prevScale;

        protected float currScale;

        protected float startScale;

        protected float deltaScale;

        protected float positionX;

        protected float velocityX;

        protected float positionY;

        protected float velocityY;

        private long startTime;

        private int duration;

        private float durationInverse;

        private int startY;

        /**
         * List top at the start of a timed scroll. It is seeded by startScrollBy before
         * startFling.
         */
        private int currY;

        private float distanceY;

        /**
         * Cumulative offset from startY, not a per-frame step.
         */
        private int deltaY;

        private int stepY;

        private boolean scaleFinished = true;

        private Interpolator interpolator = new DecelerateInterpolator();

        protected boolean scrollFinished = true;

        /**
         * Bounds on positionY, mirrored from the view by updateBoundaries. By default they are
         * unbounded.
         */
        protected float maxY = Float.MAX_VALUE;

        protected float minY = -Float.MAX_VALUE;

        protected long lastTime = 0;

        private float friction = 0.975F;

        double cachedDelta = 0.0D;

        public FlingScroller() {
        }

        public boolean isScaleFinished() {
            return scaleFinished;
        }

        public void markScaleFinished() {
            scaleFinished = true;
        }

        /**
         * A duration of 0 applies the change at once. Otherwise updateScale interpolates from
         * startScale.
         */
        public void startScale(float deltaScale, int duration) {
            if (duration == 0) {
                scaleFinished = true;
                prevScale = currScale;
                currScale += deltaScale;
            } else {
                scaleFinished = false;
                this.duration = duration;
                startTime = SystemClock.uptimeMillis();
                startScale = currScale;
                this.deltaScale = deltaScale;
                durationInverse = 1f / this.duration;
            }
        }

        /**
         * Returns true whenever it produced a new scale, including the final one. For example,
         * from 1 by +0.5 at 200 of 400 ms, the interpolator gives 1-(1-0.5)^2 = 0.75, so currScale
         * is 1.375.
         */
        public boolean updateScale() {
            int timePassed;
            boolean flag = true;
            if (scaleFinished) {
                flag = false;
            } else {
                timePassed = (int) (SystemClock.uptimeMillis() - startTime);
                if (timePassed < duration) {
                    float x = interpolator.getInterpolation(timePassed * durationInverse);
                    prevScale = currScale;
                    currScale = startScale + deltaScale * x;
                } else {
                    prevScale = currScale;
                    currScale = startScale + deltaScale;
                    scaleFinished = true;
                }
            }
            return flag;
        }

        /**
         * 开始滑动
         */
        public void startFling(int dy, int duration) {
            scrollFinished = false;
            this.duration = duration;
            startTime = SystemClock.uptimeMillis();
            startY = currY;
            distanceY = dy;
            deltaY = 0;
            durationInverse = 1f / this.duration;
            // Integer division: the duration is split into 16 ms steps before dividing.
            stepY = Math.round(distanceY / (duration / 16));
        }

        public void markScrollFinished() {
            scrollFinished = true;
        }

        public boolean isScrollFinished() {
            return scrollFinished;
        }

        /**
         * 滑动更新，注意，这个函数里没有调用布局的移动，只是更改了deltaY
         */
        public boolean updateFling() {
            boolean flag = true;//是否在滑动，true为滑动，false为滑动完成
            int timePassed;
            if (scrollFinished) {
                flag = false;
            } else {
                timePassed = (int) (SystemClock.uptimeMillis() - startTime);
                if (timePassed < duration) {
                    float x = interpolator.getInterpolation(timePassed * durationInverse);
                    currY = startY + Math.round(distanceY * x);
                } else {
                    currY = (int) (startY + distanceY);
                    scrollFinished = true;
                }
                deltaY = currY - startY;
            }
            return flag;
        }

        public void setTouchState(float positionX, float velocityX, float positionY, float velocityY, long now) {
            this.positionX = positionX;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.positionY = positionY;
            lastTime = now;
        }

        public float getPositionX() {
            return positionX;
        }

        public float getVelocityX() {
            return velocityX;
        }

        public float getPositionY() {
            return positionY;
        }

        public float getVelocityY() {
            return velocityY;
        }

        public void resetVelocity() {
            velocityY = 0;
            velocityX = 0;
        }

        /**
         * The fling counts as stopped below 50 px/s on both axes.
         */
        public boolean isSlow() {
            return Math.abs(velocityY) < 50 && Math.abs(velocityX) < 50;
        }

        public void setMaxY(float maxPosition) {
            maxY = maxPosition;
        }

        public void setMinY(float minPosition) {
            minY = minPosition;
        }

        /**
         * Friction is applied once per call, not per unit of time, and is higher for faster
         * vertical flings so they decay more slowly.
         */
        public void advance(long now) {
            int dt = (int) (now - lastTime);
            if (dt > MAX_FRAME_MS) {
                dt = MAX_FRAME_MS;
            }
            // 摩擦系数随纵向速度变化，速度越大衰减越慢
            int vy = (int) Math.abs(velocityY);
            if (vy >= 30000) {
                friction = 0.985F;
            } else if (vy >= 15000 && vy < 30000) {
                friction = 0.98F;
            } else if (vy >= 4000 && vy < 15000) {
                friction = 0.975F;
            } else {
                friction = 0.94F;
            }
            integrate(dt);
            lastTime = now;
        }

        /**
         * Euler step: at 5000 px/s and dt 16, the position moves 80 px and the velocity becomes
         * 4875 with friction 0.975. Hitting a bound pins the position and zeroes that axis's
         * velocity.
         */
        protected void integrate(int dt) {
            positionY += velocityY * dt / 1000F;
            velocityY *= friction;
            positionX += velocityX * dt / 1000F;
            velocityX *= friction;
            if (positionY <= minY) {
                positionY = minY;
                velocityY = 0;
            }
            if (positionY >= maxY) {
                positionY = maxY;
                velocityY = 0;
            }
            if (positionX >= 0.0F) {
                positionX = 0.0F;
                velocityX = 0.0F;
            }

            // The left limit matches moveContent, so a fling cannot show blank space to the right
            // of scaled content.
            int minLeft = (int) (getWidth() * (1 - scale));
            if (positionX <= minLeft) {
                positionX = minLeft;
                velocityX = 0.0F;
            }
        }

        public void stopAll() {
            markScaleFinished();
            markScrollFinished();
            resetVelocity();
        }

        public boolean isIdle() {
            return isScaleFinished() && isSlow() && isScrollFinished();
        }

    }

    /**
     * Keeps the cached count current and decides whether the next layout rebuilds the children.
     */
    class AdapterDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            scroller.setMaxY(Float.MAX_VALUE);
            scroller.setMinY(-Float.MAX_VALUE);
            int oldItemCount = itemCount;
            itemCount = adapter.getCount();
            if (itemCount == 0) {
                firstVisiblePos = 0;
                lastVisiblePos = -1;
                dataChanged = true;
            } else if (firstVisiblePos == 0 || lastVisiblePos == oldItemCount - 1) {
                firstVisiblePos = Math.min(itemCount - 1, Math.max(firstVisiblePos, 0));
                lastVisiblePos = firstVisiblePos - 1;
                dataChanged = true;
            }
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            scroller.setMaxY(Float.MAX_VALUE);
            scroller.setMinY(-Float.MAX_VALUE);
            itemCount = adapter.getCount();
            if (itemCount == 0) {
                firstVisiblePos = 0;
                lastVisiblePos = -1;
            } else {
                firstVisiblePos = Math.min(itemCount - 1, Math.max(firstVisiblePos, 0));
                lastVisiblePos = firstVisiblePos - 1;
            }
            dataChanged = true;
            requestLayout();
        }
    }

    public interface CartoonScrollListener {

        int SCROLL_STATE_IDLE = 0;

        int SCROLL_STATE_TOUCH_SCROLL = 1;

        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AdapterView view, int scrollState);

        void onScroll(AdapterView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private Rect hitRect;

    /**
     * Hit rects are in this view's coordinates. The first child containing the point wins.
     */
    private int findChildIndexAt(int x, int y) {
        if (hitRect == null) hitRect = new Rect();
        for (int index = 0; index < getChildCount(); index++) {
            View kidView = getChildAt(index);
            kidView.getHitRect(hitRect);
            if (hitRect.contains(x, y)) {
                return index;
            }
        }

        return INVALID_POSITION;
    }

    private void clickItemAt(int x, int y) {
        int index = findChildIndexAt(x, y);
        if (index != INVALID_POSITION) {
            View itemView = getChildAt(index);
            // The child index is converted to an adapter position by adding the first attached
            // position.
            int position = firstVisiblePos + index;
            long id = adapter.getItemId(position);
            performItemClick(itemView, position, id);
        }
    }

    @Override
    public void onDoubleTap(int px, int py) {
        // Zooms around the tapped point only when the helper reports that double-tap zoom is
        // enabled.
        if (CartoonHelper.isDoubleClickZoom()) {
            pivotX = px;
            pivotY = py;
            animateScaleToNormal();
        }
    }

}
