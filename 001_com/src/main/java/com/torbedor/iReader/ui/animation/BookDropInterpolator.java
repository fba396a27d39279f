/*
 * A two-piece curve used for the first book drop. It gives 0.150 at t = 0 and 0 at t = 1, so the
 * drop ends at the start value.
 */
package com.torbedor.iReader.ui.animation;

import android.view.animation.Interpolator;

public final class BookDropInterpolator implements Interpolator {

	@Override
	public final float getInterpolation(float t) {
		float y;
		if (t <= 0.667) {
			y = -3.237f * (t * t * t) + 3.039f * (t * t) + 0.687f * t + 0.150f;
		} else {
			y = -7.897f * (t * t) + 10.162f * t - 2.265f;
		}

		return y;
	}

}
