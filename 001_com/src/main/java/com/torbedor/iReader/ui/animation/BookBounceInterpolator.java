/*
 * A four-piece polynomial curve, split at t = 0.125, 0.375 and 0.75, that is used for the book's
 * repeat bounces. It gives about -0.0001 at t = 0 and exactly 0 at t = 1, so the bounce returns to
 * its start value.
 */
package com.torbedor.iReader.ui.animation;

import android.view.animation.Interpolator;

public final class BookBounceInterpolator implements Interpolator {

	@Override
	public final float getInterpolation(float t) {
		float y;
		if (t <= 0.125) {
			y = -4.611f * (t * t) + 1.857f * t - 0.0001f;
		} else if (t > 0.125 && t <= 0.375) {
			y = -5.184f * (t * t) + 2.552f * t - 0.078f;
		} else if (t > 0.375 && t <= 0.75) {
			y = -2.730f * (t * t * t) + 4.960f * (t * t) - 0.625f * t - 0.169f;
		} else {
			y = -3.264f * (t * t) + 1.712f * t + 1.552f;
		}
		return y;
	}

}
