/*
 * Keeps a stack of pages in a FrameLayout and lets the user drag the topmost child sideways by
 * changing its content scroll, which reveals the page beneath. A Scroller animation, stepped
 * forward in dispatchDraw, settles the page either at scroll 0 or at plus or minus the full width;
 * at a full width the page is removed and the most recent entry of hiddenViews is attached again
 * underneath. When APP.is2Web is false, only one page stays attached: older pages are detached
 * into hiddenViews, and the page on top gets a bitmap snapshot of the page below as its
 * background. The swipeReady and shadowVisible flags switch gesture handling and edge shading off
 * while a programmatic slide runs, and the static enabled flag can suspend swiping for every
 * instance.
 */
package com.torbedor.iReader.online.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * 左右滑动覆盖layout
 *
 */
public class OnlineCoverViewContainer extends FrameLayout {
    /**
     * initView multiplies this by the screen density to get minVelocity in px/s, and maxVelocity
     * is twenty times that, for example 80 and 1600 at density 2; clampVelocity applies both
     * bounds.
     */
    private static final int MIN_FLING_DP               = 40;
    /**
     * Milliseconds per unit of range in computeDurationForDelta when no velocity is given;
     * MAX_SCROLL_DURATION caps both duration calculations.
     */
    private static final int SCROLL_DURATION_BASE       = 256;
    private static final int MAX_SCROLL_DURATION        = 400;
    /**
     * Key passed to setTag(int, Object); the tag under it is cleared to null whenever a page is
     * removed.
     */
    private static final int VIEW_TAG_KEY               = 50331648;
    private static final int MIN_API_LEVEL_ICS          = 14;


    protected static final int STATE_IDLE         = 0;
    protected static final int STATE_DRAGGING     = 1;
    protected static final int STATE_HOLD         = 4;

    private int                  touchSlop;

    private Point                downPoint;
    private Point                movePoint;

    private float                maxVelocity;
    private float                minVelocity;

    /**
     * setState only ever stores STATE_IDLE or STATE_DRAGGING here; DRAGGING means this container,
     * not the child, is moving the top page.
     */
    protected int                scrollState;
    /**
     * X of the previous handled event; every move delta is measured against it, so every DOWN and
     * every applied MOVE must refresh it.
     */
    protected float              lastTouchX;

    private VelocityTracker      velocityTracker;
    /**
     * Animates the top child's scrollX, but only dispatchDraw polls it, so an animation advances
     * only while frames are being drawn.
     */
    protected Scroller           scroller;

    private GradientDrawable     leftShadow;
    private GradientDrawable     rightShadow;
    /**
     * Loaded only on API 14 and above and drawn only under the same check, so the null left on
     * older releases is never touched.
     */
    private Drawable             rightFrontground;
    private int                  shadowWidth;

    /**
     * Measured width in px. A top page whose scrollX reaches -width or +width counts as gone and
     * is removed.
     */
    private int                  width;
    private float                widthAsFloat;
    private float                widthSnapshot;

    private ViewStateListener    listener;
    /**
     * Set once a gesture is judged vertical so later moves pass through to children; every DOWN
     * clears it.
     */
    private boolean              verticalIntercept      = false;
    /**
     * After one move has been forwarded to a new top child, later moves go to it whatever their
     * slope.
     */
    private boolean              childConsumed          = false;
    private float                shadowAlphaFactor      = 0.4F;
    /**
     * Values of zero or less, including the default -1, mean dispatchDraw does not clip.
     */
    private int                  clipLeft               = -1;

    /**
     * When false, a drag that would make scrollX positive is rejected; canScrollRight does the
     * same for negative scrollX.
     */
    private boolean              canScrollLeft          = true;
    private boolean              canScrollRight         = true;

    /**
     * Static, so setIsEnable affects every container at once.
     */
    private static boolean enabled = true;

    /**
     * 允许外界控制是否滚动
     *
     * @param isEnable
     */
    public static void setIsEnable(boolean isEnable) {
        // While swipeReady is true, the touch handlers set this back to true when a gesture begins
        // or ends, so passing false suspends swiping for about one gesture only.
        OnlineCoverViewContainer.enabled = isEnable;
    }


    public void setCanScrollLeft(boolean canScrollLeft) {
        this.canScrollLeft = canScrollLeft;
    }

    public void setCanScrollRight(boolean canScrollRight) {
        this.canScrollRight = canScrollRight;
    }

