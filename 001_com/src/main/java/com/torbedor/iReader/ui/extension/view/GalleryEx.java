/*
 * Gallery that switches items without a scroll animation and draws its children with no per-child
 * transformation.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class GalleryEx extends Gallery {
	
	public GalleryEx(Context context) {
		super(context);
		// A duration of 0 makes a selection change jump straight to the item.
		super.setAnimationDuration(0);
	}

	public GalleryEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setAnimationDuration(0);
	}

	public GalleryEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setAnimationDuration(0);
	}
	
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// Clearing the transformation and returning true makes every child draw untransformed.
		t.clear();
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
