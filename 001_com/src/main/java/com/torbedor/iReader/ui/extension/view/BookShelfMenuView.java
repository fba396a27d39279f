/*
 * Draws a bookshelf menu bitmap that slides up and spins while a menu opens, and reverses while it
 * closes. startAnim and endAnim set the direction flag and replay one shared Animation. Its
 * applyTransformation writes animProgress (0 closed, 1 open) and invalidates, and onDraw turns
 * that progress into a rotation and a scroll. The closing pass calls the registered listener at
 * its end, and while closed, touches above the bitmap fall through to views below.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.window.BookShelfWindowMenu;

public class BookShelfMenuView extends View {
	private Paint paint;
	/**
	 * Distance in pixels the bitmap travels up when fully open; while closed it is also blank
	 * space above the bitmap.
	 */
	private float moveHeight;
	private float margin;
	private Bitmap menuBitmap;
	public static final int DURATION = 250;
	private float animProgress = 0;
	private MenuAimation menuAnimation = new MenuAimation();
	private boolean opening = false;
	private IMenuAnimEndListener animEndListener;

	public BookShelfMenuView(Context context) {
		super(context);
		initResources();
	}

	public BookShelfMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources();
	}

	private void initResources() {
		paint = new Paint();
		moveHeight = 2 * BookShelfWindowMenu.MENU_ITEM_HEIGHT;
		BitmapDrawable drawable = (BitmapDrawable) APP.getResources().getDrawable(R.drawable.menu_open);
		menuBitmap = drawable.getBitmap();
	}

	public void setData(float moveHeight, float margin, Bitmap menuBitmap) {
		this.margin = margin;
		this.moveHeight = moveHeight;
		this.menuBitmap = menuBitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The pivot is the bitmap's top plus half the view width, so a square bitmap as wide as
		// the view spins about its centre; progress 0.5 turns it 90 degrees.
		canvas.rotate(180 * animProgress, getWidth() / 2, margin + moveHeight + getWidth() / 2);
		// With moveHeight 100 and progress 0.5 the content scrolls up 50 pixels; the overshoot
		// interpolator can push progress past 1, so it briefly moves further.
		scrollTo(0, (int) (moveHeight * animProgress));
		canvas.drawBitmap(menuBitmap, 0, moveHeight + margin, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While not opening, a touch above the bitmap's top edge is refused so it reaches the
		// views behind.
		if (!opening && event.getY() < (moveHeight + margin)) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	public void startAnim() {
		opening = true;
		startAnimation(menuAnimation);
	}

	public void endAnim() {
		opening = false;
		startAnimation(menuAnimation);
	}

	public void refreshTheme() {
		BitmapDrawable drawable = (BitmapDrawable) APP.getResources().getDrawable(R.drawable.menu_open);
		menuBitmap = drawable.getBitmap();
		invalidate();
	}

	public class MenuAimation extends Animation {

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			setDuration(DURATION);
			setInterpolator(new OvershootInterpolator(1.5F));
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (opening) {
				animProgress = interpolatedTime;
			} else {
				animProgress = 1 - interpolatedTime;
				// Only the closing pass notifies, on its final frame where interpolatedTime is
				// exactly 1.
				if (animEndListener != null && interpolatedTime == 1) {
					animEndListener.onEnimationEnd();
				}
			}
			invalidate();
		}

	}

	public void setIAnimationListener(IMenuAnimEndListener IAnimationListener) {
		animEndListener = IAnimationListener;
	}

	public interface IMenuAnimEndListener {
		public void onEnimationEnd();
	}
}
