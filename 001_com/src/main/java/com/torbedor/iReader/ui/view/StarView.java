/*
 * Draws a row of star bitmaps (full, half or empty) to show a score. setScore turns a score into
 * fullStars and hasHalf, onMeasure sizes the view from starCount, starSize and starSpacing, and
 * onDraw draws the stars left to right. setScore reads starCount at call time, so a later
 * setMaxStar changes the number of stars drawn without recomputing fullStars.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

/**
 * 以星星的形式表现分数,可代替ratingbar
 */
public class StarView extends View {

    private Paint paint;
    private Bitmap unpressBitmap, halfBitmap, pressBitmap;
    /**
     * The full area of the empty-star bitmap, used as the source rect for all three bitmaps.
     */
    private Rect srcRect;
    private boolean hasHalf;
    private float currentScore, totalScore = 10;

    private int starSpacing, starSize;
    /**
     * 最多星星数
     */
    private int starCount;
    /**
     * 满星数
     */
    private int fullStars;

    public StarView(Context context) {
        this(context, null);
    }

    public StarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        starSpacing = Util.dipToPixel(getContext(), 1);
        starSize = Util.dipToPixel(getContext(), 20);
        unpressBitmap = VolleyLoader.getInstance().get(getContext(),
                R.drawable.book_detail_rating_unpress);
        halfBitmap = VolleyLoader.getInstance().get(getContext(),
                R.drawable.book_detail_rating_half);
        pressBitmap = VolleyLoader.getInstance().get(getContext(),
                R.drawable.book_detail_rating_press);
        srcRect = new Rect(0, 0, unpressBitmap.getWidth(), unpressBitmap.getHeight());
        starCount = 5;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When starCount is 0 the view is measured as empty.
        if (starCount != 0) {
            // Five stars of 20 dp with 1 dp gaps give 5*20 + 4*1 = 104 dp; horizontal padding and
            // the offered measure specs are not taken into account.
            int width = starCount * starSize + (starCount - 1) * starSpacing;
            setMeasuredDimension(width, starSize + getPaddingTop() + getPaddingBottom());
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF destRectF;
        for (int i = 0; i < starCount; i++) {
            // Stars start at x = 0; left padding is not added.
            int left = i * (starSize + starSpacing);
            destRectF = new RectF(left, getPaddingTop(), left + starSize, getPaddingTop() + starSize);
            if (fullStars > i) {
                canvas.drawBitmap(pressBitmap, srcRect, destRectF, paint);
            } else {
                // The half star is drawn only at index fullStars, directly after the last full
                // star.
                canvas.drawBitmap(hasHalf&&fullStars == i ? halfBitmap : unpressBitmap, srcRect, destRectF, paint);
            }
        }
    }

    /**
     * 每颗星星绘制宽度
     */
    public void setStarWidth(int width) {
        // requestLayout is needed because the measured width depends on starSize.
        starSize = width;
        requestLayout();
    }

    public void setScore(float totalscore, float score) {

        // Score per star: a total of 10 over 5 stars gives 2.
        float perPic = totalscore / starCount;
        totalScore = totalscore;
        currentScore = score;
        // Truncates, so a score of 7.3 gives 3 full stars.
        fullStars = (int) (currentScore / perPic);
        // The remainder is rounded before the test: for 7.3 it is 1.3, which rounds to 1, and 1 >=
        // 1 gives a half star; for 6.4 it is 0.4, which rounds to 0, so no half star.
        hasHalf = Math.round(currentScore - fullStars * perPic) >= perPic / 2;
        invalidate();
    }

    /**
     * 设置最多星星数
     */
    public void setMaxStar(int starCount) {
        // Only stores the count; it neither requests layout nor redraws, and fullStars is left as
        // it was.
        this.starCount = starCount;
    }
}
