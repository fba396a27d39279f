/*
 * Animates a view's vertical offset by calling setTranslationY on the given view each frame,
 * leaving the Transformation untouched. Start and end offsets are resolved in initialize, which
 * the animation framework runs before the first frame.
 */
package com.torbedor.iReader.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class TranslateYAnimation extends Animation {
	private int fromYType = Animation.ABSOLUTE;
	private int toYType = Animation.ABSOLUTE;
	private float fromYValue = 0.0f;
	private float toYValue = 0.0f;
	private float startY;
	private float endY;
	private View view;

	public TranslateYAnimation(View v, float fromY, float toY) {
		view = v;
		fromYValue = fromY;
		toYValue = toY;
		fromYType = Animation.ABSOLUTE;
		toYType = Animation.ABSOLUTE;
	}

	public TranslateYAnimation(View v, int fromYType, float fromYValue,
			int toYType, float toYValue) {
		view = v;
		this.fromYValue = fromYValue;
		this.toYValue = toYValue;
		this.fromYType = fromYType;
		this.toYType = toYType;
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation transformation) {
		float dY = startY;
		if (startY != endY) {
			// Linear blend over the interpolated fraction; for example, from 0 to 100 at 0.25
			// gives 25.
			dY = startY + ((endY - startY) * interpolatedTime);
		}
		if (view != null) {
			view.setTranslationY(dY);
		}
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// For ABSOLUTE the value is used as pixels; for the relative types it is multiplied by
		// this view's height or by the parent's height.
		startY = resolveSize(fromYType, fromYValue, height, parentHeight);
		endY = resolveSize(toYType, toYValue, height, parentHeight);
	}
}
