/*
 * Holds 1.0 until t = 0.375, then follows a cubic that starts near 1.0 and gives 1.01 at t = 1.
 */
package com.torbedor.iReader.ui.animation;

import android.view.animation.Interpolator;

public final class FrameScaleYInterpolator implements Interpolator {

	@Override
	public final float getInterpolation(float t) {
		float y;
		if (t <= 0.375) {
			y = 1.0f;
		} else {
			y = 24.750f * (t * t * t) - 44.050f * (t * t) + 23.070f * t - 2.760f;
		}
		return y;
	}

}
