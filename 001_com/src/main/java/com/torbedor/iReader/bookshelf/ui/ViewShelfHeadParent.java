/*
 * Frame layout that hosts the bookshelf grid with a header above it, and reveals the header by
 * scrolling itself to negative Y, clamped to the range -signLayoutHeight..0. onInterceptTouchEvent
 * takes the gesture from the grid when the grid is at its top and the finger moves mainly downward
 * past the touch slop, or when the header is already open or caught mid-way. onTouchEvent then
 * drags the header through handleMoveEvent, and on release snaps it fully open or closed with a
 * HeadScrollRunnable posted on a Handler. Every scroll runs through the clamping scrollTo, which
 * pushes the open ratio to the header and the optional listener. init, setViewHeadLayout and
 * setmGridBookShelf must be called before touch events arrive, since these paths dereference their
 * results.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.Util;

public class ViewShelfHeadParent extends FrameLayout implements OnThemeChangedListener {
    /**
     * Finger travel is divided by this factor, so a 16 px finger move scrolls the header 10 px.
     */
    private static final float dragResistance = 1.6f;
    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAG = 1;
    private static final int STATE_EXPANDED = 4;
    public static final int MODE_NORMAL = 1;
    private static final int MODE_EXPANDED = 4;
    /**
     * Static, so every instance shares the last value set by init. This is the full header height
     * and the most negative scroll allowed.
     */
    public static int signLayoutHeight;
    private float downY;
    private float lastY;
    private float lastX;
    private float downX;
    private int touchSlop;
    private int currentScrollY;
    private int scrollMode;
    private ViewHeadLayout headLayout;
    private HeadScrollRunnable scrollAnimator;
    private VelocityTracker velocityTracker;
    private boolean isPulling = false;
    private int headState = STATE_IDLE;
    private ActivityBase activity;
    /**
     * Created on the constructing thread; animation frames are posted to it, so they run on that
     * thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Set in init to 600 dp in pixels and compared with the release Y velocity in pixels per
     * second.
     */
    private int flingThreshold;
    boolean isMovingDown = true;
    private float yVelocity = 0;
    private HeadScrollListener headScrollListener;
    /**
     * Starts true so the first scrollTo is applied even when y equals the current scroll, which
     * pushes an initial ratio to the header.
     */
    private boolean forceScroll = true;
    /**
     * Recomputed by scrollTo; a value of 1 or more counts as fully expanded, which is well before
     * the header reaches its full height.
     */
    private float expandRatio = 0;
    private ViewGridBookShelf mGridBookShelf;

    public ViewShelfHeadParent(Context context) {
        super(context);
    }

    public ViewShelfHeadParent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmGridBookShelf(ViewGridBookShelf mGridBookShelf) {
        this.mGridBookShelf = mGridBookShelf;
    }

    private boolean isFullyExpanded() {
        return expandRatio >= 1;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // A down event carrying edge flags is refused, so the rest of that gesture is not
        // delivered here.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
            return false;
        }

        // Obtained lazily and recycled in finishDrag, after which the next event obtains a new
        // tracker.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        // Cached because isHeadShown, isInPullRange, isPartiallyOpen and animateScrollTo read this
        // field instead of the live scroll.
        currentScrollY = getScrollY();


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down event when the grid is scrolled means this view gets
                // no more events for that gesture.
                if (!isGridAtTop()) {
                    break;
                }
                downY = event.getY();
                downX = event.getX();
                lastY = downY;
                lastX = downX;
                return true;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                float x = event.getX();
                float dis = y - downY;
                // Direction is taken from the total travel since the down event, not from the last
                // step.
                isMovingDown = (int) dis > 0;
                // Scroll is clamped to 0 or less, so this is true only when the header is closed
                // and the finger has moved up; the pull then ends.
                if (currentScrollY >= 0 && isMovingDown == false) {
                    isPulling = false;
                }
                if ((isPulling || isHeadShown()) && isInPullRange()) {
                    handleMoveEvent(event);
                    lastY = y;
                    lastX = x;
                    return true;
                }
                if ((isPulling || isHeadShown()) && !isInPullRange()) {
                    // Outside the pull range the header translation is pinned at 1.
                    headLayout.translateHeader(1);
                }
                lastY = y;
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (velocityTracker != null) {
                    velocityTracker.computeCurrentVelocity(1000);
                    // Positive values mean the finger was moving down; the value is truncated to
                    // whole pixels per second.
                    yVelocity = (int) velocityTracker.getYVelocity();
                }

                // The three branches are tried in order. With a 200 px header, moving up while the
                // scroll is between -160 and 0 closes the header, as does a header status of
                // default. A fling faster than the threshold, or moving down with expandRatio at
                // least 1, opens it fully. Any other pull or visible header closes unless the
                // header is already expanded.
                if ((!isMovingDown && (isPulling && isHeadShown() && (isPartiallyOpen()))) || (headLayout.getStatus() == ViewHeadLayout.Status.STATUS_DEFAULT)) {
                    isMovingDown = false;
                    animateScrollTo(0);
                    return true;
                } else if (yVelocity > flingThreshold || (isMovingDown && (isPulling && isHeadShown() && (isFullyExpanded())))) {
                    isMovingDown = false;
                    headState = STATE_EXPANDED;
                    scrollMode = MODE_EXPANDED;
                    animateScrollTo(-signLayoutHeight);
                    return true;
                } else if (isPulling || isHeadShown()) {
                    isPulling = false;
                    isMovingDown = false;
                    if (headState != STATE_EXPANDED) {
                        animateScrollTo(0);
                    }
                    return true;
                }
                isMovingDown = false;
                break;

        }
        return false;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        currentScrollY = getScrollY();
        // The header never takes a gesture while another grid is shown or the shelf grid is
        // animating.
        if ((mGridBookShelf.getBookShelfFragment() != null && mGridBookShelf.getBookShelfFragment().isAnyGridShown()) || mGridBookShelf.animating) {
            return false;
        }
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN && headState != STATE_EXPANDED) {
            isPulling = false;
        }

        // Up and cancel events are never intercepted; when the header is not expanded they also
        // end the pull.
        if ((action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) && headState != STATE_EXPANDED) {
            isPulling = false;
            return false;
        } else if (action == MotionEvent.ACTION_UP && headState == STATE_EXPANDED) {
            return false;
        }

        // Once a pull has started, every later event is taken from the grid unless the header is
        // expanded.
        if (action != MotionEvent.ACTION_DOWN) {
            if (isPulling && headState != STATE_EXPANDED) {
                return true;
            }
        }

        // A down event while the header rests between closed (0) and fully open
        // (-signLayoutHeight) is taken at once, so the finger can grab a header that is still
        // animating.
        if (action == MotionEvent.ACTION_DOWN && (currentScrollY != -signLayoutHeight && currentScrollY != 0)) {
            isPulling = true;
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE:

                float y = event.getY();
                float x = event.getX();
                float dy = y - downY;
                float mbsDis = Math.abs(dy);
                float mbsDisX = x - downX;
                mbsDisX = Math.abs(mbsDisX);
                // Despite their names, dx holds the absolute vertical step since the last event
                // and dy2 the absolute horizontal step.
                float cy = y - lastY;
                float cx = x - lastX;
                float dx = Math.abs(cy);
                float dy2 = Math.abs(cx);
                // An open header takes the gesture once the total vertical travel exceeds
                // touchSlop, in either direction, and then drags in expanded mode.
                if (headState == STATE_EXPANDED) {
                    if (mbsDis > touchSlop) {
                        lastY = y;
                        lastX = x;
                        scrollMode = MODE_EXPANDED;
                        return true;
                    }
                    return false;
                } else if (cy >= 0.0001f) {

                    // The pull needs total vertical travel beyond touchSlop and a step that is
                    // mostly vertical. A 10 px vertical step against a 12 px horizontal one
                    // passes, because 10 > 9.6.
                    if (mbsDis > touchSlop && dx > dy2 * 0.8) {
                        if (headState != STATE_EXPANDED && isGridAtTop()) {
                            lastY = y;
                            lastX = x;
                            isPulling = true;
                            headLayout.resetStatus();
                            return isPulling;

                        }
                    }
                }


                lastY = y;
                lastX = x;
                break;
            case MotionEvent.ACTION_DOWN:
                // With the header open, a down event only records the start point; interception
                // waits for the move check above.
                if (headState == STATE_EXPANDED) {
                    downY = event.getY();
                    downX = event.getX();
                    lastY = downY;
                    lastX = downX;
                    return false;
                }

                if (isGridAtTop()) {
                    // At the grid top, a new down event resets the header and drops the velocity
                    // tracker before recording the new start point.
                    finishDrag(false);
                    downY = event.getY();
                    downX = event.getX();
                    lastY = downY;
                    lastX = downX;
                    isPulling = false;
                }
                break;

        }


        return isPulling;

    }

    public final int getSignLayoutHeight() {
        return signLayoutHeight;
    }

    /**
     * Without a grid, falls back to this view's own scroll. For a GridView, the first item must be
     * visible with its top exactly at the top padding. Any other grid must have a scroll of 0.
     */
    protected boolean isGridAtTop() {
        if (mGridBookShelf == null) {
            return currentScrollY == 0;
        }
        if (mGridBookShelf instanceof GridView) {
            GridView gridView = (GridView) mGridBookShelf;
            int position = gridView.getFirstVisiblePosition();
            if (position != 0) {
                return false;
            }
            View first = gridView.getChildAt(position);
            return first != null && ((first.getTop() - gridView.getPaddingTop()) == 0);
        } else {
            return mGridBookShelf.getScrollY() == 0;
        }
    }

    protected boolean isHeadShown() {
        return currentScrollY < 0;
    }

    protected boolean isScrolledToTop() {
        return getScrollY() == 0;
    }

    /**
     * Animates the scroll from startY to endY over 190 ms along the decelerate interpolator,
     * reposting itself until it reaches endY or is cancelled. The first run only records the start
     * time. For example, from 0 to -200 at 95 ms, the normalized time is 500, deltaY is 200 times
     * the interpolated value at 0.5, and currentY is minus that.
     */
    final class HeadScrollRunnable implements Runnable {
        static final int DURATION_MS = 190;

        private final int startY;
        private final int endY;
        private final Handler handler;
        private final Interpolator interpolator;
        private boolean running = true;
        private long startTime = -1;
        private int currentY = -1;

        public HeadScrollRunnable(Handler handler, int startY, int endY) {
            this.handler = handler;
            this.startY = startY;
            this.endY = endY;
            this.interpolator = AnimationUtils.loadInterpolator(getContext(), R.anim.interpolator_decelerate);
        }

        @Override
        public void run() {
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            } else {
                long normalizedTime = (1000 * (System.currentTimeMillis() - startTime)) / DURATION_MS;
                normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
                final int deltaY = Math.round((startY - endY)
                        * interpolator.getInterpolation(normalizedTime / 1000f));
                currentY = startY - deltaY;
                scrollTo(0, currentY);
            }
            // The end is detected through currentY, not the clamped scroll, so endY must lie
            // within -signLayoutHeight..0 for the animation to stop.
            if (running && endY != currentY) {
                handler.post(this);
            } else {
                if (endY == 0) {
                    setGuideMode(false);
                }
                // Drag state is reset only when the animation actually ended with the header
                // closed.
                if (ViewShelfHeadParent.this.getScrollY() == 0) {
                    finishDrag(true);
                }

            }
        }

        public void cancel() {
            running = false;
            handler.removeCallbacks(this);
        }
    }


    /**
     * The context must be an ActivityBase. The view must already have FrameLayout layout params,
     * because its top margin is set to minus the header height and minus the default top padding.
     */
    public void init(final Context context) {
        this.activity = (ActivityBase) context;
        flingThreshold = Util.dipToPixelRounded(context, 600);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scrollMode = MODE_NORMAL;
        signLayoutHeight = getResources().getDimensionPixelSize(R.dimen.sign_layout_height);
        FrameLayout.LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.topMargin = -signLayoutHeight -
                getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding);

    }

    /**
     * A new animation always cancels the previous one. It starts from currentScrollY, the value
     * cached at the last touch event or by showHead, and nothing is posted when that already
     * equals y.
     */
    public final void animateScrollTo(final int y) {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        if (currentScrollY != y) {
            scrollAnimator = new HeadScrollRunnable(handler, currentScrollY, y);
            handler.post(scrollAnimator);
        }
    }

    public void onHeadIdle() {

    }

    @Override
    public void onThemeChanged(boolean isOnlyColor) {
    }

    /**
     * Scroll follows the step since lastY, divided by the resistance. With the header at -50, a 16
     * px downward step gives a target of -60 and scrolls by -10. displacement instead measures the
     * whole travel since the down event, offset by -signLayoutHeight in expanded mode, and drives
     * the switch between the idle and drag states.
     */
    private boolean handleMoveEvent(MotionEvent event) {

        int oldScrollY = currentScrollY;
        int displacement;
        switch (scrollMode) {
            case MODE_NORMAL:
                displacement = Math.round((downY - lastY) / dragResistance);
                break;
            case MODE_EXPANDED:
                displacement = Math.round(-signLayoutHeight + (downY - lastY));
                break;
            default:
                displacement = Math.round((downY - lastY) / dragResistance);
                break;
        }

        int detalY = (int) (event.getY() - lastY);
        int needScrollTo = (int) (oldScrollY - detalY / dragResistance);
//      首下拉(手指下滑手势)
        if (needScrollTo < -signLayoutHeight) {
//下拉的临界点
            scrollTo(0, -signLayoutHeight);
        } else if (needScrollTo > 0) {
            // Pushing past the closed position ends the drag: the header is reset, guide mode is
            // turned off and false is returned before any state update.
            scrollTo(0, 0);
            finishDrag(true);
            setGuideMode(false);
            return false;
        } else {
//滑动到需要的位置
            scrollBy(0, (int) (-detalY / dragResistance));
        }
        // The state follows the scroll from before this move, so it reaches expanded only on the
        // move after the header lands at its full height.
        if (oldScrollY == -signLayoutHeight) {
            headState = STATE_EXPANDED;
        } else if (oldScrollY > -signLayoutHeight) {
            headState = STATE_IDLE;
        }

        if (displacement != 0) {
            if (headState == STATE_IDLE
                    && signLayoutHeight < Math.abs(displacement)) {
//                下拉到一定程度
                headState = STATE_DRAG;
                return true;
            } else if (headState == STATE_DRAG
                && signLayoutHeight >= Math.abs(displacement)) {
                headState = STATE_IDLE;
                return true;
            }
        }
        return oldScrollY != displacement;
    }


    /**
     * Allows up to one and a half header heights, so a scroll already clamped to -signLayoutHeight
     * still counts as in range.
     */
    private boolean isInPullRange() {
        return (currentScrollY >= (-signLayoutHeight * 1.5f) && currentScrollY <= 0);
    }

    private boolean isPartiallyOpen() {
        // Integer math: with a 200 px header, this means a scroll strictly between -160 and 0.
        return (((currentScrollY > ((-signLayoutHeight * 4 / 5))) && currentScrollY < 0));
    }


    public void setGuideMode(boolean isGuideMode) {
        mGridBookShelf.setGuideMode(isGuideMode);
    }


    /**
     * Opens the header at once without animation and sets currentScrollY directly, so a following
     * animateScrollTo starts from the open position.
     */
    public void showHead() {
        headLayout.resetStatus();
        isPulling = true;
        isMovingDown = false;
        headState = STATE_EXPANDED;
        scrollMode = MODE_EXPANDED;
        scrollTo(0, -signLayoutHeight);
        currentScrollY = -signLayoutHeight;
    }


    /**
     * Resets the header translation and state to idle and recycles the velocity tracker.
     */
    private void finishDrag(boolean showMenu) {
        headLayout.translateHeader(0);
        headLayout.onReset();
        headState = STATE_IDLE;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
    }

    public void setViewHeadLayout(ViewHeadLayout viewHeadLayout) {
        this.headLayout = viewHeadLayout;
    }

    /**
     * Clamps y to -signLayoutHeight..0 and skips repeat positions unless forced. The ratio
     * |y|/signLayoutHeight goes to the header scroll ratio, to translateHeader and to the
     * listener; with a 200 px header, y = -100 gives 0.5.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (y > 0) {
            y = 0;
        } else if (y < -signLayoutHeight) {
            y = -signLayoutHeight;
        }

        if (y != getScrollY() || forceScroll) {
            forceScroll = false;
            super.scrollTo(x, y);
            headLayout.setScrollRatio(Math.abs(y * 1f) / signLayoutHeight);
            float visualRatio = Math.abs(getScrollY());
            // With a 200 px header this is 40, and expandRatio is (visible - 40) / 80 using
            // integer division in the divisor. So 100 px gives 0.75, 120 px reaches 1 and the full
            // 200 px gives 2.
            int initRatioResolve = 4 * signLayoutHeight / 20;
            if (visualRatio > initRatioResolve) {
                expandRatio = (visualRatio - initRatioResolve) / ((signLayoutHeight - initRatioResolve) / 2);
            } else {
                expandRatio = 0;
            }

            headLayout.translateHeader(Math.abs(y * 1f) / signLayoutHeight);
            if (headScrollListener != null) {
                headScrollListener.onScrollRatioChanged(Math.abs(y * 1f) / signLayoutHeight);
            }

        }
    }

    public interface HeadScrollListener {
        public void onScrollRatioChanged(float ratio);
    }

    /** 头部完全展开 */
    public boolean isOpened() {
        return headState == STATE_EXPANDED;
    }

    public void setHeadChangedListener(HeadScrollListener listener) {
        this.headScrollListener = listener;
    }

    /**
     * Does nothing until a header is set; a disabled header is drawn at 45% opacity.
     */
    public void setHeadEnabled(boolean enable) {
        if (headLayout != null) {
            if (enable) {
                headLayout.setAlpha(1f);
                headLayout.setDisable(false);
            } else {
                headLayout.setAlpha(0.45f);
                headLayout.setDisable(true);
            }
        }
    }


}
