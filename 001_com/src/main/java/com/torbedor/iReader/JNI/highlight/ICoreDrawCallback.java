/*
 * Contract the engine calls into while it renders a page: it hands over mark, selection and image
 * geometry and expects drawing on the canvas it passes or on the Picture from getPicture.
 */
package com.torbedor.iReader.JNI.highlight;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

/** Drawing of selections, highlights and idea marks, called by the engine while it renders a page. */
public interface ICoreDrawCallback {
	Picture getPicture();

	void setDrawVisibility(boolean visibility);

	void setPoints(PointF touchPoint, MarkLineInfo lineInfo, int showFlag);

	/**
	 * The four floats are two corners, left-top then bottom-right, in the order of the parameter
	 * names.
	 */
	void setHighlightTurnPagePoints(float l_t_x, float l_t_y, float b_r_x, float b_r_y);

	void showHighLightView();

	void hideHighLightView();

	void requestRefreshView();

	void drawDecorationAfterDrawPage(Canvas canvas);

	void correctMarkParargaphAttrBeforeDrawPage(int markType, long markId, int chapterIndex, int paragraphID, int paragraphSrcOff);

	void drawBeforeRend(Canvas c, MarkRenderDrawParam param);

	void drawAfterRend(Canvas c, MarkRenderDrawParam param);

	RectF drawActionTrigger(Canvas c, MarkRenderDrawParam param);

	RectF drawParagraphTrigger(Canvas c, MarkRenderDrawParam param);

	void drawActiveImageEffect(Canvas c, RectF imgRect);

	void drawGalleryImageEffect(Canvas canvas, RectF imgRect, int pos, int all);

	void drawSelectRend(Canvas c, RectF markRect, RectF lineRect, int lineState);
}
