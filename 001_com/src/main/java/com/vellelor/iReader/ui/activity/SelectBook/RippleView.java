/*
 * Draws a touch ripple. A press shows a fixed-size translucent circle at the finger, and releasing
 * grows the circle toward the far corner while it fades out. onTouchEvent records the touch point
 * and the two radii, RippleAnimation copies its interpolated time into the shared
 * animationProgress and requests redraws, and onDraw turns that progress into a radius and an
 * alpha. A drag that leaves bounds sets cancelled, which keeps the drawn radius at zero until the
 * next press.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class RippleView extends View {

	/**
	 * Length in milliseconds of one ripple expansion, applied each time RippleAnimation is
	 * initialized.
	 */
	private static final long ANIMATION_DURATION = 400;
	private Paint paint;
	private float rippleAlpha;
	/**
	 * Fraction from 0 to 1 of the expansion: RippleAnimation writes it, onDraw reads it, and each
	 * press resets it to 0.
	 */
	private float animationProgress;
	private float minRadius;
	private float maxRadius;
	private RippleAnimation rippleAnimation;
	/**
	 * Once a drag leaves bounds this stays true until the next press clears it.
	 */
	private boolean cancelled;
	private boolean rippleEnabled;
	private float touchX;
	private float touchY;
	private Rect bounds;
	private float density;

	public RippleView(Context context) {
		this(context, null);
	}

	public RippleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RippleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override protected void onDraw(Canvas canvas) {
		float radius = 0;
		if (!cancelled) {
			// Grows linearly from minRadius to maxRadius; e.g. min 60, max 170, progress 0.5 gives
			// 170 - 110 * 0.5 = 115.
			radius = maxRadius - (maxRadius - minRadius) * (1 - animationProgress);
			// Fades linearly to transparent; with the default alpha 100 and progress 0.5 the paint
			// alpha is 50.
			paint.setAlpha((int) (rippleAlpha - (animationProgress * rippleAlpha)));
		} else {
			paint.setAlpha((int) rippleAlpha);
		}
		canvas.drawCircle(touchX, touchY, radius, paint);
	}

	public void init() {
		density = getContext().getResources().getDisplayMetrics().density;
		rippleAnimation = new RippleAnimation();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// rippleEnabled is still false here, so setting the color does not start the animation;
		// enabling comes last.
		setRippleColor(0xFFFFFFFF);
		setRippleAlpha(100);
		setRippleEnabled(true);
	}

	private void resetProgress() {
		animationProgress = 0f;
	}

	public void setRippleAlpha(float alpha) {
		rippleAlpha = alpha;
	}

	public void setRippleColor(int rippleColor) {
		paint.setColor(rippleColor);
		// When enabled, a color change restarts the ripple from zero with cancelled cleared.
		if (rippleEnabled) {
			rippleAnimation.cancel();
			cancelled = false;
			startAnimation(rippleAnimation);
		}
	}

	public void setRippleEnabled(boolean isOn) {
		rippleEnabled = isOn;
	}

	private int dpToPx(int dp) {
		// Adds 0.5 so the cast rounds to nearest; e.g. 30dp at density 1.75 gives 52.5 + 0.5 =
		// 53px.
		return (int) (dp * density + 0.5f);
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Rebuilt on every layout; onTouchEvent tests move positions against it.
		bounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		if (!rippleEnabled) return super.onTouchEvent(event);
		touchX = event.getX();
		touchY = event.getY();
		boolean ret = super.onTouchEvent(event);
		// down, move and up on an enabled view always consume the event
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled()) {
			cancelled = false;
			resetProgress();
			// Both radii equal and progress is 0, so the press shows a steady 30dp circle at full
			// alpha until release.
			maxRadius = minRadius = dpToPx(30);
			invalidate();
			return true;
		} else {
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE && isEnabled()) {
				// The |= keeps the flag once set, so moving back inside does not bring the ripple
				// back.
				cancelled |= (!bounds.contains((int) event.getX(), (int) event.getY()));
				invalidate();
				return true;
			} else {
				if (event.getActionMasked() == MotionEvent.ACTION_UP && isEnabled()) {
					// Picks the quadrant holding the touch and measures to the opposite corner;
					// e.g. width 200, height 100, touch (50, 20) is upper left and gives sqrt(150²
					// + 80²) = 170.
					float viewWidth = getRight();
					float viewHeight = getBottom();
					float middleRectX = viewWidth / 2;
					float middleRectY = viewHeight / 2;
					if (touchX <= middleRectX && touchY <= middleRectY) {
						//左上
						maxRadius = (float) Math.sqrt((viewWidth - touchX) * (viewWidth - touchX) + (viewHeight - touchY)
								* (viewHeight - touchY));
					} else if (touchX >= middleRectX && touchY <= middleRectY) {
						//右上
						maxRadius = (float) Math.sqrt((touchX) * (touchX) + (viewHeight - touchY) * (viewHeight - touchY));
					} else if (touchX <= middleRectX && touchY >= middleRectY) {
						//左下
						maxRadius = (float) Math.sqrt((viewWidth - touchX) * (viewWidth - touchX) + (touchY) * (touchY));
					} else if (touchX >= middleRectX && touchY >= middleRectY) {
						//右下
						maxRadius = (float) Math.sqrt((touchX) * (touchX) + (touchY) * (touchY));
					}
					// Cancelling first makes an animation already running start over from zero
					// instead of continuing.
					rippleAnimation.cancel();
					startAnimation(rippleAnimation);
					return true;
				}
			}
		}
		return ret;
	}

	private class RippleAnimation extends Animation {

		@Override protected void applyTransformation(float interpolatedTime, Transformation t) {
			animationProgress = interpolatedTime;
			ViewCompat.postInvalidateOnAnimation(RippleView.this);
		}

		@Override public void initialize(int width, int height, int parentWidth, int parentHeight) {
			// Duration and interpolator are set before the base initialize on every start, so each
			// restart uses them.
			setDuration(ANIMATION_DURATION);
			setInterpolator(new AccelerateDecelerateInterpolator());
			super.initialize(width, height, parentWidth, parentHeight);
		}
	}
}
