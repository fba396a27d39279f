package com.torbedor.iReader.ui.general;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * Fills the bounds with a rounded background and strokes a frame whose four sides can be turned on
 * or off one by one; the inner RectShape is never drawn, because draw is overridden.
 */
public class RoundRectDrawable extends ShapeDrawable {
	 /**
	  * Bit flags for the frame sides; frameFlags is any OR of them, where ALL draws every side
	  * and, with a radius set, the arcs too.
	  */
	 private static final int BOTTOM = (1 << 0);
	    private static final int RIGHT = (1 << 1);
	    private static final int TOP = (1 << 2);
	    private static final int LEFT = (1 << 3);
	    private static final int ALL = (BOTTOM | RIGHT | TOP | LEFT);
	    private static final int NONE = 0;

	    private Paint paint;
	    private float cornerRadiusX, cornerRadiusY;
	    private int frameFlags = ALL;
	    // color for frame(outer)
	    private int frameColor = Color.rgb(223, 223, 223);
	    // color for the inner back groound
	    private int backgroundColor = Color.BLACK;

    /**
     * rx and ry are corner radii in pixels and are used for the background and for the framed
     * corners; a stroke width of 0 gives a hairline frame one pixel wide whatever the scale.
     */
    public RoundRectDrawable(float rx, float ry,int color) {
        super(new RectShape());
        paint = new Paint();
        cornerRadiusX = rx;
        cornerRadiusY = ry;
        backgroundColor = color;
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0);
    }
    
    public RoundRectDrawable(int color) {
		this(0,0,color);
	}

    /**
     * add or remove all the four frame lines; to show only some of the lines
     * use {@link #setHasFrame(boolean, boolean, boolean, boolean)}
     * @param has whether all four lines are shown
     */
    public void setHasFrame(boolean has){
        frameFlags = has ? ALL : NONE;
        invalidateSelf();
    }

    /**
     * set whether the four frame line should or not show
     * @param left whether set left line or not
     * @param top whether set top line or not
     * @param right whether set right line or not
     * @param bottom whether set bottom line or not
     */
    public void setHasFrame(boolean left,boolean top,boolean right,boolean bottom){
        // Starts from NONE so sides set by earlier calls don't stay on; if all four are true the
        // result equals ALL and the rounded frame path is used.
        frameFlags = NONE;
        if(left) frameFlags |= LEFT;
        if(top) frameFlags |= TOP;
        if(right) frameFlags |= RIGHT;
        if(bottom) frameFlags |= BOTTOM;
        invalidateSelf();
    }

    public void setFrameColor(int frameColor) {
        this.frameColor = frameColor;
        invalidateSelf();
    }

    public void setBackgroundColor(int bGColor) {
		backgroundColor = bGColor;
		invalidateSelf();
	}

    @Override
    public void draw(Canvas canvas) {
        //paint background
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        RectF bgRect = new RectF();
        bgRect.set(this.getBounds());
        canvas.drawRoundRect(bgRect, cornerRadiusX, cornerRadiusY, paint);

        //paint four frame line
        if(frameFlags != NONE){
            paint.setColor(frameColor);
            paint.setStyle(Paint.Style.STROKE);

            Rect frameRect = new Rect();
            frameRect.set(this.getBounds());
            // draw arcs and lines
            if(frameFlags == ALL){
                // With no radius, the right and bottom lines sit at right-1 and bottom-1, since
                // Rect's right and bottom are exclusive and a line at that edge would fall outside
                // the bounds.
                if(cornerRadiusX == 0 && cornerRadiusY == 0){
                    canvas.drawLine(frameRect.left, frameRect.top, frameRect.left, frameRect.bottom, paint);
                    canvas.drawLine(frameRect.left, frameRect.top,  frameRect.right, frameRect.top, paint);
                    canvas.drawLine(frameRect.right-1, frameRect.top, frameRect.right-1, frameRect.bottom, paint);
                    canvas.drawLine(frameRect.left, frameRect.bottom-1, frameRect.right, frameRect.bottom-1, paint);
                }else{
                    // Each corner arc fits in an oval twice the radius; for example rx=8 and ry=8
                    // give a 16x16 box at each corner, and the straight sides stop 8 px short of
                    // each corner.
                    float ovalDiameterWidth = cornerRadiusX * 2;
                    float ovalDiameterHeight = cornerRadiusY * 2;

                    // draw left line and top-left arc
                    RectF left_top_arcRectF = new RectF();
                    canvas.drawLine(frameRect.left, frameRect.top + cornerRadiusY, frameRect.left, frameRect.bottom - cornerRadiusY, paint);
                    left_top_arcRectF.set(frameRect.left, frameRect.top, frameRect.left + ovalDiameterWidth, frameRect.top + ovalDiameterHeight);
                    // Start angles go clockwise from the +x axis: 180 is the top-left, 270 the
                    // top-right, 0 the bottom-right and 90 the bottom-left, each sweeping 90
                    // degrees.
                    canvas.drawArc(left_top_arcRectF, 180, 90, false, paint);

                    // draw top line and top-right arc
                    canvas.drawLine(frameRect.left + cornerRadiusX, frameRect.top, frameRect.right - cornerRadiusX, frameRect.top, paint);
                    left_top_arcRectF.set(frameRect.right - ovalDiameterWidth, frameRect.top, frameRect.right, frameRect.top + ovalDiameterHeight);
                    canvas.drawArc(left_top_arcRectF, 270, 90, false, paint);

                    // draw right line and bottom-right arc
                    canvas.drawLine(frameRect.right - 1, frameRect.top + cornerRadiusY, frameRect.right - 1, frameRect.bottom - cornerRadiusY, paint);
                    left_top_arcRectF.set(frameRect.right - ovalDiameterWidth, frameRect.bottom - ovalDiameterHeight, frameRect.right, frameRect.bottom);
                    canvas.drawArc(left_top_arcRectF, 0, 90, false, paint);

                    // draw bottom line and bottom-left arc
                    canvas.drawLine(frameRect.left + cornerRadiusX, frameRect.bottom - 1, frameRect.right - cornerRadiusX, frameRect.bottom - 1, paint);
                    left_top_arcRectF.set(frameRect.left, frameRect.bottom - ovalDiameterHeight, frameRect.left + ovalDiameterWidth, frameRect.bottom);
                    canvas.drawArc(left_top_arcRectF, 90, 90, false, paint);
                }
            }
            // draw single line but not four whole frame line
            else{
                // A partial frame never draws arcs, so with a radius set the straight lines cross
                // the rounded corners of the background.
                if((frameFlags & LEFT) == LEFT) canvas.drawLine(frameRect.left, frameRect.top, frameRect.left, frameRect.bottom, paint);
                if((frameFlags & TOP) == TOP) canvas.drawLine(frameRect.left, frameRect.top,  frameRect.right, frameRect.top, paint);
                if((frameFlags & RIGHT) == RIGHT) canvas.drawLine(frameRect.right-1, frameRect.top, frameRect.right-1, frameRect.bottom, paint);
                if((frameFlags & BOTTOM) == BOTTOM) canvas.drawLine(frameRect.left, frameRect.bottom-1, frameRect.right, frameRect.bottom-1, paint);
            }
        }
    }

    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { // no op
    }

    @Override
    public int getOpacity() {
        // Reports 255, which is not a PixelFormat constant, so callers that compare it against
        // OPAQUE or TRANSLUCENT match neither.
        return 255;
    }
    
    @Override
    public Drawable mutate() {
		// Frame flags, frame colour and alpha are held per instance, so this drawable itself is
		// returned after the shared shape state is made mutable.
		return super.mutate();
	}
}
