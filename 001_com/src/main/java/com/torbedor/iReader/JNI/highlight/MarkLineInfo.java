/*
 * Four rectangles created up front so values can be written into them in place; isVerticalLayout
 * flags a vertical page layout.
 */
package com.torbedor.iReader.JNI.highlight;

import android.graphics.RectF;

/** Where a text selection starts and ends on screen: the first and last marked boxes and lines. */
public class MarkLineInfo {
	public RectF topMarkRect = new RectF();
	public RectF bottomMarkRect = new RectF();
	public RectF topLineRect = new RectF();
	public RectF bottomLineRect = new RectF();
	public boolean isVerticalLayout;
}
