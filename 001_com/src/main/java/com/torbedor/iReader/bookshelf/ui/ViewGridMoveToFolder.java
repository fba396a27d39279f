/*
 * A book grid with no drag or reorder logic: every touch goes straight to the base class, and it
 * reports zero items to it.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewGridMoveToFolder extends AbsViewGridBookShelf {

	public ViewGridMoveToFolder(Context context) {
		super(context);
		captureFirstItem();
	}

	public ViewGridMoveToFolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		captureFirstItem();
	}

	public ViewGridMoveToFolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		captureFirstItem();
	}

	private void captureFirstItem() {
	}

	/**
	 * All actions are forwarded unchanged; the switch has no effect on dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				break;
		}
		ret = super.dispatchTouchEvent(ev);
		return ret;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Clears the shared static cachedBottom so a value from the old size is not reused.
		BookImageFolderView.cachedBottom = -1;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected int getItemCount() {
		return 0;
	}

	@Override
	protected int getHeaderOffset() {
		return BookImageFolderView.cachedTopMargin;
	}

}
