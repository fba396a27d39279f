/*
 * Custom view that draws a scan overlay around the camera framing rectangle. It draws a dimmed
 * mask outside the rectangle, L-shaped marks at its four corners and, when animated, a horizontal
 * line that steps down the frame on each draw. The rectangle comes from CameraManager on the first
 * draw that gets one and is then kept. setDrawMode switches drawing and the line on or off and
 * requests a redraw.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;

import barcode.CameraManager;

public final class ViewfinderView extends View {

	private int              pointCount;
	private int              scanLineY    = 1;
	private static final int CORNER_WIDTH = 6;

	/**
	 * Static, so the display density is shared by every instance and reset by each constructor.
	 */
	private static float       density;
	public static final long   ANIMATION_DELAY     = 30L;

	private final int          maskColor;

	private final int          cornerColor;

	private static final int[] SCANNER_ALPHA      = { 0, 128, 255, 128 };

	private int                cornerLength;


	private Paint              paint;

	private Rect               frameRect;

	public boolean             enabled;
	private boolean            drawEnabled        = true;
	private boolean            laserAnimated      = true;
	
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources resources = getResources();
		paint = new Paint();
		density = resources.getDisplayMetrics().density;
		pointCount = 0;
		// The corner arm length scales with density, e.g. 40 px at density 2, while CORNER_WIDTH
		// stays 6 px.
		cornerLength = (int) (20 * density);

		maskColor = resources.getColor(R.color.barcode_viewfinder_mask_color);
		cornerColor = resources.getColor(R.color.barcode_corner_color);

	}

	@Override
	public void onDraw(Canvas canvas) {
		if (!drawEnabled)
			return;
		
		// Cached once non-null, so later changes to the framing rectangle are not picked up by
		// this view.
		if(frameRect==null){
			frameRect = CameraManager.get().getFramingRect();
		}
		
		if (frameRect == null) {
			return;
		}

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Four rectangles cover the canvas above, left of, right of and below the frame, leaving
		// the frame itself unmasked.
		paint.setColor(maskColor);
		canvas.drawRect(0, 0, width, frameRect.top, paint);
		canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, paint);
		canvas.drawRect(frameRect.right, frameRect.top, width, frameRect.bottom, paint);
		canvas.drawRect(0, frameRect.bottom, width, height, paint);

		paint.setColor(cornerColor);

		// Each corner gets two bars, one horizontal and one vertical, each cornerLength long and
		// CORNER_WIDTH thick.
		canvas.drawRect(frameRect.left, frameRect.top, frameRect.left + cornerLength, frameRect.top + CORNER_WIDTH, paint);
		canvas.drawRect(frameRect.left, frameRect.top, frameRect.left + CORNER_WIDTH, frameRect.top + cornerLength, paint);
		canvas.drawRect(frameRect.right - cornerLength, frameRect.top, frameRect.right, frameRect.top + CORNER_WIDTH, paint);
		canvas.drawRect(frameRect.right - CORNER_WIDTH, frameRect.top, frameRect.right, frameRect.top + cornerLength, paint);
		canvas.drawRect(frameRect.left, frameRect.bottom - CORNER_WIDTH, frameRect.left + cornerLength, frameRect.bottom, paint);
		canvas.drawRect(frameRect.left, frameRect.bottom - cornerLength, frameRect.left + CORNER_WIDTH, frameRect.bottom, paint);
		canvas.drawRect(frameRect.right - cornerLength, frameRect.bottom - CORNER_WIDTH, frameRect.right, frameRect.bottom, paint);
		canvas.drawRect(frameRect.right - CORNER_WIDTH, frameRect.bottom - cornerLength, frameRect.right, frameRect.bottom, paint);

		if (laserAnimated) {

			// moving scan line, wraps back to the top of the frame
			canvas.drawRect(frameRect.left + cornerLength/2, frameRect.top + scanLineY - 2, frameRect.right -cornerLength/2 , frameRect.top + scanLineY + 2, paint);
			int mHeight = frameRect.bottom - frameRect.top;
			// The line is 4 px tall, drawn in the corner color, and advances 5 dp per draw. At
			// density 2 with a 500 px frame it is drawn at 1, 11, ... 491; the next step gives
			// 501, which is at least 499, so it resets to 1.
			scanLineY += (int) (5 * density);
			if (scanLineY >= mHeight - 1)
				scanLineY = 1;
		}

	}

	
	public void setDrawMode(boolean draw,boolean animated){
		drawEnabled = draw;
		laserAnimated = animated;
		invalidate();
	}
}
