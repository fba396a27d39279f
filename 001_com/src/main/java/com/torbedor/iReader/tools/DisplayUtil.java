/*
 * Reads the display cut-out and the screen proportion from an activity's window into static fields
 * that layout code reads directly. update must run after the window is attached, because root
 * insets are unavailable before then. Every derived field is recomputed from sInsets and
 * sSafeAreaWidth on each call.
 */
package com.torbedor.iReader.tools;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * The screen's safe area: the insets of a display cut-out (notch) and whether the screen is a
 * tall full screen. All values stay 0/false until update reads them from an attached window.
 */
public class DisplayUtil {

	/** Left, top, right and bottom insets of the cut-out, in pixels. */
	private static final int[] sInsets = new int[4];

	public static boolean isFullScreen = false;
	public static boolean isTranslucentStatus = Build.VERSION.SDK_INT >= 19;
	public static boolean hasNotch = false;
	public static int notchHeight = 0;
	public static int topInset = 0;
	public static int rightInset = 0;
	public static int rightPadding = 0;
	/** Side padding of panels on a screen with side insets. */
	public static int SIDE_PADDING = 0;
	/** The reading page keeps clear of the cut-out: its padding then becomes safePaddingSize. */
	public static boolean enableSafePadding = false;
	public static int safePaddingSize = 0;
	/** The info bar keeps safeAreaInset clear on both sides and its text away from the cut-out. */
	public static boolean useSafeArea = false;
	public static int safeAreaInset = 0;
	/** The page's top padding is at least minPaddingTop. */
	public static boolean limitPaddingTop = false;
	public static int minPaddingTop = 0;
	private static int sSafeAreaWidth = 0;

	/**
	 * Reads the cut-out and the screen's proportion from the activity's attached window.
	 */
	public static void update(Activity activity) {
		if (activity == null || activity.getWindow() == null) {
			return;
		}
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int longSide = Math.max(dm.widthPixels, dm.heightPixels);
		int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		// Multiplying instead of dividing tests long/short ≥ 2: 2160×1080 gives 19440 ≥ 19440
		// (true), while 1920×1080 gives 17280 < 19440 (false).
		isFullScreen = shortSide > 0 && longSide * 9 >= shortSide * 18;
		DisplayCutout cutout = null;
		// DisplayCutout exists from API 28; before that, and while the view has no insets, every
		// inset stays 0.
		if (Build.VERSION.SDK_INT >= 28) {
			WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
			cutout = insets == null ? null : insets.getDisplayCutout();
		}
		sInsets[0] = cutout == null ? 0 : cutout.getSafeInsetLeft();
		sInsets[1] = cutout == null ? 0 : cutout.getSafeInsetTop();
		sInsets[2] = cutout == null ? 0 : cutout.getSafeInsetRight();
		sInsets[3] = cutout == null ? 0 : cutout.getSafeInsetBottom();
		// Reset so a cut-out from an earlier call does not survive a window without one.
		sSafeAreaWidth = 0;
		if (cutout != null) {
			for (Rect r : cutout.getBoundingRects()) {
				// Only cut-out rectangles touching the top edge count toward the width, and the
				// widest of them wins.
				if (r.top == 0) {
					sSafeAreaWidth = Math.max(sSafeAreaWidth, r.width());
				}
			}
		}
		topInset = sInsets[1];
		rightInset = sInsets[2];
		rightPadding = sInsets[2];
		// The larger side inset serves both sides, so panels stay symmetric.
		SIDE_PADDING = Math.max(sInsets[0], sInsets[2]);
		notchHeight = sInsets[1];
		hasNotch = notchHeight > 0;
		enableSafePadding = hasNotch;
		// The page padding covers whichever of the top and bottom insets is larger.
		safePaddingSize = Math.max(sInsets[1], sInsets[3]);
		useSafeArea = sSafeAreaWidth > 0;
		safeAreaInset = SIDE_PADDING;
		limitPaddingTop = hasNotch;
		minPaddingTop = notchHeight;
	}

	/** A copy of the left, top, right and bottom insets. */
	public static int[] getSafeInsets() {
		// A copy is returned, so callers cannot change the stored insets.
		return sInsets.clone();
	}

	public static boolean hasNotch() {
		return hasNotch;
	}

	public static int getNotchHeight() {
		return notchHeight;
	}

	public static boolean hasTopInset() {
		return topInset > 0;
	}

	public static boolean needsLeftPadding() {
		return sInsets[0] > 0;
	}

	public static int getContentPaddingLeft() {
		return sInsets[0];
	}

	/** Width of the cut-out at the top edge, 0 without one. */
	public static int getSafeAreaWidth() {
		return sSafeAreaWidth;
	}

	public static int getStatusBarHeight() {
		Resources res = Resources.getSystem();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier gives 0 when the system has no such dimension, and the height is then 0.
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
}
