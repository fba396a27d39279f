/*
 * FrameLayout that takes over an Activity's window content and lets the user drag it aside to
 * close the Activity. attachToActivity moves the DecorView's first child into this layout, which
 * then becomes the content view, and puts this layout into the DecorView. Touches go to a
 * SwipeDragHelper only while both the instance flag and the global APP flag allow it. Its
 * DragCallback captures the content on a tracked edge, clamps its position, stores it in
 * contentLeft/contentTop for onLayout, computes slideProgress, notifies SwipeStateListeners and
 * finishes the Activity at full progress. Settling is animated through computeScroll, which also
 * derives the scrim opacity drawn beside the content.
 */
package com.torbedor.iReader.ui.view.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.SwipeDragHelper;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势滑动处理
 * 通过attachToActivity挂到Activity的DecorView上，滑动内容关闭Activity
 */

public class GuestureLayout extends FrameLayout {

    /**
     * Edge flag indicating that the left edge should be affected.
     */
    public static final int EDGE_LEFT = 1;

    /**
     * Edge flag indicating that the right edge should be affected.
     */
    public static final int EDGE_RIGHT = 1 << 1;

    /**
     * Edge flag indicating that the bottom edge should be affected.
     */
    public static final int EDGE_BOTTOM = 1 << 3;

    /**
     * Edge flag set indicating all edges should be affected.
     */
    public static final int EDGE_ALL = EDGE_LEFT | EDGE_RIGHT | EDGE_BOTTOM;

    /**
     * A view is currently being dragged. The position is currently changing as a
     * result of user input or simulated user input.
     */
    public static final int STATE_DRAGGING = 1;

    /**
     * A view is currently settling into place.
     */
    public static final int STATE_SETTLING = 2;

    /**
     * The view's drag state
     */
    public static final int STATE_IDLE = 0;

    /**
     * Scaled by screen density in init to the helper's minimum velocity; the maximum is twice
     * that.
     */
    private static final int BASE_MIN_VELOCITY = 400;

    private static final int MAX_ALPHA = 255;

    private static final float DEFAULT_SCROLL_THRESHOLD = 0.3f;

    private static final int NO_EDGE = 0;

    private static final int DEFAULT_SHADOW_SIZE = Util.dipToPixelRounded(APP
            .getAppContext(), 5);
     
    /**
     * Set only by attachToActivity; it is the one child that onLayout positions.
     */
    private View contentView;

    private View nightView;

    /**
     * 夜间模式区域上边不显示的高度
     */
    private int nightViewTop;

    private SwipeDragHelper dragHelper;

    /**
     * Share of the way out, counting the shadow width: 0 at rest, 1 when fully pushed out;
     * computeScroll turns it into scrimOpacity = 1 - slideProgress.
     */
    private float slideProgress;

    private float scrimOpacity;
    /**
     * 拖动超过该比例松手即关闭
     */
    private float scrollThreshold = DEFAULT_SCROLL_THRESHOLD;

    /**
     * Touches are handled only when this and the APP-wide flag are both true.
     */
    private boolean gestureEnabled = true;

    /**
     * True only while onLayout runs, so requestLayout calls made by laying out the content do not
     * schedule another pass.
     */
    private boolean isLayingOut;

    /**
     * Bit mask of EDGE_* flags; init sets only EDGE_LEFT.
     */
    private int trackingEdges;

    /**
     * 当前拖动的边
     */
    private int currentEdge;
    /**
     * 阴影对象
     */
    private Drawable leftShadow;
    private Drawable rightShadow;
    private Drawable bottomShadow;

    /**
     * Created on the first addSlideListener; null means no listener has been added.
     */
    private List<SwipeStateListener> listeners;

    private Activity activity;
    /**
     * 绘制阴影时复用的矩形
     */
    private Rect childRect = new Rect();

    public GuestureLayout(Context context) {
        super(context);
        init(context);
    }

