/*
 * Draws a loading indicator in a fixed square 12 units wide. A ring is swept counterclockwise from
 * the bottom in proportion to the progress given to setRatio. From progress 0.5 on, a book outline
 * with a small label box and two page lines appears stroke by stroke, each stroke growing over its
 * own short progress window. All strokes stay dim until progress equals exactly 1. When the
 * completed flag is set, the whole figure is drawn at full alpha instead.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * Description:loading进度动画
 * <p>
 */
public class RecommendLoadingView extends ImageView {

    /**
     * 描边宽度
     */
    private static final float STROKE_WIDTH = Util.dipToPixelFloat(APP.getAppContext(), 1);
    /**
     * 细描边宽度
     */
    private static final float THIN_STROKE_WIDTH = Util.dipToPixelFloat(APP.getAppContext(), 0.5f);
    /**
     * 100%
     */
    private static final int ALPHA_FULL = 255;
    /**
     * 60%
     */
    private static final int ALPHA_DIM = 160;

    /**
     * 绘制单位尺寸
     */
    private static final int UNIT_SIZE = Util.dipToPixelRounded(APP.getAppContext(), 5);

    /**
     * All three paints share one colour. The ring and outline use a 1dp stroke, while the label
     * box and page lines use 0.5dp.
     */
    private Paint ringPaint;
    private Paint letterPaint;
    private Paint linePaint;
    private RectF ringBounds;
    private RectF tempBounds;

    private int width;
    private int height;
    private int drawWidth;
    private int drawHeight;

    private float progress;
    private float arcHalfWidth;
    private float arcHeight;

    private int letterStartX;
    private int letterStartY;
    private int letterStep;
    private int letterWidth;

    /**
     * When true, onDraw ignores progress and draws the whole ring and book at full alpha.
     */
    private boolean completed;

    public RecommendLoadingView(Context context) {
        super(context);
        initPaints(context);
    }


