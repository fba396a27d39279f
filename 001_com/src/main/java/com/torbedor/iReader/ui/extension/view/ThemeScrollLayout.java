/*
 * A horizontal pager that lays its children side by side, sizes each one to the layout, and
 * scrolls so that one page fills the view. onInterceptTouchEvent takes over a gesture once a
 * horizontal drag passes the touch slop, or on a touch during a running animation. onTouchEvent
 * then moves with the finger through scrollBy. On release it picks a page from the fling velocity,
 * or the nearest page if the fling is slow. snapToScreen starts a Scroller animation that
 * computeScroll moves forward on each redraw. lastMotionX and touchState are shared by the two
 * touch handlers, and the listener hears about page changes.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Scroller;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

public class ThemeScrollLayout extends ViewGroup {

    private Context context; // 上下文
    private Scroller scroller; // 滚动Scroller
    /**
     * Index of the page being shown or animated to; snapToScreen sets it when the animation
     * starts, so during a snap it already holds the target.
     */
    private int currentScreen; // 当前View
    private int defaultScreen = 0;

    /**
     * When true, addChildView appends an extra trailing page, and a release fling from the page
     * before it calls OnScrollPageChangeFinished instead of snapping; getIndicatorLayoutCount
     * leaves that page out.
     */
    private boolean notifyScrollFinished = true; // 是否通知滚动完成

    /**
     * Bitmaps set on page ImageViews by createImageView and recycled by cleanUpBitmap; a loaded
     * bitmap is stored here only while the list is non-null.
     */
    private ArrayList<Bitmap> bitmaps; // 图片列表
    private VelocityTracker velocityTracker; // 计算手指速度

    // 定义滑动状态为 滑动和paushing
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    // 滑动手指当时的速度
    private static final int SNAP_VELOCITY = 200;
    // 滑动状态
    private int touchState = TOUCH_STATE_REST;
    // 系统定义可以手势滑动的距离
    private int touchSlop;
    // 滑动开始的x坐标
    private float lastMotionX;

    // 页面切换接口
    private OnScrollPageChangeListener scrollPageChangeListener;

    /**
     * OnScrollPageChange fires from snapToScreen only when an animated move actually starts;
     * OnScrollPageChangeFinished fires from a release fling toward the last page while
     * notifyScrollFinished is true.
     */
    public interface OnScrollPageChangeListener {
        /**
         * 页面改变监听
         *
         * @param curScreen 当前页面
         */
        public void OnScrollPageChange(int curScreen);

        /**
         * 页面切换完成
         */
        public void OnScrollPageChangeFinished();
    }

    public ThemeScrollLayout(Context context) {
        super(context);
        init(context);
    }

    public ThemeScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ThemeScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Both indices go to 0 and init replaces the Scroller, so any running animation is dropped;
     * the next onMeasure's scrollTo brings the view back to page 0.
     */
    public void reset(Context ctx) {
        currentScreen = defaultScreen = 0;
        init(ctx);
    }

    private void init(Context context) {
        currentScreen = defaultScreen;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        scroller = new Scroller(context);
        this.context = context;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed on every layout pass, so pages added after the bounds settle are
        // placed as well.
        {
            // Pages are placed left to right with no gaps, each at its measured size from top 0,
            // so with equal widths page i starts at i * width; GONE children take no slot and the
            // pages after them shift left.
            int childLeft = 0;
            final int childCount = getChildCount();

            for (int i = 0; i < childCount; i++) {
                final View childView = getChildAt(i);
                if (childView.getVisibility() != View.GONE) {
                    final int childWidth = childView.getMeasuredWidth();
                    childView.layout(childLeft, 0, childLeft + childWidth,
                            childView.getMeasuredHeight());
                    childLeft += childWidth;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Every child gets the parent's own specs, so each page is as wide as the layout,
            // which the page * width arithmetic in the snap methods relies on.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        // Reapplies the offset after each measure so a size change keeps the current page aligned,
        // e.g. page 2 at width 1080 gives scrollX 2160.
        scrollTo(currentScreen * width, 0);
    }

    public void snapToDestination() {
        final int screenWidth = getWidth();
        // Rounds to the nearest page: width 1080 and scrollX 1700 give (1700 + 540) / 1080 = 2,
        // while scrollX 1500 gives 1.
        final int destScreen = (getScrollX() + screenWidth / 2) / screenWidth;
        snapToScreen(destScreen);
    }

    public void snapToScreen(int whichScreen) {
        // get the valid layout page
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        // Already exactly on the target means no animation and no listener call.
        if (getScrollX() != (whichScreen * getWidth())) {

            final int delta = whichScreen * getWidth() - getScrollX();
            // Duration is twice the distance in milliseconds, so one 1080-pixel page takes 2160
            // ms.
            scroller.startScroll(getScrollX(), 0, delta, 0,
                    Math.abs(delta) * 2);
            currentScreen = whichScreen;
            invalidate(); // Redraw the layout
            // 页面切换监听
            if (scrollPageChangeListener != null) {
                scrollPageChangeListener.OnScrollPageChange(currentScreen);
            }
        }
    }

    public void setToScreen(int whichScreen) {
        // Jumps at once with scrollTo, with no animation and no listener call, clamped the same
        // way as snapToScreen.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        currentScreen = whichScreen;
        scrollTo(whichScreen * getWidth(), 0);
    }

    public int getCurScreen() {
        return currentScreen;
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the animation has ended or was aborted, which
        // stops the redraw loop started by invalidate.
        if (scroller.computeScrollOffset()) {
            // 这个方法在view重画的时候会调用，就是invalidate（）的时候会调用。
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // 通知View重绘-invalidate()->onDraw()->computeScroll()
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY(); //never using

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 按下
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }

                /**
                 *  If being flinged and user touches, stop the fling. isFinished
                 * will be false if being flinged.
                 */
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                // Remember where the motion event started
                lastMotionX = x;
                break;

            case MotionEvent.ACTION_MOVE:
                // 移动中,通过计算出来的mLastMotionX和y得出deltaX
                int deltaX = (int) (lastMotionX - x);
                // Moves past the first or last page are refused; lastMotionX advances only on
                // accepted moves, so refused distance is counted again in the next delta.
                if (canScrollBy(deltaX)) {
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                    }
                    // Scroll to follow the motion event
                    lastMotionX = x;
                    // 调用scrollBy（）就会调用到computeScroll()
                    scrollBy(deltaX, 0); // 产生动画效果
                }
                break;

            case MotionEvent.ACTION_UP:

                int velocityX = 0;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    // Unit 1000 makes getXVelocity report pixels per second, matching
                    // SNAP_VELOCITY.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocityX = (int) velocityTracker.getXVelocity();
                }

                // Positive velocity means the finger was moving right, which reveals the previous
                // page.
                if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
                    // Fling enough to move left
                    snapToScreen(currentScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY
                        && currentScreen < getChildCount() - 1) {
                    // Fling enough to move right
                    if (currentScreen == getChildCount() - 2) {
                        if (notifyScrollFinished == true) {
                            // 页面滑到尽头，释放
                            // 判断是否是最后一页，很简单，如果只有两页，最后一页界面是空白的。很容易判断。
                            if (scrollPageChangeListener != null) {
                                scrollPageChangeListener
                                        .OnScrollPageChangeFinished();
                            }
                        } else {
                            snapToScreen(currentScreen + 1);
                        }

                    } else {
                        snapToScreen(currentScreen + 1);
                    }
                } else {
                    snapToDestination();
                }

                // Recycled and nulled so the next ACTION_DOWN obtains a fresh tracker.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                touchState = TOUCH_STATE_REST;

                break;

            case MotionEvent.ACTION_CANCEL:
                touchState = TOUCH_STATE_REST;
                break;
        }

        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();
        boolean intercept = false;
        // Once a drag is under way, every MOVE is taken at once; otherwise the state is updated
        // from this event and the result is intercept whenever the state is not at rest.
        if ((action == MotionEvent.ACTION_MOVE)
                && (touchState != TOUCH_STATE_REST)) {
            Log.i("", "onInterceptTouchEvent  return true");
            intercept = true;
        } else {
            final float x = ev.getX();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Remember location of down touch

                    lastMotionX = x;
                    /**
                     * If being flinged and user touches the screen, initiate
                     * drag; otherwise don't. mScroller.isFinished should be
                     * false when being flinged.
                     */
                    touchState = scroller.isFinished() ? TOUCH_STATE_REST
                            : TOUCH_STATE_SCROLLING;
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int xDiff = (int) Math.abs(lastMotionX - x);
                    // Slop is sensitivity of touch.
                    // Start scrolling if touch slop is exceeded.
                    if (xDiff > touchSlop) {
                        touchState = TOUCH_STATE_SCROLLING;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchState = TOUCH_STATE_REST;
                    break;
            }
            if (touchState != TOUCH_STATE_REST) {
                Log.i("", "mTouchState != TOUCH_STATE_REST  return true");
            }
            /**
             * The only time we want to intercept motion events is if we are in
             * the drag mode.
             */
            intercept = touchState != TOUCH_STATE_REST;
        }
        return intercept;
    }

    /**
     * 判断是否可以按deltaX滚动（不越过首页和末页）
     *
     * @param deltaX
     * @return
     */
    private boolean canScrollBy(int deltaX) {
        // With 3 pages of width 1080, scrollX 2160 refuses deltaX 10 but allows deltaX -10;
        // scrollX 0 refuses any negative delta.
        return !(getScrollX() <= 0 && deltaX < 0)
                && !(getScrollX() >= (getChildCount() - 1) * getWidth() && deltaX > 0);
    }

    /**
     * 设置是否是最后一页之后通知释放操作
     *
     * @param isNotifyFinished true：最后一页释放，false：滑动
     */
    public void setIsNotifyScrollFinished(boolean isNotifyFinished) {
        notifyScrollFinished = isNotifyFinished;
    }

    /**
     * 设置页面切换监听
     *
     * @param listener
     */
    public void setOnScrollPageChangeListener(
            OnScrollPageChangeListener listener) {
        scrollPageChangeListener = listener;
    }

    /**
     * 添加图片编号
     *
     * @param resId
     */
    public void addChildView(int[] resId) {
        // Pages are appended after any existing children; notifyScrollFinished is read here, so it
        // must be set before this call, and 3 ids then give 4 children.
        int count = resId.length;
        for (int i = 0; i < count; i++) {
            addView(createImageView(resId[i]));
        }
        if (this.notifyScrollFinished) {
            addView(createImageView(R.drawable.tp_tab_unselected));
        }
    }

    private ImageView createImageView(int resId) {
        ImageView child = new ImageView(context);
        try {
            // When the loader returns null, when the bitmaps list is null, or when the call
            // throws, the image is set from the resource id instead.
            Bitmap bmp = VolleyLoader.getInstance().get(getContext(), resId);

            if (bmp != null && bitmaps != null) {
                child.setImageBitmap(bmp);
                bitmaps.add(bmp);
            } else {
                child.setImageResource(resId);
            }
        } catch (Exception e) {
            child.setImageResource(resId);
        }
        child.setScaleType(ImageView.ScaleType.FIT_XY);
        child.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        return child;
    }

    /**
     * 获取底部指示图项数量
     *
     * @return 可释放 ：count - 1，不可释放：count
     */
    public int getIndicatorLayoutCount() {
        // E.g. 4 children including the trailing page give 3 indicator items.
        return notifyScrollFinished ? getChildCount() - 1 : getChildCount();
    }

    /**
     * 清除图片，使用前请停止ImageView动画，或者图片消失
     */
    public void cleanUpBitmap() {
        try {
            // Views are removed before their bitmaps are recycled, so no attached ImageView keeps
            // drawing a recycled bitmap; nulling the list makes later calls skip the loop.
            removeAllViews();
            if (bitmaps != null) {
                for (Bitmap mBitmap : bitmaps) {
                    if (mBitmap != null && !mBitmap.isRecycled()) {
                        mBitmap.recycle();
                    }
                }
                bitmaps = null;
            }
        } catch (Exception e) {
            LOG.I("LOG", "CleanUpBitmap Exception:" + e.getMessage());
        }
    }

}