    public GuestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GuestureLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 初始化
     *
     * @param context
     */
    private void init(Context context) {
        dragHelper = SwipeDragHelper.create(this,
                new DragCallback());
        // 只支持左滑
        setEdgeTrackingEnabled(EDGE_LEFT);
        // 触摸响应的区域为整个屏幕宽度
        setEdgeSize(getResources().getDisplayMetrics().widthPixels);
        final float density = getResources().getDisplayMetrics().density;
        // e.g. density 2 gives a minimum of 800 and a maximum of 1600.
        float baseMinVel = BASE_MIN_VELOCITY * density;
        dragHelper.setMinVelocity(baseMinVel);
        dragHelper.setMaxVelocity(baseMinVel * 2);
    }

    public void setSensitivity(Context context, float sensitivity) {
        dragHelper.setSensitivity(context, sensitivity);
    }

    private void setContent(View v) {
        contentView = v;
    }

    /**
     * 夜间模式下显示的区域
     *
     * @param v   View
     * @param top View上边部分不显示的区域,相对View本身来说
     */
    public void setNightView(View v, int top) {
        nightView = v;
        nightViewTop = top;
    }

    public void setEnableGesture(boolean enable) {
        gestureEnabled = enable;
    }

    /**
     * Static and global, so it affects every instance; onInterceptTouchEvent sets it back to true
     * on the next non-move event that arrives while it is off.
     */
    public static void setJustEnableGesture(boolean enable) {
        APP.setEnableScrollToRight(enable);
    }

    /**
     * Enable edge tracking for the selected edges of the parent. Must be combination of
     * {@link #EDGE_LEFT}, {@link #EDGE_RIGHT}, {@link #EDGE_BOTTOM} or
     * {@link #EDGE_ALL}.
     *
     * @param edgeFlags Combination of edge flags describing the edges to watch
     */
    public void setEdgeTrackingEnabled(int edgeFlags) {
        trackingEdges = edgeFlags;
        dragHelper.setEdgeTrackingEnabled(trackingEdges);
    }

    public void setScrimColor(int color) {
        invalidate();
    }

    public void setEdgeSize(int size) {
        dragHelper.setEdgeSize(size);
    }

