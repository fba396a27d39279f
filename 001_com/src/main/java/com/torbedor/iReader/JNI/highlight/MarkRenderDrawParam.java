/*
 * Public fields with ready-made rectangles, so one object can be refilled for each marked line
 * instead of being built anew.
 */
package com.torbedor.iReader.JNI.highlight;

import android.graphics.RectF;

/** One marked line the engine asks to be drawn: the mark, its paragraph and the line box. */
public class MarkRenderDrawParam {
	public int markType;
	public long markId;
	public int chapterIndex;
	public int paragraphID;
	public int paragraphSrcOffset;
	public int lineState;
	public RectF markRect = new RectF();
	public RectF lineRect = new RectF();
}
