/*
 * A three-piece curve for the circle's horizontal scale, split at t = 0.125 and 0.75. It gives 1.0
 * at both t = 0 and t = 1, so the circle ends at full width.
 */
package com.torbedor.iReader.ui.animation;

import android.view.animation.Interpolator;

public final class FrameScaleXInterpolator implements Interpolator {

	@Override
	public final float getInterpolation(float t) {
		float y;
		if (t <= 0.125) {
			y = 5.120f * (t * t) - 2.240f * t + 1.0f;
		} else if (t <= 0.75) {
			y = 2.120f * (t * t * t) - 7.840f * (t * t) + 4.590f * t + 0.070f;
		} else {
			y = 5.760f * (t * t) - 6.080f * t + 1.320f;
		}

		return y;
	}

}