    /**
     * 用来接收视图状态变化的消息的监听者
     *
     */
    public interface ViewStateListener {
        /**
         * Called after a page has been detached, had its scroll reset to 0 and had its
         * VIEW_TAG_KEY tag cleared.
         */
        public void onCoverViewRemoved(View removedCoverView);
        public void onCoverStateChanged(boolean isOpened);
    }

    public void setOnViewStateChangeListener(ViewStateListener listener) {
        this.listener = listener;
    }

    public void setClipRet(int left) {
        this.clipLeft = left;
    }

    public OnlineCoverViewContainer(Context context) {
        super(context);
        initView(context);
    }

    public OnlineCoverViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public OnlineCoverViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Caches the measured width; swipe thresholds, removal positions and slide-in offsets all use
     * it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        widthAsFloat = width;
        widthSnapshot = width;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Draws the children, then the edge shadow and fade over the revealed area, then steps any
     * running scroll animation and asks for another frame.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (clipLeft > 0) {
            canvas.clipRect(clipLeft, 0, getRight(), getHeight());
        }

        if (getChildCount() <= 0) {
            super.dispatchDraw(canvas);
            return;
        }

        final View child = getChildAt(getChildCount() - 1);
        final float moveX = child.getScrollX();
        // In two-page mode the bottom child stays attached, so it is made invisible while the top
        // page rests at 0 and made visible again once the top page moves.
        if (APP.is2Web && getChildCount() > 1) {
            if (moveX == 0) {
                // The hiding is posted and the scroll is checked again when it runs, because a
                // drag may have moved the page between this frame and then.
                post(new Runnable() {
                    public void run() {
                        if (getChildAt(getChildCount() - 1).getScrollX() == 0) {
                            if (getChildAt(0).isShown()) {
                                getChildAt(0).setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
            } else {
                if (!getChildAt(0).isShown()) { // 这里必须判断 isShown
                    getChildAt(0).setVisibility(View.VISIBLE);
                }
            }
        }
        float absOffsetX = Math.abs(moveX);
        // First let the ViewGroup handle drawing
        super.dispatchDraw(canvas);
        float offsetY = 0;
        float offsetX = offsetY;

        // Only a negative scrollX is shaded, meaning the page content has slid to the right and
        // uncovered the area between x 0 and absOffsetX.
        if (shadowVisible) {
            canvas.save();
            canvas.translate(offsetX, offsetY);

            if (moveX < 0) {
                int height = getHeight();

                // Left shadow on new view
                int widthAbsInt = (int) (absOffsetX);
                // With moveX -540, the shadow spans x 540 minus shadowWidth to 540, right against
                // the left edge of the moved page.
                leftShadow.setBounds(widthAbsInt - shadowWidth, 0, widthAbsInt, height);
                leftShadow.draw(canvas);

                if (Build.VERSION.SDK_INT >= MIN_API_LEVEL_ICS) {
                    // Frontground on old view
                    rightFrontground.setBounds(0, 0, widthAbsInt, getHeight());
                    // Fade alpha falls linearly with the distance slid: at 540 of 1080 px, 255 ×
                    // (0.4 − 0.2) gives 51; at 0 it gives 102, and at the full width 0.
                    float percent = absOffsetX / widthAsFloat;
                    rightFrontground.setAlpha((int) (255 * (shadowAlphaFactor - shadowAlphaFactor * percent)));
                    rightFrontground.draw(canvas);
                }
            }
            canvas.restore();
        }

        // Redraw if we are animating
        if (scroller.computeScrollOffset()) {
            // Scroller reports true once more on the frame where it reaches the end, so the finish
            // handling below runs exactly once per animation.
            final int newX = scroller.getCurrX();
            child.scrollTo(newX, scroller.getCurrY());
            if (scroller.isFinished()) {
                // Ending at a full width on either side removes the page through the overridden
                // removeView, which also brings back a hidden page; any other end point only makes
                // swiping and shading active again.
                if (newX <= -width || newX >= width) {
                    removeView(child);
                } else {
                    swipeReady = true;
                    shadowVisible = true;
                }
            }
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Sets up the drawables, the velocity bounds, the decelerating Scroller and the touch slop
     * used by both touch handlers.
     */
    private void initView(Context context) {
        shadowWidth = Util.dipToPixelRounded(getContext(), 5);
        leftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0, 0x55333333});
        rightShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0, 0x55333333});
        if (Build.VERSION.SDK_INT >= MIN_API_LEVEL_ICS) {
            rightFrontground = getResources().getDrawable(R.drawable.main_right_frontground);
        }
        minVelocity = MIN_FLING_DP * getResources().getDisplayMetrics().density;
        maxVelocity = minVelocity * 20;

        scroller = new Scroller(context, AnimationUtils.loadInterpolator(context, R.anim.interpolator_decelerate));
        scrollState = STATE_IDLE;

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();

        downPoint = new Point();
        movePoint = new Point();

        setAlwaysDrawnWithCacheEnabled(false);
        setBackgroundDrawable(new ColorDrawable(0));
        setDrawingCacheEnabled(false);
        setWillNotCacheDrawing(false);
    }

    /**
     * FrameLayout.addView(View) reaches this override as well, so every page added is limited
     * here: two attached pages in two-page mode, otherwise one.
     */
    @Override
    public void addView(View child, int index) {
        swipeReady = true;
        super.addView(child, index);
        int childCount = getChildCount();
        // The oldest attached child, index 0, is moved to the end of hiddenViews and detached
        // without a layout pass.
        if (childCount > (APP.is2Web?2:1)) {
            View mChild = this.getChildAt(0);

            // 快速移除
            if (!APP.is2Web) {
                // A background does not follow scrollX, so the snapshot stays fixed while the new
                // page's content slides, and it looks like the old page lying underneath.
                try {
                    // 截图保存成Bitmap
                    child.setBackgroundDrawable(createViewSnapshot(mChild));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The old page may carry a snapshot of its own predecessor; that bitmap is
                // recycled and the background dropped. A failing cast or recycle is caught and
                // only logged.
                try {
                    if (mChild.getBackground() != null) {
                        ((BitmapDrawable) mChild.getBackground()).getBitmap().recycle();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                mChild.setBackgroundDrawable(null);
            }
            hiddenViews.add(mChild);
            removeViewInLayout(mChild);
        }
    }

    /**
     * 隐藏旧页，新页从左到右滑入
     * @param view 待显示的新页
     * @param isBookShelf 隐藏旧页为书架特殊处理
     */
    public void addCoverView(View view, boolean isBookShelf) {
        // Before the first measure pass, width is 0, so the screen width in pixels stands in for
        // it.
        if (width == 0) {
            width = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        if (!isBookShelf) {
            // The page starts shifted right by width − 1 px and slides to 0: with width 1080,
            // scrollTo(-1079) and then dx 1079.
            view.scrollTo(1 - width, 0);
        }
        addView(view);
        if (!isBookShelf) {
            animateScroll(1 - width, width - 1, 0, 0);
        }
        // addView has just set swipeReady to true; it is turned off again for the slide-in, and
        // dispatchDraw turns it back on when the slide ends. With isBookShelf no slide runs, so it
        // stays false until a later add or remove.
        swipeReady = false;
        shadowVisible = false;
    }

    /**
     * Runs the same slide-in for an already attached view, using the measured width with no
     * fallback.
     */
    public void initCoverPosition(View view){
    	view.scrollTo(1 - width, 0);
    	animateScroll(1 - width, width - 1, 0, 0);
    	swipeReady = false;
    	shadowVisible = false;
    }
    
    
    /**
     * Returns true by default, so once a drag is underway, moves skip the switch below and stay
     * intercepted.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean isIntercept = true;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            verticalIntercept = false;
            childConsumed = false;
        }
        // Only intercept if a snap is not needed
        if (!swipeReady) {
            // During a programmatic slide, children receive touches normally.
            isIntercept = super.onInterceptTouchEvent(ev);
        } else {
            if (!enabled) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP) {
                    enabled = true;
                }
                isIntercept = super.onInterceptTouchEvent(ev);
            } else {
                int action = ev.getAction();
                // Only DOWN, UP, CANCEL and moves made while idle are examined; a move during an
                // ongoing drag keeps the default true.
                if (action != MotionEvent.ACTION_MOVE || scrollState == STATE_IDLE) {
                    final float x = ev.getX();
                    final float y = ev.getY();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            lastTouchX = x;
                            downPoint.x = (int) x;
                            downPoint.y = (int) y;
                            // A DOWN that lands while a slide is still animating grabs the page at
                            // once and records which child was on top.
                            if (scroller.isFinished()) {
                                setState(STATE_IDLE);
                            } else {
                                activeChildHash = getChildAt(getChildCount() - 1).hashCode();
                                childEventPending = true;
                                setState(STATE_DRAGGING);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            movePoint.x = (int) x;
                            movePoint.y = (int) ev.getY();
                            // Nothing is decided until the distance from the DOWN point reaches
                            // touchSlop; then the slope value decides: above 4 starts a drag,
                            // below 2 marks the gesture vertical, and anything in between waits
                            // for later moves.
                            int a2b = Util.calculateA2B(downPoint, movePoint);
                            float calculateGradient = Util.calculateGradient(downPoint, movePoint);
                            if (!verticalIntercept && a2b >= touchSlop) {
                                if (Math.abs(calculateGradient) > 4) {
                                    lastTouchX = x;
                                    activeChildHash = getChildAt(getChildCount() - 1).hashCode();
                                    childEventPending = true;
                                    setState(STATE_DRAGGING);
                                } else if (scrollState != STATE_DRAGGING) {
                                    if (Math.abs(calculateGradient) < 2) {
                                        // 垂直方向滑动
                                        verticalIntercept = true;
                                    }
                                }
                            }
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            setState(STATE_IDLE);
                            break;
                        }
                    }
                    // If we're not dragging, pass events below
                    if (scrollState == STATE_IDLE || verticalIntercept) {
                        // Idle or vertical gestures go to the children.
                        isIntercept = false;
                    }
                }
            }
        }
        return isIntercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isOnTouchEvent;
        boolean isTwoPageView = APP.is2Web;
        if (!swipeReady) {
            isOnTouchEvent = super.onTouchEvent(event);
        } else if ((this.hiddenViews == null || this.hiddenViews.size() == 0) && !(isTwoPageView && getChildCount() > 1)) {
            // With no hidden page and no second attached page there is nothing to reveal, so
            // touches get default handling.
            isOnTouchEvent = super.onTouchEvent(event);
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                verticalIntercept = false;
                childConsumed = false;
            }
            if (!enabled) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    enabled = true;
                }
                isOnTouchEvent = super.onTouchEvent(event);
            } else {
                final float eventFloatX = event.getX(); final float eventFloatY = event.getY();
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        // The animation is stopped only if the finger lands on the visible part of
                        // the moving page, not on the uncovered strip to its left.
                        if (!scroller.isFinished() && isTouchOnChild(eventFloatX, eventFloatY)) {
                            abortScroll();
                        }

                        lastTouchX = eventFloatX;

                        // The tracker is created at DOWN and also lazily at MOVE, because
                        // resetTouch releases it at the end of each gesture.
                        if (velocityTracker == null) {
                            velocityTracker = VelocityTracker.obtain();
                            velocityTracker.addMovement(event);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        movePoint.x = (int) event.getX();
                        movePoint.y = (int) event.getY();
                        final View mChild = getChildAt(getChildCount() - 1);
                        // While a slide is animating, moves over the uncovered strip are swallowed
                        // so they do not fight the animation.
                        if (!scroller.isFinished() && !isTouchOnChild(eventFloatX, eventFloatY)) {
                            return true;
                        }
                        if (scrollState != STATE_IDLE) {
                            // The top child has changed since the drag began, for example because
                            // the old one was removed. Once the move passes touchSlop with a
                            // shallow slope, or has already been handed over, and the new page
                            // rests at 0, events go to that page.
                            if (mChild.hashCode() != activeChildHash) {
                                int a2b = Util.calculateA2B(downPoint, movePoint);
                                float calculateGradient = Util.calculateGradient(downPoint, movePoint);
                                if (a2b < touchSlop) {
                                    return true;
                                }
                                if ((childConsumed || Math.abs(calculateGradient) < 2) && mChild.getScrollX() == 0) {
                                    childConsumed = true;
                                    lastTouchX = eventFloatX;
                                    if (childEventPending) {
                                        childEventPending = false;
                                        MotionEvent childEvent = MotionEvent.obtain(event);
                                        // The first forwarded event is a copy turned into a DOWN
                                        // and shifted right by touchSlop, so the child starts its
                                        // own gesture before it receives moves; the copy is
                                        // recycled afterward.
                                        childEvent.setLocation(childEvent.getX() + touchSlop, childEvent.getY());
                                        childEvent.setAction(MotionEvent.ACTION_DOWN);
                                        mChild.dispatchTouchEvent(childEvent);
                                        childEvent.recycle();
                                    }
                                    return mChild.dispatchTouchEvent(event);
                                }
                            } else {
                                childEventPending = false;
                            }
                        }

                        // Moving the finger right gives a negative delta: lastTouchX 500 and x 520
                        // give deltaX -20, and scrollBy(-20) moves the page content 20 px right.
                        float deltaX = lastTouchX - eventFloatX;
                        lastTouchX = eventFloatX;

                        if (velocityTracker == null) {
                            velocityTracker = VelocityTracker.obtain();
                        }
                        velocityTracker.addMovement(event);

                        float scrollX = mChild.getScrollX();
                        float resultScrollX = scrollX + deltaX;
                        // Returns false without updating the page for a move that would cross into
                        // a direction switched off by setCanScrollLeft or setCanScrollRight.
                        if ((!canScrollLeft && resultScrollX > 0) || (resultScrollX < 0 && !canScrollRight)) {
                            return false;
                        }
                        // A move that would pass a full width on the current side is dropped, not
                        // clamped: with width 1080, scrollX -1070 and delta -20 give -1090, which
                        // fails both tests, so nothing scrolls this frame. Crossing 0 is allowed.
                        if ((scrollX >= 0 && (resultScrollX <= width)) || (scrollX <= 0 && (resultScrollX >= -width))) {
                            mChild.scrollBy((int) deltaX, 0);
                            ViewCompat.postInvalidateOnAnimation(this);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    // 4 is MotionEvent.ACTION_OUTSIDE, handled like a release.
                    case 4: {
                        View mChild = getChildAt(getChildCount() - 1);
                        int xVel = 0;
                        int yVel = 0;
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);

                            // Units of 1000 give velocities in pixels per second, the scale
                            // finishSwipe compares with the system fling velocity.
                            velocityTracker.computeCurrentVelocity(1000);
                            xVel = (int) velocityTracker.getXVelocity();
                            yVel = (int) velocityTracker.getYVelocity();
                        }
                        int stateBeforeRelease = scrollState;
                        // finishSwipe already calls resetTouch, which sets the state to idle and
                        // releases the tracker; that is why the state is read beforehand.
                        finishSwipe(xVel, yVel);
                        setState(STATE_IDLE);

                        // The state from before the release is used, because the lines above have
                        // just set scrollState to idle.
                        if (stateBeforeRelease != STATE_IDLE && mChild.hashCode() != activeChildHash) {
                            // If the drag had been handed to a new top page, that page also gets
                            // the release so its own gesture ends.
                            return mChild.dispatchTouchEvent(event);
                        }
                        break;
                    }
                }
                isOnTouchEvent = true;
            }
        }
        return isOnTouchEvent;
    }

    /**
     * In two-page mode the page is detached at once; otherwise removal waits 200 ms after the
     * hidden page has been attached again underneath.
     */
    @Override
    public void removeView(final View view) {
    	if (APP.is2Web) {
    		super.removeView(view);
    		view.setTag(VIEW_TAG_KEY, null);
    		view.scrollTo(0, 0);
    		if (listener != null) {
    			listener.onCoverViewRemoved(view);
    		}
    		swipeReady = true;
    		shadowVisible = true;
    		// The most recently hidden page goes back to index 0, beneath any remaining child, and
    		// is made visible.
    		if (hiddenViews != null && hiddenViews.size() > 0) {
    			View mChild = hiddenViews.get(hiddenViews.size() - 1);
    			mChild.setVisibility(View.VISIBLE);
    			addViewInLayout(mChild, 0, mChild.getLayoutParams());
    			hiddenViews.remove(mChild);
    		}
    		
    	} else {
    		// In one-page mode this path runs only with at most one child attached; with two or
    		// more children, or with nothing hidden, the call does nothing at all.
    		if (getChildCount() < 2) {
    			if (this.hiddenViews != null && this.hiddenViews.size() > 0) {
    				View mChild = this.hiddenViews.get(this.hiddenViews.size() - 1);
    				try {
    					// If a page older than the restored one exists, its snapshot becomes the
    					// restored page's background, just as addView would have set it.
    					if (this.hiddenViews.size() >= 2) {
    						View lastHiddenView = this.hiddenViews.get(this.hiddenViews.size() - 2);
    						// 将倒数第二个已隐藏view转换成图片，重加载view
    						mChild.setBackgroundDrawable(createViewSnapshot(lastHiddenView));
    					}
    				} catch (Throwable e) {
    					e.printStackTrace();
    				}
    				addViewInLayout(mChild, 0, mChild.getLayoutParams());
    				hiddenViews.remove(mChild);
    				swipeReady = false;
    				shadowVisible = false;
    			} else {
    				return;
    			}
			

                // Swiping stays off until this delayed step has recycled the removed page's
                // snapshot bitmap and detached the page.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (view.getBackground() != null) {
                                ((BitmapDrawable) view.getBackground()).getBitmap().recycle();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // 释放background中的Bitmap
                        view.setBackgroundDrawable(null);

                        // Calls FrameLayout's removeView directly; calling this override here
                        // would run the restore logic a second time.
                        OnlineCoverViewContainer.super.removeView(view);
                        view.setTag(VIEW_TAG_KEY, null);
                        view.scrollTo(0, 0);
                        if (listener != null) {
                            listener.onCoverViewRemoved(view);
                        }
                        swipeReady = true;
                        shadowVisible = true;
                    }
                }, 200);
            }
        }
    }

    /**
     * Reloads only a view that reports a non-empty original URL; stopLoading first ends any load
     * still in progress.
     */
    private void reloadWebView(CustomWebView webView) {
        String originalurl = webView.getOriginalUrl();
        if (!TextUtils.isEmpty(originalurl)) {
            webView.stopLoading();
            webView.reload();
        }
    }
    
    private void setState(int newState) {
        scrollState = newState;
    }

    /**
     * VelocityTracker instances come from a pool, so the tracker is recycled and then nulled; the
     * next gesture obtains a fresh one.
     */
    protected void resetTouch() {
        setState(STATE_IDLE);

        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
    }

    /**
     * True when x lies right of the strip uncovered by a page slid right: with scrollX -300, x 200
     * is false and x 400 is true. Expects at least one child.
     */
    private boolean isTouchOnChild(float xPos, float yPos) {
        int childCount = getChildCount();
        return xPos > Math.abs(getChildAt(childCount - 1).getScrollX());
    }

    /**
     * Chooses where the released page settles. A fast fling follows its direction; otherwise
     * position thresholds decide.
     */
    private void finishSwipe(int velocityX, int velocityY) {
        resetTouch();
        if (getChildCount() <= 0)
            return;
        View mChild = getChildAt(getChildCount() - 1);
        int currScrollX = mChild.getScrollX();

        int absVelocitX = Math.abs(velocityX);
        int ScaledMinimumFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        // Fling?
        if (absVelocitX > (ScaledMinimumFlingVelocity << 1)) {
            // A fling counts only above twice the system minimum. A rightward fling dismisses a
            // page already slid right, for example scrollX -300 with width 1080 gives dx -780 and
            // ends at -1080; a page at or left of 0 is sent back to 0 instead.
            if (velocityX > 0) {
                if (currScrollX < 0) {
                    animateScroll(currScrollX, -(width + currScrollX), velocityX, velocityY);
                } else {
                    animateScroll(currScrollX, -currScrollX, velocityX, velocityY);
                }
                // Reports a "visitPage" event through BEvent for every rightward fling, including
                // one that only sends the page back to 0.
                BEvent.event("visitPage");
                return;
            } else if (velocityX < 0) {
                if (currScrollX > 0) {
                    animateScroll(currScrollX, width - currScrollX, velocityX, velocityY);
                } else {
                    animateScroll(currScrollX, -currScrollX, velocityX, velocityY);
                }
                return;
            }
        }

        int abs = Math.abs(currScrollX);
        // A page slid left settles at +width only past half the measured width, otherwise back at
        // 0.
        if (currScrollX > 0) {
            // 右翻页
            int measuredWidth = getMeasuredWidth();
            if (currScrollX > measuredWidth * 0.5) {
                animateScroll(currScrollX, width - currScrollX, velocityX, velocityY);
            } else {
                animateScroll(currScrollX, -currScrollX, velocityX, velocityY);
            }
        } else if (currScrollX < 0) {
            // 左翻页
            if (abs <= width * 0.3) {
                // A page slid right goes back to 0 within 30% of the width: with width 1000, -250
                // returns to 0, while -400 gets dx -600 and ends at -1000, where it is removed.
                animateScroll(currScrollX, abs, velocityX, velocityY);
            } else {
                animateScroll(currScrollX, -(width + currScrollX), velocityX, velocityY);
            }
        } else { // currentScrollX == 0
            if (abs > width * 0.3) {
                int offset = abs - width;
                if (offset > 0) {
                    animateScroll(currScrollX, offset, velocityX, velocityY);
                } else if (abs - width < 0) {
                    animateScroll(currScrollX, offset, velocityX, velocityY);
                }
            }
        }
    }

    /**
     * abortAnimation marks the Scroller finished, so dispatchDraw neither jumps the page to the
     * end point nor removes it; the page stays where the last frame put it.
     */
    protected void abortScroll() {
        if (scroller != null && !scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }

    /**
     * Starts a horizontal slide of dx px from startX. A dx of 0 starts nothing, so callers can
     * pass a zero distance freely.
     */
    private void animateScroll(int startX, int dx, int startVelX, int startVelY) {
        if (dx == 0) {
            return;
        }
        getMeasuredWidth();
        int duration;
        int tempDuration = MAX_SCROLL_DURATION;
        int width;
        // Only a slide that starts at or left of 0 and ends exactly at 0 or at widthAsFloat uses
        // the cached width; its cap becomes getWidth() × 400 / widthAsFloat, which is 400 ms when
        // the two widths match.
        if (startX > 0 || (!(startX + dx == widthAsFloat || startX + dx == 0))) {
            width = getWidth();
        } else {
            width = (int) widthAsFloat;
            tempDuration = (int) (getWidth() * MAX_SCROLL_DURATION / widthAsFloat);
        }
        int halfWidth = width / 2;
        float distanceRatio = Math.min(1F, (1F * Math.abs(dx)) / width);
        float distanceInfluenceForSnapDuration = Util.distanceInfluenceForSnapDuration(distanceRatio);
        float distance = halfWidth + halfWidth * distanceInfluenceForSnapDuration;

        int velocity = startVelX;
        if (velocity > 0) {
            // Only a positive velocity shortens the slide; a zero or negative one uses the full
            // cap, and the result is never above the cap.
            duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
        } else {
            duration = tempDuration;
        }
        duration = Math.min(duration, tempDuration);

        scroller.startScroll(startX, 0, dx, 0, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * A page slid left is sent to +width and removed when it gets there; in any other case dx is
     * 0, so no slide starts and the page stays where it is.
     */
    public void snapToEdge() {
        if (getChildCount() > 0) {
            View mChild = getChildAt(getChildCount() - 1);
            int currScrollX = mChild.getScrollX();
            if (currScrollX > 0) {
                animateScroll(currScrollX, width - currScrollX, 0, 0);
            } else {
                animateScroll(currScrollX, 0, 0, 0);
            }
        }
    }

    /**
     * Package-private flags: swipeReady lets the touch handlers take over swiping, and
     * shadowVisible lets dispatchDraw draw the shadow and fade. Both are false during programmatic
     * slides.
     */
    boolean swipeReady    = true;
    boolean shadowVisible = true;
    /**
     * hashCode of the top child when a drag began; a different value later means the top page was
     * replaced during the gesture.
     */
    private int activeChildHash = -1;
    /**
     * True while the synthetic DOWN for a new top page has not been sent yet.
     */
    private boolean childEventPending = false;

    /**
     * Slides the current top page from 0 to -width so that the oldest hidden page ends up beneath
     * it; the removal at the end of the slide then restores a page. Does nothing while a slide is
     * running.
     */
    public void revealPreviousView() {
        if (scroller == null || !scroller.isFinished()) {
            return;
        }
        // getContext() must be an Activity here, or the cast throws.
        Activity parent = (Activity) getContext();
        if (parent.getParent() != null) {
        }
        swipeReady = false;

        if (hiddenViews != null && hiddenViews.size() > 0 && getChildCount() > 0) {
            try {
                final View mChild = hiddenViews.get(0);
                // In two-page mode the attached bottom child is replaced by the oldest hidden
                // page, and every hidden page is dropped from the list.
                if (APP.is2Web && getChildCount() > 1) {
                    super.removeView(getChildAt(0));
                    addViewInLayout(mChild, 0, mChild.getLayoutParams());
                    hiddenViews.clear();
                } else {
                    // 旧界面转图片替换
                    View mChild2 = getChildAt(0);
                    // In one-page mode the bottom child's background shows the oldest hidden page,
                    // which remains the only entry in hiddenViews.
                    mChild2.setBackgroundDrawable(createViewSnapshot(mChild));
                    hiddenViews.clear();
                    hiddenViews.add(mChild);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        animateScroll(0, -width, 0, 0);
    }

    /**
     * Bitmap.createBitmap rejects a zero width or height, so a view that has never been laid out
     * throws here; every caller in this class wraps the call in try/catch. At ARGB_8888, a 1080 ×
     * 1920 page takes about 8.3 MB.
     */
    @TargetApi(12)
    public BitmapDrawable createViewSnapshot(View mChild) {
        Bitmap mBitmap = Bitmap.createBitmap(mChild.getWidth(), mChild.getHeight(), Bitmap.Config.ARGB_8888);
        mBitmap.setHasAlpha(false);
        Canvas canvas = new Canvas(mBitmap);
        mChild.draw(canvas);
        return new BitmapDrawable(mBitmap);
    }

    /**
     * A page at or right of 0 is dismissed to -width (at scrollX 0 with width 1080, dx is -1080);
     * a page slid left goes back to 0. Shading is off for the slide.
     */
    public void snapToNearest() {
        if (isScrollFinished() && getChildCount() > 0) {
            View mChild = getChildAt(getChildCount() - 1);
            int currScrollX = mChild.getScrollX();
            if (currScrollX <= 0) {
                animateScroll(currScrollX, -(width + currScrollX), 0, 0);
            } else {
                animateScroll(currScrollX, 0, 0, 0);
            }
            shadowVisible = false;
        }
    }

    /**
     * Mixes the x and y durations, weighted by each axis's share of the clamped velocity or, when
     * that velocity is 0, of the distance.
     */
    private int computeScrollDuration(int dx, int dy, int xvel, int yvel) {
        xvel = clampVelocity(xvel, (int) minVelocity, (int) maxVelocity);
        yvel = clampVelocity(yvel, (int) minVelocity, (int) maxVelocity);
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int absXVel = Math.abs(xvel);
        int absYVel = Math.abs(yvel);
        int addedVel = absXVel + absYVel;
        int addedDistance = absDx + absDy;

        float xweight = xvel != 0 ? ((float) absXVel / addedVel) : (((float) absDx / addedDistance));

        float yweight = yvel != 0 ? ((float) absYVel / addedVel) : (((float) absDy / addedDistance));

        int xduration = computeDurationForDelta(dx, xvel, 2);
        int yduration = computeDurationForDelta(dy, yvel, 2);

        return (int) (xduration * xweight + yduration * yweight);
    }

    /**
     * A zero delta gives 0 ms. With a velocity, width 1080, delta 1080 and 2000 px/s give distance
     * 540 + 540 × 0.233 ≈ 666 and 4 × 333 = 1332 ms, capped to 400.
     */
    private int computeDurationForDelta(int delta, int velocity, int motionRange) {
        int duration;
        if (delta == 0) {
            duration = 0;
        } else {
            int width = this.width;
            int halfWidth = width / 2;
            float distanceRatio = Math.min(1F, (1F * Math.abs(delta)) / width);
            float distanceInfluenceForSnapDuration = distanceInfluence(distanceRatio);
            float distance = halfWidth + halfWidth * distanceInfluenceForSnapDuration;

            velocity = Math.abs(velocity);
            if (velocity > 0) {
                duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
            } else {
                // Without a velocity, delta 100 and range 2 give (50 + 1) × 256 = 13056, capped to
                // 400; only a delta of 1 px stays under the cap, at 384.
                float range = (float) Math.abs(delta) / motionRange;
                duration = (int) ((range + 1) * SCROLL_DURATION_BASE);
            }
            duration = Math.min(duration, MAX_SCROLL_DURATION);
        }
        return duration;
    }

    /**
     * Returns 0 at a ratio of 0.5 and rises to about 0.233 at a ratio of 1, which lengthens the
     * distance used for long moves.
     */
    private float distanceInfluence(float f) {
        return (float) Math.sin((float) ((f - 0.5F) * 0.4712389167638204));
    }

    /**
     * Speeds below min become 0 and speeds above max are cut to max with their sign kept: with
     * bounds 80 and 1600, 50 becomes 0 and -2000 becomes -1600.
     */
    private int clampVelocity(int velocity, int min, int max) {
        int absVelocity = Math.abs(velocity);
        if (absVelocity < min)
            return 0;
        else if (absVelocity > max)
            return velocity > 0 ? max : -max;
        else
            return velocity;
    }

    /**
     * Also counts as finished when the current position already equals the target, even if the
     * Scroller has not yet been polled to its end.
     */
    public boolean isScrollFinished() {
        return scroller.isFinished() || (scroller.getFinalX() == scroller.getCurrX());
    }

    /**
     * Pages detached by addView, most recent at the end; removeView brings them back from the end,
     * while revealPreviousView uses the first entry.
     */
    public ArrayList<View> hiddenViews = new ArrayList<View>();

    /**
     * Drops the references only; the pages stay detached and are not reattached.
     */
    public void clearHiddenViews() {
        if (this.hiddenViews != null)
            this.hiddenViews.clear();
    }

    /**
     * Widens ViewGroup's protected addViewInLayout to public without changing its behavior.
     */
    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        return super.addViewInLayout(child, index, params);
    }

    /**
     * Prefers the most recently hidden page, else the bottom attached child; either must be an
     * OnlineCoverView or the cast throws.
     */
    public OnlineCoverView getPreviousView() {
        return hiddenViews.size() > 0 ? (OnlineCoverView) hiddenViews.get(hiddenViews.size() - 1) : (OnlineCoverView) this.getChildAt(0);
    }

    /**
     * Returns the topmost child, the one touches and animations move, or null when the container
     * is empty.
     */
    public OnlineCoverView getCurrentView() {
        return this.getChildCount() > 0 ? (OnlineCoverView) this.getChildAt(this.getChildCount() - 1): null;
    }

}
