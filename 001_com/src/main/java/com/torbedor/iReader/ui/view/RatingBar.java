/*
 * Draws a row of numStars star bitmaps from left to right. Positions below the whole-number rating
 * use the filled bitmap, and the others use the gray one. Setters reject invalid values. Size
 * changes request a layout, and a rating change only redraws.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class RatingBar extends View {
    private int numStars = 5;
    /**
     * Stored as a whole number. setRating truncates, so 3.7 shows 3 filled stars, and getRating
     * returns 3.0.
     */
    private int rating;
    /**
     * The gap in pixels between stars. It is 0 until setStepSize gets a positive value.
     */
    private float stepSize;

    private Bitmap starBitmap;
    private Bitmap gapStarBitmap;
    private Rect starRect;

    /**
     * Each star is drawn 12 dp wide. The height fills the view between top and bottom padding.
     */
    private int starSize; // size of a star

    public RatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public RatingBar(Context context) {
        this(context,null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    private void init(Context context){
        starBitmap = VolleyLoader.getInstance().get(context,
                R.drawable.rating_2);
        gapStarBitmap = VolleyLoader.getInstance().get(context,
                R.drawable.rating_2_gray);
        starRect = new Rect();
        starSize = Util.dipToPixel(context,12);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width is the bitmap width times the star count plus one gap between each pair of
        // stars. The height is fixed at 14 dp.
        int width = (int) (starBitmap.getWidth() * numStars + stepSize * (numStars - 1));
        int height = Util.dipToPixel(getContext(), 14);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStars(canvas);
    }


    public void setNumStars(int numStars) {
        if (numStars > 0) {
            this.numStars = numStars;
            requestLayout();
        }
    }

    public void setRating(float rating) {
        if (rating < 0){
            return;
        }
        this.rating = (int) rating;
        invalidate();
    }
    public float getRating(){
        return rating;
    }

    public void setStepSize(float stepSize) {
        if (stepSize <= 0){
            return;
        }
        this.stepSize = stepSize;
        requestLayout();
    }

    private void drawStars(Canvas canvas) {
        int left;
        int right;
        int top;
        int bottom;
        for (int i=0;i<numStars;i++){
            // Star i starts i steps of star size plus gap from the left padding. With 24 px stars
            // and a 6 px gap, star 2 starts 60 px in.
            left = (int) (getPaddingLeft() + i * (starSize + stepSize));
            right = left + starSize;
            top = getPaddingTop();
            bottom = getHeight() - getPaddingBottom();

            starRect.set(left,top,right,bottom);

            if (i < rating){
                canvas.drawBitmap(starBitmap,null,starRect,null);
            }else {
                canvas.drawBitmap(gapStarBitmap,null,starRect,null);
            }
        }
    }
}