    /**
     * Add a callback to be invoked when a swipe event is sent to this view.
     *
     * @param listener the swipe listener to attach to this view
     */
    public void addSlideListener(SwipeStateListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<SwipeStateListener>();
        }
        listeners.add(listener);
    }

    /**
     * Removes a listener from the set of listeners
     *
     * @param listener the swipe listener to remove from this view
     */
    public void removeSlideListener(SwipeStateListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Set the sliding threshold required to close the activity & layout.
     *
     * @param threshold A float value between 0 and 1 representing the minimum
     *                  offset required to close the layout.
     */
    public void setScrollThresHold(float threshold) {
        // Both ends are excluded, so 0 and 1 are rejected.
        if (threshold >= 1.0f || threshold <= 0) {
            throw new IllegalArgumentException(
                    "Threshold value should be between 0 and 1.0");
        }
        scrollThreshold = threshold;
    }

    /**
     * Set the drawable used for edge shadow.
     *
     * @param shadow Drawable to use
     * @param edgeFlag Combination of edge flags describing the edge to set
     */
    public void setShadow(Drawable shadow, int edgeFlag) {
        // Only the first matching flag, in left, right, bottom order, gets the drawable, so a
        // combined flag sets a single shadow.
        if ((edgeFlag & EDGE_LEFT) != 0) {
            leftShadow = shadow;
        } else if ((edgeFlag & EDGE_RIGHT) != 0) {
            rightShadow = shadow;
        } else if ((edgeFlag & EDGE_BOTTOM) != 0) {
            bottomShadow = shadow;
        }
        invalidate();
    }

    /**
     * Set the drawable used for edge shadow.
     *
     * @param resId Resource of drawable to use
     * @param edgeFlag Combination of edge flags describing the edge to set
     * @see #EDGE_LEFT
     * @see #EDGE_RIGHT
     * @see #EDGE_BOTTOM
     */
    public void setShadow(int resId, int edgeFlag) {
        setShadow(getResources().getDrawable(resId), edgeFlag);
    }

    /**
     * Scroll out contentView and finish the activity
     */
    public void slideContentOut() {
        // Sends the content fully past its edge plus the shadow, e.g. width 1080 with a 20px left
        // shadow gives left 1100. It also records currentEdge so progress is measured along that
        // edge, and invalidate starts the computeScroll animation.
        int left = 0, top = 0;
        int right = contentView.getWidth();
        int bottom = contentView.getHeight();
        if ((trackingEdges & GuestureLayout.EDGE_LEFT) != 0) {
            left += right + (leftShadow != null ? leftShadow.getIntrinsicWidth()
                    : 0);
            currentEdge = GuestureLayout.EDGE_LEFT;
        } else if ((trackingEdges & GuestureLayout.EDGE_RIGHT) != 0) {
            left -= right + (rightShadow != null ? rightShadow
                    .getIntrinsicWidth() : 0);
            currentEdge = GuestureLayout.EDGE_RIGHT;
        } else if ((trackingEdges & GuestureLayout.EDGE_BOTTOM) != 0) {
            top -= bottom + (bottomShadow != null ? bottomShadow
                    .getIntrinsicWidth() : 0);
            currentEdge = GuestureLayout.EDGE_BOTTOM;
        }
        dragHelper.smoothSlideViewTo(contentView, left, top);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean handled = false;
        // An ArrayIndexOutOfBoundsException from the helper is swallowed and the event is then not
        // intercepted.
        if (gestureEnabled && APP.getEnableScrollToRigh()) {
            try {
                handled = dragHelper.shouldInterceptTouchEvent(event);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        } else {
            // While gestures are off, any event except a move re-enables the global flag, so a
            // disable via setJustEnableGesture lasts only until the next down or up reaches here.
            if (event.getAction() != MotionEvent.ACTION_MOVE)
                APP.setEnableScrollToRight(true);
            handled = super.onInterceptTouchEvent(event);
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureEnabled && APP.getEnableScrollToRigh()) {
            dragHelper.processTouchEvent(event);
            // Returning true keeps the rest of the gesture coming to this view.
            return true;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        isLayingOut = true;
        try {
            if (contentView != null) {
                // The content keeps its measured size but sits at the last dragged offset, so a
                // layout pass in mid-drag does not snap it back; other children are not laid out
                // here, and any Throwable is only logged.
                contentView.layout(contentLeft, contentTop, contentLeft + contentView.getMeasuredWidth(), contentTop + contentView.getMeasuredHeight());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        isLayingOut = false;
    }

    @Override
    public void requestLayout() {
        if (!isLayingOut) {
            super.requestLayout();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        final boolean drawContent = child == contentView;

        boolean ret = super.drawChild(canvas, child, drawingTime);
        // The scrim and night overlay follow only the content child, and only while the helper is
        // dragging or settling.
        if (scrimOpacity > 0 && drawContent
                && dragHelper.getViewDragState() != STATE_IDLE) {
            if (Build.VERSION.SDK_INT >= 14) {
                drawScrim(canvas, child);
            }
            if (nightView != null) {
                // 夜间模式遮罩跟随内容移动
                nightView.layout(child.getLeft(), child.getTop() + nightViewTop,
                        child.getRight(), child.getBottom());
            }
        }
        return ret;
    }

    private void drawScrim(Canvas canvas, View child) {
        if (Build.VERSION.SDK_INT >= 14) {
            // baseAlpha falls from 400 at left 0 to 0 at full width, scaled to a 0..255 alpha and
            // shifted into the alpha byte of black; e.g. width 1080 and left 540 give 200, then
            // 51, i.e. 0x33000000. The clip limits the colour to the uncovered strip left of the
            // content.
            int baseAlpha = 400 - child.getLeft() * 400 / getWidth();
            final int alpha = baseAlpha * MAX_ALPHA / 1000 << 24;
            canvas.clipRect(0, 0, child.getLeft(), getHeight());
            canvas.drawColor(alpha);
        }
    }

    /**
     * Draw the shadow around the child view.
     *
     * @param canvas The canvas to draw upon.
     * @param child  The child view.
     */
    private void drawShadow(Canvas canvas, View child) {
        // Places each shadow just outside the content's hit rect on each tracked edge; the right
        // and bottom shadows fade with scrimOpacity, the left one keeps its own alpha.
        final Rect childRect = this.childRect;
        child.getHitRect(childRect);

        if ((trackingEdges & GuestureLayout.EDGE_LEFT) != 0 && leftShadow != null) {
            leftShadow.setBounds(childRect.left - leftShadow.getIntrinsicWidth(), childRect.top,
                    childRect.left, childRect.bottom);
            leftShadow.draw(canvas);
        }

        if ((trackingEdges & GuestureLayout.EDGE_RIGHT) != 0 && rightShadow != null) {
            rightShadow.setBounds(childRect.right, childRect.top, childRect.right
                    + rightShadow.getIntrinsicWidth(), childRect.bottom);
            rightShadow.setAlpha((int) (MAX_ALPHA * scrimOpacity));
            rightShadow.draw(canvas);
        }

        if ((trackingEdges & GuestureLayout.EDGE_BOTTOM) != 0 && bottomShadow != null) {
            bottomShadow.setBounds(childRect.left, childRect.bottom, childRect.right, childRect.bottom
                    + bottomShadow.getIntrinsicHeight());
            bottomShadow.setAlpha((int) (MAX_ALPHA * scrimOpacity));
            bottomShadow.draw(canvas);
        }
    }

    /**
     * Callbacks from DragCallback: the edge when a drag is captured, one notice per crossing of
     * the threshold while dragging, and every drag state change with the current slideProgress.
     */
    public interface SwipeStateListener {
        /**
         * Invoked when the top content has been dragged beyond a certain
         * threshold.
         */
        void onThresholdReached();

        /**
         * Invoked when the edge being dragged has been determined.
         */
        void onEdgeSelected(int edge);

        void onDragStateChanged(int state, float sliderOffset);
    }

    /**
     * Attaches the view to an activity. This prepares the view with the
     * activity's contents and window attributes.
     *
     * @param activity An activity to attach the view into. The view will
     *                 handle the top content view of the activity.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        // The DecorView's second child, if there is one, goes to the helper as an overlay view;
        // this layout is added to the DecorView after its first child has been moved inside.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
        dragHelper.setDecorOverlayView(decor.getChildAt(1));
        if (decorChild != null) {
            decor.removeView(decorChild);
            addView(decorChild);
            setContent(decorChild);
        }

        decor.addView(this);
    }

    /**
     * 拖动回调，处理内容布局的拖动与释放
     */
    private class DragCallback extends SwipeDragHelper.Callback {

        /**
         * 是否允许通知达到阈值
         */
        private boolean hasTriggeredListener;

        @Override
        public void onEdgeTouched(int edgeFlags, int pointerId) {
            super.onEdgeTouched(edgeFlags, pointerId);
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Captures only when the pointer went down on a tracked edge, then picks the first
            // touched edge in left, right, bottom order.
            final boolean manualCapture = dragHelper.isEdgeTouched(
                    trackingEdges, pointerId);
            boolean shouldCapture = manualCapture;
            if (shouldCapture) {
                if (dragHelper.isEdgeTouched(EDGE_LEFT, pointerId)) {
                    currentEdge = EDGE_LEFT;
                } else if (dragHelper.isEdgeTouched(EDGE_RIGHT, pointerId)) {
                    currentEdge = EDGE_RIGHT;
                } else if (dragHelper.isEdgeTouched(EDGE_BOTTOM, pointerId)) {
                    currentEdge = EDGE_BOTTOM;
                }
                if (listeners != null && !listeners.isEmpty()) {
                    for (SwipeStateListener listener : listeners) {
                        listener.onEdgeSelected(currentEdge);
                    }
                }
                hasTriggeredListener = true;
            }
            return shouldCapture;
        }

        @Override
        public int getViewHorizontalDragRange(View view) {
            // Returns the masked flag bits rather than a pixel distance, so it is 0 unless a
            // horizontal edge is tracked.
            return trackingEdges & (EDGE_LEFT | EDGE_RIGHT);
        }

        @Override
        public int getViewVerticalDragRange(View view) {
            return trackingEdges & EDGE_BOTTOM;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            /* 收起键盘 */
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any movement of the content hides the soft keyboard if a focused view holds it.
            if (imm.isActive() && activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), 0);
            }
            if ((currentEdge & EDGE_LEFT) != 0) {
                // e.g. left 540 on a 1080px content with no shadow gives 0.5.
                slideProgress = Math.abs((float) left / (contentView.getWidth() + (leftShadow == null ? 0 : leftShadow.getIntrinsicWidth())));
            } else if ((currentEdge & EDGE_RIGHT) != 0) {
                slideProgress = Math.abs((float) left / (contentView.getWidth() + (rightShadow == null ? 0 : rightShadow.getIntrinsicWidth())));
            } else if ((currentEdge & EDGE_BOTTOM) != 0) {
                slideProgress = Math.abs((float) top / (contentView.getHeight() + (bottomShadow == null ? 0 : bottomShadow.getIntrinsicWidth())));
            }
            // Stored so onLayout places the content where the drag left it.
            contentLeft = left;
            contentTop = top;
            invalidate();
            // 回到阈值以下时重新允许通知
            if (slideProgress < scrollThreshold && !hasTriggeredListener) {
                hasTriggeredListener = true;
            }
            // 拖拽中超过阈值时通知一次
            if (listeners != null && !listeners.isEmpty()
                    && dragHelper.getViewDragState() == STATE_DRAGGING
                    && slideProgress >= scrollThreshold && hasTriggeredListener) {

                // Cleared before notifying, so listeners hear once per crossing until progress
                // falls back below the threshold.
                hasTriggeredListener = false;
                for (SwipeStateListener listener : listeners) {
                    listener.onThresholdReached();
                }
            }

            // Once fully out, a behaviour event is recorded and the Activity is finished; the
            // isFinishing check stops repeat calls while settling keeps moving the view.
            if (slideProgress >= 1 && !activity.isFinishing()) {
                BEvent.event("tmp_slide");
                if (activity instanceof ActivityBase) {
                    ((ActivityBase) activity).finishWithoutAnimation();
                } else {
                    activity.finish();
                }
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int left = 0, top = 0;
            int right = releasedChild.getWidth();
            int bottom = releasedChild.getHeight();

            // A fling toward the open side, or no horizontal speed past the threshold, sends the
            // content out; otherwise it returns to 0. E.g. with threshold 0.3 and progress 0.5,
            // xvel 0 closes, but xvel -100 returns it.
            if ((currentEdge & EDGE_LEFT) != 0) {
                if (xvel > 0 || (xvel == 0 && slideProgress > scrollThreshold)) {
                    left += right + (leftShadow != null ? leftShadow.getIntrinsicWidth() : 0);
                }
            } else if ((currentEdge & EDGE_RIGHT) != 0) {
                if (xvel < 0 || (xvel == 0 && slideProgress > scrollThreshold)) {
                    left -= right + (rightShadow != null ? rightShadow.getIntrinsicWidth() : 0);
                }
            } else if ((currentEdge & EDGE_BOTTOM) != 0) {
                if (yvel < 0 || (yvel == 0 && slideProgress > scrollThreshold)) {
                    top -= bottom + (bottomShadow != null ? bottomShadow.getIntrinsicWidth() : 0);
                }
            }

            // Starts the settle animation, which computeScroll advances frame by frame.
            dragHelper.settleCapturedViewAt(left, top);
            invalidate();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int leftBound = 0;
            if ((currentEdge & EDGE_LEFT) != 0) {
                // A left-edge drag keeps left in 0..width and a right-edge drag in -width..0; any
                // other edge pins it to 0.
                leftBound = Math.min(child.getWidth(), Math.max(left, 0));
            } else if ((currentEdge & EDGE_RIGHT) != 0) {
                leftBound = Math.min(0, Math.max(left, -child.getWidth()));
            }
            return leftBound;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            int topBound = 0;
            if ((currentEdge & EDGE_BOTTOM) != 0) {
                // Only a bottom-edge drag may move the content up, to at most its full height;
                // otherwise top stays 0.
                topBound = Math.min(0, Math.max(top, -child.getHeight()));
            }
            return topBound;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            if (listeners != null && !listeners.isEmpty()) {
                for (SwipeStateListener listener : listeners) {
                    listener.onDragStateChanged(state, slideProgress);
                }
            }
        }
    }
    
    @Override
    public void computeScroll() {
        // Runs on every draw; continueSettling returns true while the animation has further
        // frames, so another frame is posted.
        scrimOpacity = 1 - slideProgress;
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(GuestureLayout.this);
        }
    }

    /**
     * 内容布局的左、上位置，拖动时更新
     */
    private int contentLeft;

    private int contentTop;

}
