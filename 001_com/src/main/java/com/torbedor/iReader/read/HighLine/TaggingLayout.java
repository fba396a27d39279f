/*
 * A LinearLayout that paints a nine-patch speech bubble behind its children, with a small triangle
 * pointer on either its top or bottom edge. Call setTriangle before setPadding and drawing,
 * because both read the pointer direction to reserve triangleHeight on the pointer side. The
 * bitmaps are fetched from VolleyLoader at construction. recycle releases the two triangle bitmaps
 * when the view is discarded.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.widget.LinearLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

public class TaggingLayout extends LinearLayout {
	
	private boolean triangleDown;
	private int triangleX;
	private int edgeMargin;
	private int triangleWidth;
	private int triangleHeight;
	
	private NinePatch bubbleNinePatch;
	private Bitmap triangleDownBitmap;
	private Bitmap triangleOnBitmap;
	private Rect drawingRect;
	
	public TaggingLayout(Context context) {
		super(context);
		initResources(context);
	}
	
	private void initResources(Context context) {
		triangleDownBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.magnifier_triangle_down);
		triangleOnBitmap = VolleyLoader.getInstance().get(getContext(),R.drawable.magnifier_triangle_on);
	
		Bitmap bubbleBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.tagging);
		byte [ ] chunk = bubbleBitmap.getNinePatchChunk(); 
		drawingRect = new Rect();
		
		bubbleNinePatch = new NinePatch(bubbleBitmap, chunk, null);
		// The 10dp margin keeps the pointer from being drawn right against the bubble's left or
		// right edge.
		edgeMargin = Util.dipToPixel(context, 10);
		triangleWidth = triangleDownBitmap.getWidth();
		triangleHeight = triangleDownBitmap.getHeight();
	}
	
	public void setTriangle(int x, boolean down) {
		triangleX = x;
		triangleDown = down;
	}
	@Override
	public void setPadding(int left,int top,int right,int bottom) {
		if (!triangleDown) {
			// Pointing up, the caller's top is replaced by bottom plus triangleHeight. For
			// example, bottom 8 and triangleHeight 12 give top 20 and bottom 8.
			top = bottom + triangleHeight;
		}
		else {
			// Pointing down, bottom becomes top plus triangleHeight, so children stay clear of the
			// pointer strip.
			bottom = top + triangleHeight;
		}
		super.setPadding(left, top, right, bottom);
	}
	
	public int getTriangleWidth() {
		return triangleWidth;
	}
	
	public int getTriangleHeight() {
		return triangleHeight;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		getDrawingRect(drawingRect);
		// The bubble is shrunk on the pointer side so that the triangle has room outside it.
		if (!triangleDown)
			drawingRect.top = drawingRect.top + triangleHeight;
		else 
			drawingRect.bottom = drawingRect.bottom - triangleHeight;
		bubbleNinePatch.draw(canvas, drawingRect);
		super.onDraw(canvas);
		int drawingWidth = drawingRect.width();
		// This clamps the pointer inside the bubble and writes the result back into triangleX.
		// With width 300, margin 30 and triangle width 20, x = 270 becomes 250. A negative x
		// becomes edgeMargin.
		if (triangleX + triangleDownBitmap.getWidth() > drawingWidth - edgeMargin) {
			triangleX = drawingWidth - edgeMargin - triangleDownBitmap.getWidth();
		}
		else if (triangleX < 0)
			triangleX = edgeMargin;
		// The -4 and +3 offsets make the triangle overlap the bubble's edge by a few pixels.
		if (triangleDown)
			canvas.drawBitmap(triangleDownBitmap, triangleX, drawingRect.bottom-4, null);
		else
		    canvas.drawBitmap(triangleOnBitmap, triangleX, drawingRect.top - triangleHeight + 3, null);
	}
	public void recycle(){
		// Only the triangle bitmaps are recycled; the bubble bitmap is not.
		if (!BitmapUtil.isInvalid(triangleDownBitmap))
			triangleDownBitmap.recycle();
		if (!BitmapUtil.isInvalid(triangleOnBitmap))
			triangleOnBitmap.recycle();
	}
}
