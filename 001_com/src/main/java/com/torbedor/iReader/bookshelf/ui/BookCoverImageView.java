/*
 * Image view for a book cover that dims itself while pressed, by setting a color-matrix filter
 * whenever the press state turns on and clearing it when it turns off.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/** 书籍封面封面View **/
public class BookCoverImageView extends ImageView {

	private ColorMatrixColorFilter pressedFilter;

	public BookCoverImageView(Context context) {
		this(context, null);
	}

	public BookCoverImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BookCoverImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPressedFilter();
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Press state is set by hand on down and cleared again if the gesture is not consumed.
		switch (me.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			break;
		}
		// If the base view does not consume the gesture, for example when it is not clickable, the
		// press set on down is cleared at once so the cover does not stay dimmed.
		boolean handled = super.onTouchEvent(me);
		if (!handled) {
			setPressed(false);
		}
		return handled;
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);

		if (pressed) {
			setColorFilter(pressedFilter);
		} else {
			clearColorFilter();
		}
	}

	private final void initPressedFilter() {
		// 这部分更改下颜色，点击的时候变暗黑
		ColorMatrix cm = new ColorMatrix();
		// Rows are red, green, blue and alpha: each color channel is scaled by 0.8 with an offset
		// of 0.7 added, and alpha passes through unchanged.
		float[] fs = { 0.8f, 0, 0, 0, 0.7f, 0, 0.8f, 0, 0, 0.7f, 0, 0, 0.8f, 0, 0.7f, 0, 0, 0, 1.0f, 0 };
		cm.set(fs);
		pressedFilter = new ColorMatrixColorFilter(cm);
	}

}