    public RecommendLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }


    public RecommendLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    private void initPaints(Context context){
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(STROKE_WIDTH);

        letterPaint = new Paint();
        letterPaint.setAntiAlias(true);
        letterPaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        letterPaint.setStyle(Paint.Style.STROKE);
        letterPaint.setStrokeWidth(THIN_STROKE_WIDTH);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(STROKE_WIDTH);

        // The book outline's size is 4.5 by 5.5 units. With a 10px unit this is 45 by 55 pixels.
        drawWidth = (int) (UNIT_SIZE * 4.5);
        drawHeight = (int) (UNIT_SIZE * 5.5);

        // Integer maths: with drawWidth 45, letterStartX = 90/5/2 = 9, letterWidth = 27 and
        // letterStep = 9. So the label box spans 9..36 across and 9..18 down, and the trailing
        // drawWidth*0 term adds nothing.
        letterStartX = drawWidth*2/5/2 + drawWidth*0;
        letterWidth = drawWidth*3/5;
        letterStep = letterWidth/3;
        letterStartY = letterStartX;
        // The measured size is 12 units each way. The ring's 1..10 unit bounds are shifted by 0.5
        // and 1 unit in onDraw, so the ring spans 1.5..10.5 across and 2..11 down.
        width = height = UNIT_SIZE * 12;
        ringBounds = new RectF(UNIT_SIZE, UNIT_SIZE, UNIT_SIZE * 10, UNIT_SIZE * 10);
        tempBounds = new RectF();
        // The corner arcs fit in a square 6.5dp on each side. The straight edges stop at half that
        // size so they meet the quarter arcs.
        arcHalfWidth = Util.dipToPixelFloat(getContext(),6.5f);
        arcHeight = arcHalfWidth;
    }


    @Override
    protected void onDraw(Canvas canvas) {

        if(completed){

            letterPaint.setAlpha(ALPHA_FULL);
            linePaint.setAlpha(ALPHA_FULL);

            canvas.save();
            canvas.translate((float) (0.5 * UNIT_SIZE), UNIT_SIZE);
            // Android angles run clockwise from 3 o'clock, so a start of 90 is the bottom and a
            // negative sweep runs counterclockwise.
            canvas.drawArc(ringBounds, 90, -360, false, ringPaint);
            canvas.restore();

            canvas.save();
            // Every outline coordinate below is relative to this shift of 3.7 units across and
            // 3.85 units down.
            canvas.translate((float) (3.7 * UNIT_SIZE), (float) (3.85 * UNIT_SIZE));

            canvas.drawLine(arcHalfWidth / 2, 0, drawWidth, 0, linePaint);
            canvas.drawLine(drawWidth, 0, drawWidth, drawHeight, linePaint);
            canvas.drawLine(letterStartX+letterWidth,letterStartY,letterStartX+letterWidth,letterStartY+letterStep,letterPaint);
            canvas.drawLine(drawWidth, drawHeight, arcHalfWidth/2, drawHeight, linePaint);
            canvas.drawLine(letterStartX,letterStartY+letterStep,letterStartX,letterStartY,letterPaint);
            canvas.drawLine(letterStartX, letterStartY, letterStartX+letterWidth, letterStartY, letterPaint);
            canvas.drawLine(letterStartX+letterWidth,letterStartY+letterStep,letterStartX,letterStartY+letterStep,letterPaint);

            tempBounds.set(0, drawHeight-arcHeight, arcHalfWidth, drawHeight);
            canvas.drawArc(tempBounds, 90, 90, false, linePaint);

            canvas.drawLine(0, drawHeight-arcHeight/2, 0, arcHeight/2,linePaint);

            tempBounds.set(0, 0, arcHalfWidth, arcHeight);
            canvas.drawArc(tempBounds, 180, 90, false, linePaint);

            // The two page lines sit inside the lower part of the outline, at 4.8 and 5.1 units
            // below its top edge (its height is 5.5 units).
            canvas.drawLine(arcHalfWidth/10,4.8f * UNIT_SIZE,drawWidth, 4.8f * UNIT_SIZE,letterPaint);
            canvas.drawLine(arcHalfWidth/9,5.1f * UNIT_SIZE,drawWidth, 5.1f * UNIT_SIZE,letterPaint);

            canvas.restore();

        }else {
            canvas.save();
            canvas.translate((float) (0.5 * UNIT_SIZE), UNIT_SIZE);

            // The ring is fully opaque only at exactly 1; any lower value draws at alpha 160.
            if(progress == 1){
                ringPaint.setAlpha(ALPHA_FULL);
            }else {
                ringPaint.setAlpha(ALPHA_DIM);
            }
            // The sweep grows with progress. At 0.25 it draws 90 degrees, from the bottom round to
            // the right side.
            canvas.drawArc(ringBounds, 90, -360 * progress, false, ringPaint);
            canvas.restore();

            // Below 0.5 only the ring is drawn; the book strokes start after this point.
            if (progress < 0.5f) {
                return;
            }

            canvas.save();
            canvas.translate((float) (3.7 * UNIT_SIZE), (float) (3.85 * UNIT_SIZE));

            if(progress == 1){
                letterPaint.setAlpha(ALPHA_FULL);
                linePaint.setAlpha(ALPHA_FULL);
            }else {
                letterPaint.setAlpha(ALPHA_DIM);
                linePaint.setAlpha(ALPHA_DIM);
            }

            // Windows: the top edge grows over 0.5–0.55, the right edge and label box top over
            // 0.55–0.6, and the label box's right side over 0.58–0.6. Past each window the stroke
            // is drawn at full length.
            if(progress > 0.5f){
                if(progress >= 0.55){
                    canvas.drawLine(arcHalfWidth / 2, 0, drawWidth, 0, linePaint);
                }else {
                    canvas.drawLine(arcHalfWidth / 2, 0, (int) (arcHalfWidth / 2 + drawWidth * 10 * (progress - 0.5f)), 0, linePaint);
                }
            }

            if(progress > 0.55f){
                if(progress >= 0.6){
                    canvas.drawLine(drawWidth, 0, drawWidth, drawHeight, linePaint);
                }else {
                    canvas.drawLine(drawWidth, 0, drawWidth, (int) (drawHeight * 10 * (progress - 0.55)), linePaint);
                }

                if(progress >= 0.58){
                    canvas.drawLine(letterStartX,letterStartY,letterStartX+letterWidth,letterStartY,letterPaint);
                }else {
                    canvas.drawLine(letterStartX,letterStartY, letterStartX + letterWidth * 10 * (progress - 0.55f),letterStartY,letterPaint);
                }

                if(progress >= 0.6){
                    canvas.drawLine(letterStartX+letterWidth,letterStartY,letterStartX+letterWidth,letterStartY+letterStep,letterPaint);
                }else {
                    if(progress >= 0.58){
                        canvas.drawLine(letterStartX+letterWidth,letterStartY,letterStartX+letterWidth,(float) (letterStartY+letterStep * 10 * (progress-0.58)),letterPaint);
                    }
                }
            }

            // The bottom edge retracts from the right over 0.6–0.64: at 0.62 the factor
            // (0.02/0.04) puts its end halfway toward arcHalfWidth/2. Then the lower-left arc
            // sweeps 90*100*(p-0.64), reaching 90 degrees at 0.65.
            if(progress > 0.6f){
                if(progress >= 0.65){
                    canvas.drawLine(drawWidth, drawHeight, arcHalfWidth / 2, drawHeight, linePaint);

                    tempBounds.set(0, drawHeight-arcHeight, arcHalfWidth, drawHeight);
                    canvas.drawArc(tempBounds, 90, 90, false, linePaint);
                }else {
                    if(progress < 0.64){
                        canvas.drawLine(drawWidth, drawHeight, (int) (drawWidth - (drawWidth - arcHalfWidth/2) * (progress - 0.6) / 0.04) , drawHeight, linePaint);
                    }else if (progress >= 0.64f){

                        canvas.drawLine(drawWidth, drawHeight, arcHalfWidth / 2, drawHeight, linePaint);

                        tempBounds.set(0, drawHeight-arcHeight, arcHalfWidth, drawHeight);
                        canvas.drawArc(tempBounds, 90, (float) (90 * 100 * (progress - 0.64)), false, linePaint);
                    }

                }

                // The label box's bottom side grows leftward from 0.6, and its left side grows
                // upward over 0.63–0.65.
                if(progress >= 0.63){
                    canvas.drawLine(letterStartX+letterWidth,letterStartY + letterStep,letterStartX,letterStartY + letterStep,letterPaint);
                }else {
                    canvas.drawLine(letterStartX + letterWidth,letterStartY + letterStep, (float) (letterStartX+letterWidth - letterWidth * 10 * (progress - 0.6)),letterStartY + letterStep,letterPaint);
                }

                if(progress >= 0.65f){
                    canvas.drawLine(letterStartX,letterStartY + letterStep,letterStartX,letterStartY,letterPaint);
                }else {
                    if(progress >= 0.63){
                        canvas.drawLine(letterStartX,letterStartY + letterStep,letterStartX,(float) (letterStartY+letterStep - letterStep * 10 * (progress - 0.63)),letterPaint);
                    }
                }
            }

            // The left edge rises from the bottom after 0.65. Above 0.69 the upper-left arc sweeps
            // 90*100*(p-0.69) degrees, reaching 90 degrees at 0.7.
            if(progress > 0.65f){

                if(progress >= 0.7f){
                    canvas.drawLine(0, drawHeight-arcHeight/2, 0, arcHeight/2,linePaint);
                    tempBounds.set(0, 0, arcHalfWidth, arcHeight);
                    canvas.drawArc(tempBounds, 180, 90, false, linePaint);
                } else {

                    if(progress < 0.69f){
                        canvas.drawLine(0, drawHeight-arcHeight/2, 0, (float) (drawHeight-arcHeight/2 - (drawHeight-arcHeight/2 - arcHeight/2) * 10 * (progress - 0.61)),linePaint);
                    }

                    if(progress > 0.69f){
                        canvas.drawLine(0, drawHeight-arcHeight/2, 0, arcHeight/2,linePaint);
                        tempBounds.set(0, 0, arcHalfWidth, arcHeight);
                        canvas.drawArc(tempBounds, 180, (float) (90 * 100 * (progress - 0.69)), false, linePaint);
                    }
                }

            }

            // The first page line grows over 0.7–0.75 by the factor 20*(p-0.7). At 0.725 it
            // reaches half of its span from arcHalfWidth/10 to drawWidth.
            if(progress > 0.7f){
                if(progress >= 0.75){
                    canvas.drawLine(arcHalfWidth/10,4.8f * UNIT_SIZE,drawWidth, 4.8f * UNIT_SIZE,letterPaint);
                }else {
                    canvas.drawLine(arcHalfWidth / 10, 4.8f * UNIT_SIZE, (int) (arcHalfWidth / 10 + (drawWidth - arcHalfWidth / 10) * 2 * 10 * (progress - 0.7)), 4.8f * UNIT_SIZE, letterPaint);
                }
            }

            // The second page line grows the same way over 0.79–0.84, leaving a gap in progress
            // after the first line finishes.
            if(progress > 0.79f){
                if(progress >= 0.84f){
                    canvas.drawLine(arcHalfWidth/9,5.1f * UNIT_SIZE,drawWidth, 5.1f * UNIT_SIZE,letterPaint);
                }else {
                    canvas.drawLine(arcHalfWidth / 9, 5.1f * UNIT_SIZE, (int) (arcHalfWidth / 10 + (drawWidth - arcHalfWidth / 10) * 2 * 10 * (progress - 0.79)), 5.1f * UNIT_SIZE, letterPaint);
                }
            }

            canvas.restore();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs from the parent are ignored; the size is always the fixed square set
        // in initPaints.
        setMeasuredDimension(width, height);
    }

    /**
     * Only stores the value and does not request a redraw, so the new frame shows on the next
     * draw. Values of 0.5 and above reveal the book, and exactly 1 switches to full alpha.
     */
    public void setRatio(float ratio) {
        progress = ratio;

    }
}
