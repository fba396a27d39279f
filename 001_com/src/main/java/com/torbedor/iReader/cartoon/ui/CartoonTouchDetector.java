/*
 * Turns raw touch events into single taps and double taps for the cartoon reader. A single tap is
 * posted as a delayed message 910021 carrying a region code, and any later down cancels it, so a
 * quick second tap suppresses it. To post, the tap must stay within touch slop, lift before the
 * long-press timeout and be the first in its series. Double taps are counted in clickCount, and an
 * up with an even count near the first down's spot within the timeout calls the listener.
 * setViewSize must run before taps, or the centre region is empty.
 */
package com.torbedor.iReader.cartoon.ui;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.view.DoubleTapListener;

public class CartoonTouchDetector {
	private static final long DOUBLE_CLICK_INTERVAL = 150;
	private int moveDistance;
	private int touchSlop;
	private int downX;
	private int downY;
	private boolean pendingTap;
	private long lastDownTime;
	private long longPressTimeout;
	private int viewWidth;
	private int viewHeight;
	/**
	 * This is the centre region. In portrait it spans the middle third of the width and the middle
	 * half of the height. In landscape it spans the middle half of the width, from one third of
	 * the height to the bottom. For example, 1080x1920 gives left 360, right 720, top 480, bottom
	 * 1440.
	 */
	private Rect tapArea;
	private long firstDownTime;
	private int firstDownX;
	private int firstDownY;
	private int clickCount;
	private long doubleClickTimeOut;
	private int doubleClickRange;
	private DoubleTapListener doubleClickListener;

	public CartoonTouchDetector(int touchSlop, long doubleClickTimeOut, int doubleClickRange) {
		this.touchSlop = touchSlop;
		this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
		this.tapArea = new Rect();
		this.doubleClickTimeOut = doubleClickTimeOut;
		this.doubleClickRange = doubleClickRange;
	}

	public void setDoubleClickListener(DoubleTapListener doubleListener) {
		this.doubleClickListener = doubleListener;
	}

	public void setViewSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		if (viewWidth < viewHeight) {
			tapArea.left = viewWidth / 3;
			tapArea.right = viewWidth - viewWidth / 3;
			tapArea.top = viewHeight / 4;
			tapArea.bottom = viewHeight - viewHeight / 4;
		} else {
			tapArea.left = viewWidth / 4;
			tapArea.right = viewWidth - viewWidth / 4;
			tapArea.top = viewHeight / 3;
			tapArea.bottom = viewHeight;
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean dblTap = false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			cancelPendingClick();
			downX = (int) event.getX();
			downY = (int) event.getY();
			pendingTap = true;
			long clickTime = SystemClock.uptimeMillis();
			// moveDistance still holds the previous gesture's movement here, because it is reset
			// only below.
			if (clickTime - lastDownTime <= doubleClickTimeOut && moveDistance <= touchSlop) {
				// An even count starts a new pair, so this down becomes its first tap. For
				// example, a third quick down (count 2) is recorded as first and the count becomes
				// 3.
				if (clickCount % 2 == 0) {
					firstDownTime = clickTime;
					firstDownX = downX;
					firstDownY = downY;
				}
				clickCount++;
				// Returning true tells the caller this down continues a tap series.
				dblTap = true;
			} else {
				firstDownTime = clickTime;
				clickCount = 1;
				firstDownX = downX;
				firstDownY = downY;
			}
			lastDownTime = clickTime;
			moveDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			double distance = Math.hypot(event.getX() - downX, event.getY() - downY);
			// Each move adds its full distance from the down point, not the step since the last
			// move, and the compound assignment truncates to int.
			moveDistance += distance;
			break;
		case MotionEvent.ACTION_UP:
			if (pendingTap) {
				int upX = (int) event.getX();
				int upY = (int) event.getY();
				if (moveDistance > touchSlop) {
					pendingTap = false;
				}
				// Only the first tap of a series schedules a click, so the second tap of a double
				// tap never posts one.
				if (pendingTap && SystemClock.uptimeMillis() - lastDownTime < longPressTimeout && clickCount == 1) {
					scheduleClick(upX, upY);
				}
			}
			long upTime = SystemClock.uptimeMillis();
			// Timing is measured from the first down of the pair to this up.
			if (upTime - firstDownTime < doubleClickTimeOut && clickCount % 2 == 0) {
				int clickX = (int) event.getX();
				int clickY = (int) event.getY();
				if (Math.abs(firstDownX - clickX) < doubleClickRange && Math.abs(firstDownY - clickY) < doubleClickRange
						&& doubleClickListener != null) {
					doubleClickListener.onDoubleTap(clickX, clickY);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			pendingTap = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			pendingTap = false;
			break;
		}
		return dblTap;
	}

	public void resetPendingTap() {
		pendingTap = false;
	}

	public void cancelPendingClick() {
		APP.removeMessage(910021);
	}

	// Posts the tapped region's code after a short delay so a second tap can cancel it
	private void scheduleClick(int x, int y) {
		// 910023 is the centre. In portrait, 910022 covers the left strip and the area above the
		// centre; in landscape it covers the area above the centre. 910024 is everything else. For
		// example, at 1080x1920 a tap at (500,200) gives 910022 and a tap at (500,1600) gives
		// 910024.
		int type;
		if (viewWidth < viewHeight) {
			if (tapArea.contains(x, y)) {
				type = 910023;
			} else if (x < tapArea.left || (x < tapArea.right && y < tapArea.top)) {
				type = 910022;
			} else {
				type = 910024;
			}
		} else {
			if (tapArea.contains(x, y)) {
				type = 910023;
			} else if (y < tapArea.top) {
				type = 910022;
			} else {
				type = 910024;
			}
		}
		APP.sendMessageDelay(910021, type, DOUBLE_CLICK_INTERVAL);
	}
}
