/*
 * Implemented by the rendering view. The engine calls requestRender to redraw, and clrShap,
 * addRectF and delRectF to manage a set of shape rectangles on the view.
 */
package com.torbedor.iReader.JNI.ui;

import android.graphics.RectF;

/** The view the engine renders pages into: it asks it to redraw and marks shape regions on it. */
public interface JNIGLRender {
	void requestRender();

	void clrShap();

	void addRectF(RectF rect);

	void delRectF(RectF rect);
}
