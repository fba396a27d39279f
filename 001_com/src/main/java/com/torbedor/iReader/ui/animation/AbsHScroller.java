/*
 * A horizontal scrolling ViewGroup base that turns finger drags into scrollBy calls and animates
 * programmatic scrolls through a Scroller. onInterceptTouchEvent decides when a gesture is taken
 * from the children and records it in touchState. onTouchEvent then scrolls by each move step, but
 * only where the subclass's canScroll allows it, and hands the release to the subclass's
 * onSwipeRelease. startScrollX or startScrollY starts the Scroller, and computeScroll then applies
 * one step of that scroll per frame until it finishes.
 */
package com.torbedor.iReader.ui.animation;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public abstract class AbsHScroller extends ViewGroup {

	protected static final int TOUCH_IDLE = 0;
	protected static final int TOUCH_DRAGGING = 1;

	protected static final int TOUCH_FLINGING = 3;

	/** 最小滑动距离，单位 dp */
	private static final int MIN_FLING_DP = 16;

	/**
	 * Quintic ease-out curve, (t-1)^5 + 1. For example, t = 0.5 gives 1 - 0.03125 = 0.96875, so
	 * nearly all of the movement happens early in the scroll.
	 */
	private static final Interpolator SCROLL_INTERPOLATOR = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1;
		}
	};

	protected Scroller scroller;

	/** 触屏状态 */
	protected int touchState;
	/** 触屏最后的X 坐标 */
	protected float lastTouchX;
	/** 屏幕宽度 */
	protected int screenWidth;
	/** 屏幕高度 */
	protected int screenHeight;
	/** 当屏幕拖动距离小于此值时恢复原屏幕，即不翻页 */
	protected int maxHorizontalLength;
	protected int maxVerticalLength;
	/**
	 * Set to 16 dp converted to pixels, for example 32 px at density 2.
	 */
	protected int minFlingDistance;
	protected int scrollLimit;

	private int touchSlop;
	private Point downPoint;
	private Point movePoint;

	public AbsHScroller(Context context) {
		super(context);
		initScroller(context);
	}

	public AbsHScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroller(context);
	}

	public AbsHScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScroller(context);
	}

	private void initScroller(Context context) {
		scroller = new Scroller(context, SCROLL_INTERPOLATOR);
		touchState = TOUCH_IDLE;
		ViewConfiguration.get(context);
		float density = context.getResources().getDisplayMetrics().density;

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Truncates toward zero, so at density 1.5 the value is exactly 24 px.
		minFlingDistance = (int) (MIN_FLING_DP * density);

		downPoint = new Point();
		movePoint = new Point();

		// Taken from the display metrics rather than from this view's size, so it stays the same
		// if the view is resized.
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
		super.measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void computeScroll() {
		// 如果返回true，表示动画还没有结束
		// 因为前面startScroll，所以只有在startScroll完成时 才会为false
		if (scroller.computeScrollOffset()) {
			// 产生了动画效果，每次滚一点点
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}

		// Runs on every computeScroll call, including after the scroll has finished, so any
		// drawing cache enabled during a drag is switched off again here.
		setChildrenDrawingCache(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// Once a gesture has been claimed, later moves are intercepted without checking distance
		// or slope again.
		if (action == MotionEvent.ACTION_MOVE && touchState != TOUCH_IDLE) {
			return true;
		}

		final float eventX = event.getX();
		final float eventY = event.getY();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = eventX;
				downPoint.x = (int) eventX;
				downPoint.y = (int) eventY;
				// A down that lands while a scroll is still animating claims the gesture at once,
				// so the finger catches the moving content.
				touchState = scroller.isFinished() ? TOUCH_IDLE : TOUCH_DRAGGING;
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				touchState = TOUCH_IDLE;
				break;

			case MotionEvent.ACTION_MOVE:
				movePoint.x = (int) eventX;
				movePoint.y = (int) event.getY();
				int distance = distance(downPoint, movePoint);
				float gradient = gradient(downPoint, movePoint);
				// gradient is dx/dy, so the move must travel at least touchSlop and be more than
				// three times wider than it is tall. For example, dx 30 and dy 5 gives 6 and
				// passes, while dx 30 and dy 12 gives 2.5 and fails. A move with dy 0 gives an
				// infinite gradient and passes.
				if (distance >= touchSlop && Math.abs(gradient) > 3) {
					touchState = TOUCH_DRAGGING;
				}
		}
		return touchState != TOUCH_IDLE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float eventX = event.getX();
		final float eventY = event.getY();
		final int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				abortScroll();
				lastTouchX = eventX;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// lastTouchX is updated on every move, so this length is only the distance since
				// the last move event, positive when the finger moved right.
				onSwipeRelease(action, (int) eventX, (int) eventY, (int) (eventX - lastTouchX));
				resetTouchState();
				break;

			case MotionEvent.ACTION_MOVE:
				// deltaX is positive when the finger moves left, which raises scrollX and brings
				// content from the right into view.
				int deltaX = (int) (lastTouchX - eventX);
				if (canScroll(getScrollX(), getScrollY(), eventX, eventY, deltaX)) {
					this.scrollBy(deltaX, 0);
				}
				// Advances even when canScroll refuses the step, so refused motion is dropped
				// rather than saved up.
				lastTouchX = eventX;
				break;
		}

		return true;
	}

	public void startScrollX(int startX, int deltaX, int duration) {

		// The scroll length is used only by computeScroll, which the invalidate below leads to
		// once the view redraws.
		scroller.startScroll(startX, 0, deltaX, 0, duration);
		invalidate();
	}

	public void startScrollY(int startY, int deltaY, int duration) {
		scroller.startScroll(0, startY, 0, deltaY, duration);
		invalidate();
	}

	/**
	 * Setting one axis limit clears the other, so only one of the two limits is non-zero at a
	 * time.
	 */
	public void setScrollerMaxWidth(int maxHLenght) {
		maxVerticalLength = 0;
		maxHorizontalLength = maxHLenght;
	}

	public void setScrollerVMaxLength(int maxVLenght) {
		maxVerticalLength = maxVLenght;
		maxHorizontalLength = 0;
	}

	private int distance(Point point1, Point point2) {
		int xDistance = point1.x - point2.x;
		int yDistance = point1.y - point2.y;

		// The result is truncated to a whole number of pixels.
		return (int) Math.sqrt(xDistance * xDistance + yDistance * yDistance);
	}

	private float gradient(Point point1, Point point2) {
		int xDistance = point1.x - point2.x;
		int yDistance = point1.y - point2.y;

		return (float) xDistance / yDistance;
	}

	protected abstract void onSwipeRelease(int action, int x, int y, int scrollLength);

	protected void abortScroll() {
		if (scroller != null && !scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}

	protected void resetTouchState() {
		touchState = TOUCH_IDLE;
	}

	protected void setChildrenDrawingCache(boolean enabled) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View view = getChildAt(i);
			// GONE children are skipped because they are not drawn.
			if (view.getVisibility() != View.GONE) {
				view.setDrawingCacheEnabled(enabled);
			}
		}
	}

	/**
	 * H、Y 移位是否有效
	 * 
	 * @param currScrollX 当前x移位
	 * @param currScrollY 当前y移位
	 * @param offsetX float 偏移后的x移位
	 * @param offsetY float 偏移后的y移位
	 * @param scrollLength 偏移距离，正数表示下一屏，负数表示上一屏
	 * @return 是否允许滚动
	 */
	protected abstract boolean canScroll(int currScrollX, int currScrollY, float offsetX, float offsetY, int scrollLength);

}
