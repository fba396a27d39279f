/*
 * Lays out a two-layer panel: child 0, a ScrollView sized to the open distance, sits behind child
 * 1, a container whose first child is a ListView. Child 1 opens by scrolling to a negative Y equal
 * to getContentHeight(), which uncovers child 0, and closes by scrolling back to 0. animateSettle
 * picks the target state from drag distance or velocity and starts ScrollAnimation, which reads
 * that same state field every frame to know where to go. dispatchDraw hides child 0 while closed
 * and paints a shadow and a fading overlay along child 1's moving top edge.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;

/**
 * 书单channel下的布局
 * 
 * 
 */
public class BookListChannelLayout extends FrameLayout {

	/**
	 * Values for state; this class's own code only ever assigns STATE_CLOSED and STATE_OPEN.
	 */
	public static final int STATE_CLOSED = 10;
	public static final int STATE_OPEN = 11;
	public static final int STATE_MIDDLE = 14;

	public int state = STATE_CLOSED;

	private VelocityTracker velocityTracker;

	private float touchDownY;
	private float lastScrollY;
	private float touchSlop;

	private GradientDrawable shadowDrawable;
	private int shadowHeight;
	private Drawable frontDrawable;
	/**
	 * Overlay alpha at zero scroll, as a fraction of 255; it falls linearly to 0 as the panel
	 * reaches full content height.
	 */
	private float maxShadowAlpha = 0.6f;

	/**
	 * Distance of 150dp: a release from closed opens beyond it, and a release from open closes
	 * once it is this far short of full height.
	 */
	private float openThreshold = Util.dipToPixelRounded(
			IreaderApplication.getInstance(), 150);

	public BookListChannelLayout(Context context) {
		super(context);
		initView(context);
	}

