/*
 * Slides this layout's children sideways by translating the canvas in dispatchDraw, first with a
 * finger drag and then with MagazineAnimation. A drag builds up offsetX. On release, settle picks
 * a mode and a duration, and the animation's progress, running from 0 to 1, moves the content
 * either back to rest (open) or out to maxOffset (close). onTouchEvent, settle, dismiss and the
 * animation listener share offsetX, progress, state and animationMode. state is BUSY from settle
 * or dismiss until the animation ends, and touches are swallowed meanwhile. When a close finishes,
 * the listener is called through a posted Runnable.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.tools.Util;

public class MagazineView extends RelativeLayout {
	protected static final int STATE_SETTLED = 2;
	private static final int STATE_IDLE = 0;
	private static final int STATE_BUSY = 1;
	private static final int MODE_OPEN = 10;
	private static final int MODE_CLOSE = 11;
	private int touchSlop;
	private float totalDragDistance;
	/**
	 * Full slide distance in pixels: BookImageView.viewWidth as read at construction, plus 40dp.
	 */
	private int maxOffset;
	/**
	 * Drag displacement, clamped by onTouchEvent to between -maxOffset and 0; its magnitude is how
	 * far right the content is drawn.
	 */
	private float offsetX;
	private float lastTouchX;
	private VelocityTracker velocityTracker;
	private static final long ANIMATION_DURATION = 300;
	private MagazineAnimation animation = new MagazineAnimation();
	/**
	 * Interpolated animation time, written by applyTransformation and read by dispatchDraw.
	 */
	private float progress;
	private int state;
	private int animationMode = MODE_CLOSE;
    private Paint paint;
    private IOnTouchCallBackListener onTouchCallBackListener;
	public MagazineView(Context context) {
		super(context);
		init(context);
	}

	public MagazineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}



	private void init(Context context) {
		touchSlop = Util.dipToPixel(context, 5);
		maxOffset =  BookImageView.viewWidth + Util.dipToPixel(context, 40);
		paint = new Paint();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		float canvasMoveX;
		// With maxOffset 400 and offsetX -100, close translates from 100 at progress 0 to 400 at
		// progress 1, while open goes from 100 down to 0.
		if (animationMode == MODE_CLOSE) {
			canvasMoveX = -offsetX + (maxOffset - Math.abs(offsetX))
					* progress;
		} else {
			canvasMoveX = -offsetX * (1 - progress);
		}
		canvas.translate(canvasMoveX, 0);
		super.dispatchDraw(canvas);
	}
	private Point downPoint = new Point();
	private Point movePoint = new Point();
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		float x = ev.getX();
		float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Remember our initial down event location.
			lastTouchX = x;
			downPoint.x = (int) x;
			downPoint.y = (int) y;
			break;
		case MotionEvent.ACTION_MOVE:
	    	movePoint.x = (int) x;
	    	movePoint.y = (int) ev.getY();
	    	int slop = Util.calculateA2B(downPoint, movePoint);
	    	float grad = Util.calculateGradient(downPoint, movePoint);
		    // Claims the gesture once the finger has moved at least touchSlop from the down point
		    // and Util.calculateGradient reports a magnitude above 2; later events of the gesture
		    // then reach onTouchEvent.
		    if (slop >= touchSlop && Math.abs(grad)>2) { 
		    	return true;
		    }
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed and ignored while settle or dismiss is animating.
		if (state == STATE_BUSY) {
			return true;
		}
		float eventFloatX = event.getX();
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			clearAnimation();
			totalDragDistance = 0;
			offsetX = 0;
			lastTouchX = eventFloatX;
			// The tracker is created only when none exists, and only then is the down event
			// recorded.
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger right makes dx negative, so offsetX grows more negative and the
			// content follows the finger.
			float dx = lastTouchX - eventFloatX;
			totalDragDistance += Math.abs(dx);
			if (offsetX > 0) {
				offsetX += dx / 2;
			} else {
				offsetX += dx;
			}
			// Keeps offsetX within [-maxOffset, 0], so the content never moves left of rest or
			// beyond the full slide.
			if(offsetX > 0) {
				offsetX = 0;
			}
			if (offsetX < -maxOffset) {
				offsetX = -maxOffset;
			}
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(event);
			lastTouchX = eventFloatX;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int initialVelocity = 0;
			if (velocityTracker != null) {
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				initialVelocity = (int) velocityTracker.getXVelocity();
			}
			settle(initialVelocity);
			break;
		}
		return true;
	}

	private void settle(int velocityX) {

		state = STATE_BUSY;
		ViewConfiguration configuration = ViewConfiguration
				.get(getContext());
		// Doubled below, so only a rightward fling faster than twice the platform's minimum fling
		// velocity forces a close.
		int snapVelocity = configuration.getScaledMinimumFlingVelocity();

		if (offsetX > touchSlop) {
			animation.setInterpolator(new OvershootInterpolator(1.5f));
			animationMode = MODE_OPEN;
			animation.setDuration((long) (Math.abs(offsetX)
					* ANIMATION_DURATION / maxOffset));

		} else {
			animation.setInterpolator(new LinearInterpolator());
			// A tap, a drag past half the width or a fast fling closes the view
			if (totalDragDistance < touchSlop
					|| Math.abs(offsetX) > maxOffset / 2
					|| velocityX > snapVelocity << 1 && offsetX < 0) {
				// Duration scales with the distance left to travel: with maxOffset 400 and offsetX
				// -100, closing takes 300*300/400 = 225 ms and opening takes 100*300/400 = 75 ms.
				animationMode = MODE_CLOSE;
				animation.setDuration((long) ((maxOffset - Math.abs(offsetX))
						* ANIMATION_DURATION / maxOffset));

			} else {
				animationMode = MODE_OPEN;
				animation.setDuration((long) (Math.abs(offsetX)
						* ANIMATION_DURATION / maxOffset));
			}
		}

		startAnimation(animation);
	}


	private class MagazineAnimation extends Animation {
		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The listener is set again on each initialize, which runs every time the animation is
			// started.
			setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					state = STATE_IDLE;
					// After an open the content is back at rest, so offset and progress are reset;
					// after a close progress stays 1 and the content remains shifted by maxOffset.
					if (animationMode == MODE_OPEN) {
						clearAnimation();
						offsetX = 0;
						totalDragDistance = 0;
						progress = 0;
					}
					if (animationMode == MODE_CLOSE && onTouchCallBackListener != null) {
						// Posting defers the callback until the current animation callback has
						// returned on the UI thread.
						MagazineView.this.post(new Runnable() {
							@Override
							public void run() {
								onTouchCallBackListener.OnTouchCallBack();
							}
						});
					}
				}
			});

		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			// Each frame only stores the time and redraws; dispatchDraw applies the translation.
			progress = interpolatedTime;
			invalidate();
		}
	}
	public static interface IOnTouchCallBackListener {
		void OnTouchCallBack();
	}
	public void setOnTouchCallBackListener(
			IOnTouchCallBackListener callBacklistener) {
		onTouchCallBackListener = callBacklistener;
	}

	/**
	 * Slides the content in from maxOffset to rest over the full 300 ms; state is IDLE rather than
	 * BUSY, so touches are not blocked during this run.
	 */
	public void enter() {

		animationMode = MODE_OPEN;
		state = STATE_IDLE;
		clearAnimation();
		offsetX = -maxOffset;
		progress = 1;
		animation.setDuration(ANIMATION_DURATION);
		startAnimation(animation);

	}
	
	/**
	 * Slides the content from rest out to maxOffset over 300 ms, then notifies the listener
	 * through onAnimationEnd; it is ignored while another settle or dismiss runs.
	 */
	public void dismiss() {
		if (state == STATE_BUSY) {
			return;
		}
		animationMode = MODE_CLOSE;
		state = STATE_BUSY;
		offsetX = 0;
		progress = 0;
		animation.setDuration(ANIMATION_DURATION);
		startAnimation(animation);
		
	}

}