	public BookListChannelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public BookListChannelLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Open distance is the measured height minus 50dp, or 430dp before the first measure. Whenever
	 * the measured height has changed since the last call, child 0 is resized to this value, so
	 * its height keeps matching how far child 1 travels.
	 */
	public float getContentHeight() {
		float searchHeight = Util.dipToPixelRounded(
				IreaderApplication.getInstance(), 430);
		if (getMeasuredHeight() > 0) {
			searchHeight = getMeasuredHeight()
					- Util.dipToPixelRounded(getContext(), 50);
		}
		if (lastMeasuredHeight != getMeasuredHeight()) {
			FrameLayout.LayoutParams lp = (LayoutParams) getChildAt(0)
					.getLayoutParams();
			lp.height = (int) searchHeight;
			getChildAt(0).setLayoutParams(lp);
		}
		lastMeasuredHeight = getMeasuredHeight();
		return searchHeight;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// While child 1 sits at scrollY 0 it covers child 0, so child 0 is made invisible.
		if (Math.abs(getChildAt(1).getScrollY()) > 0) {
			getChildAt(0).setVisibility(View.VISIBLE);
		} else {
			getChildAt(0).setVisibility(View.INVISIBLE);
		}
		super.dispatchDraw(canvas);
		// The drawables are only created on ICE_CREAM_SANDWICH and later (see initView), so
		// drawing them needs the same check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Child 1's top edge sits |scrollY| pixels down; the shadow strip ends there and
			// reaches shadowHeight above it.
			shadowDrawable.setBounds(0,
					Math.abs(getChildAt(1).getScrollY()) - shadowHeight,
					getWidth(), Math.abs(getChildAt(1).getScrollY()));
			shadowDrawable.draw(canvas);
			frontDrawable.setBounds(0, 0, getWidth(),
					Math.abs(getChildAt(1).getScrollY()));
			// With content height 1000 and |scrollY| 500, f is 0.5 and alpha is (0.6 - 0.3) * 255
			// = 76; at full open it reaches 0.
			float f = Math.abs(getChildAt(1).getScrollY()) / getContentHeight();
			frontDrawable.setAlpha((int) ((maxShadowAlpha - maxShadowAlpha * f) * 255));
			frontDrawable.draw(canvas);
		}
	}

	private int lastMeasuredHeight;

	private void initView(Context context) {
		touchSlop = ViewConfiguration.getTouchSlop();
		setAlwaysDrawnWithCacheEnabled(false);
		setBackgroundDrawable(null);
		setDrawingCacheEnabled(false);
		setWillNotCacheDrawing(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			frontDrawable = this.getResources().getDrawable(
					R.drawable.main_right_frontground);
			shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] { 0x00BBBBBB, 0x77BBBBBB });
			shadowHeight = Util.dipToPixelRounded(getContext(), 10);
		}

	}

	private float downX;
	private float lastTouchX;
	private boolean dragging = false;

	/**
	 * True when the ListView shows position 0 and its first row's top is 0, or when no row is laid
	 * out; child 1 must be a ViewGroup whose child 0 is a ListView.
	 */
	public boolean isListAtTop() {
		boolean atTop = false;
		ViewGroup listView = (ViewGroup) getChildAt(1);
		ListView lv = (ListView) listView
				.getChildAt(0);
		int position = lv.getFirstVisiblePosition();
		if (position == 0) {
			// The first item is listed at the top of the screen.
			View firstItemView = lv.getChildAt(position);
			atTop = ((firstItemView == null) || (firstItemView.getTop() == 0));
		}
		return atTop;
	}

	public boolean isScrollViewAtBottom() {
		boolean atBottom = false;
		ScrollView scrollView = (ScrollView) getChildAt(0);
		// The bottom is reached when the scroll offset plus the visible content height covers the
		// ScrollView's inner child.
		atBottom = (scrollView.getScrollY() + getContentHeight() >= scrollView
				.getChildAt(0).getMeasuredHeight());
		return atBottom;
	}

	/**
	 * From closed, it opens if dragged past openThreshold or flung down faster than 1000. From
	 * open, it closes if |scrollY| is at most content height minus openThreshold or flung up
	 * faster than 1000. A 300 ms ScrollAnimation then moves child 1 to that end.
	 */
	private void animateSettle(int velocityY, int tg) {
		if (state == STATE_CLOSED) {
			if (Math.abs(getChildAt(1).getScrollY()) > openThreshold
					|| velocityY > 1000) {
				state = STATE_OPEN;
			} else {
				state = STATE_CLOSED;
			}
		} else {
			if (Math.abs(getChildAt(1).getScrollY()) <= getContentHeight()
					- openThreshold || velocityY < -1000) {
				state = STATE_CLOSED;
			} else {
				state = STATE_OPEN;
			}
		}
		ScrollAnimation mBookListAnimation = new ScrollAnimation();
		mBookListAnimation.setDuration(300);
		startAnimation(mBookListAnimation);
	}

	public void smoothToggle() {
		if (state == STATE_CLOSED) {
			// A velocity of ±1001 is past the 1000 limit, so the settle always flips the state
			// whatever the position.
			animateSettle(1001, 1);
		} else {
			animateSettle(-1001, 1);
		}
	}

	public void toggleImmediately() {
		if (state == STATE_CLOSED) {
			state = STATE_OPEN;
			getChildAt(1).scrollTo(0, (int) (-getContentHeight()));
		} else {
			state = STATE_CLOSED;
			getChildAt(1).scrollTo(0, 0);
		}
		// Keeps lastScrollY in step with the new offset, as the animation's end callback does.
		lastScrollY = getChildAt(1).getScrollY();
		invalidate();
	}

	private class ScrollAnimation extends Animation {

		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					lastScrollY = getChildAt(1).getScrollY();
				}
			});
		}

		/**
		 * Each frame moves child 1 by interpolatedTime times the distance left from its current
		 * offset, not from the start offset, so it eases in and lands on the target at time 1.
		 * Closing from -200: at t = 0.5 it becomes -100.
		 */
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (state == STATE_CLOSED) {
				getChildAt(1)
						.scrollTo(
								0,
								(int) (getChildAt(1).getScrollY() * (1 - interpolatedTime)));
			} else {
				getChildAt(1)
						.scrollTo(
								0,
								(int) (getChildAt(1).getScrollY() + (-getContentHeight() - getChildAt(
										1).getScrollY()) * interpolatedTime));
			}
		}
	}

	/**
	 * Repeated calls only set the field to null again.
	 */
	protected void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
		}
		velocityTracker = null;
	}
}
