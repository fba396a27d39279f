/*
 * Draws a header of up to four overlapping book covers over a background, fading each image in as
 * it arrives. setDrawable stores an image in slot 0–4, slot 4 being the full-view background, and
 * calls animateItem, which restarts a 500 ms animation. onDraw sets each slot's alpha from
 * progress plus that slot's offset in alphas. Sizes and positions come from the screen width in
 * init, and layoutByCount centers fewer covers.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ViewHeadDetail extends AppCompatImageView {
    /**
     * Horizontal margin added in onDraw and subtracted in layoutByCount; it is computed once, when
     * the class loads.
     */
    private final static int SIDE_PADDING = Util.dipToPixelRounded(APP.getAppContext(), 20);

    private float progress;
    private ProgressAnimation animation = new ProgressAnimation();
    private float unitWidth;
    private Paint paint;
    private Bitmap backgroundBitmap;
    private float backgroundX;
    public float contentHeight;
    private Rect bounds;
    private float firstY, secondY, thirdY, fourthY;

    private float firstWidth, firstHeight;
    private float secondWidth, secondHeight;
    private float thirdWidth, thirdHeight;
    private float fourthWidth, fourthHeight;
    private float spacing, smallSpacing;
    /**
     * Per-slot fade offsets: -1 means the slot has never been animated, 0 means it started with
     * the current animation, and 1 or more means it is fully opaque.
     */
    private float[] alphas = {-1, -1, -1, -1, -1};
    private float screenWidth; // 屏幕宽度
    private int startX; // 左侧开始的位置
    private Map<Integer, String> drawableTags = new HashMap<>();

    private BitmapDrawable drawableOne, drawableTwo, drawableThree, drawableFour, drawableFive;

    public ViewHeadDetail(Context context) {
        super(context);
        init(context);
    }

    public ViewHeadDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewHeadDetail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();

        screenWidth = DeviceInfor.DisplayWidth(); // 获取屏幕宽度
        // Worked for a 1080px screen with 60px padding: unitWidth = 960/4.125 ≈ 232.7, covers 1
        // and 3 ≈ 261.8×348.2, covers 2 and 4 16% larger ≈ 303.7×403.9, spacing 64, smallSpacing ≈
        // 29.1, contentHeight ≈ 572.2.
        unitWidth = (screenWidth - (SIDE_PADDING << 1)) / 4.125f;

        firstWidth = thirdWidth = unitWidth * 1.125f;
        firstHeight = thirdHeight = firstWidth * 1.33f;
        spacing = unitWidth * 44f / 160;
        smallSpacing = spacing * 5f / 11;
        secondWidth = fourthWidth = firstWidth * 1.16f;
        secondHeight = fourthHeight = firstHeight * 1.16f;
        contentHeight = fourthHeight * 8.5f / 6;
        // Covers are bottom-aligned at contentHeight; in that example the smaller ones sit at y ≈
        // 224 and the larger ones at y ≈ 168.3.
        thirdY = firstY = contentHeight - thirdHeight;
        fourthY = secondY = contentHeight - fourthHeight;

        backgroundBitmap = VolleyLoader.getInstance().get(context, R.drawable.booklist_detail_head_bg);
        if (backgroundBitmap != null) {
            backgroundX = (screenWidth - backgroundBitmap.getWidth()) / 2;
        }
    }

    /**
     * Moves every cover and contentHeight by offset; the new height reaches the view's size only
     * at the next measure.
     */
    public void offsetLayout(int offset) {
        firstY += offset;
        secondY += offset;
        thirdY += offset;
        fourthY += offset;
        contentHeight += offset;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new Rect(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The solid fill and bitmap are drawn until the slot-4 image has fully faded in. After
        // reset, progress is 1 and alphas[4] is -1, so the sum of 0 keeps them showing.
        if (backgroundBitmap != null && (progress + alphas[4]) < 1) {
            paint.setARGB(255, 238, 110, 89);
            canvas.drawRect(bounds, paint);
            // The bitmap's top sits 1.5 bitmap heights above the bottom of the cover area, using
            // integer division on the height.
            canvas.drawBitmap(backgroundBitmap, backgroundX, contentHeight - (backgroundBitmap.getHeight() * 3 / 2), paint);
        }

        if (drawableFive != null) {
            if ((progress + alphas[4]) > 1) {
                drawableFive.setAlpha(255);
            } else {
                // Alpha is progress plus the slot offset, scaled to 0–255 and clamped at 255 once
                // the sum exceeds 1.
                drawableFive.setAlpha((int) ((progress + alphas[4]) * 255));
            }
            drawableFive.setBounds(0, 0, getWidth(), getHeight());
            drawableFive.draw(canvas);
        }

        canvas.translate(SIDE_PADDING + startX, 0);
        canvas.save();
        // 第四个书 concordanceRight
        if (drawableFour != null) {
            canvas.save();
            // Each cover starts where the previous one ends, minus an overlap: spacing between
            // covers 1–2 and 3–4, and smallSpacing between 2–3. In the example this gives x ≈
            // 197.8, 472.4 and 670.2.
            float x = firstWidth + secondWidth + thirdWidth - smallSpacing - 2 * spacing;
            canvas.translate(x, fourthY);
            drawableFour.setBounds(0, 0, (int) fourthWidth, (int) fourthHeight);
            if ((progress + alphas[3]) > 1) {
                drawableFour.setAlpha(255);
            } else {
                drawableFour.setAlpha((int) ((progress + alphas[3]) * 255));
            }
            drawableFour.draw(canvas);
            canvas.restore();
        }

        // 第三个书 concordanceMiddleRight
        if (drawableThree != null) {
            canvas.save();
            float x = firstWidth + secondWidth - smallSpacing - spacing;
            canvas.translate(x, thirdY);
            drawableThree.setBounds(0, 0, (int) thirdWidth, (int) thirdHeight);
            if ((progress + alphas[2]) > 1) {
                drawableThree.setAlpha(255);
            } else {
                drawableThree.setAlpha((int) ((progress + alphas[2]) * 255));
            }
            drawableThree.draw(canvas);
            canvas.restore();
        }

        // 第二个书 concordanceMiddleLeft
        if (drawableTwo != null) {
            canvas.save();
            float x = firstWidth - spacing;
            canvas.translate(x, secondY);
            drawableTwo.setBounds(0, 0, (int) secondWidth, (int) secondHeight);
            if ((progress + alphas[1]) > 1) {
                drawableTwo.setAlpha(255);
            } else {
                drawableTwo.setAlpha((int) ((progress + alphas[1]) * 255));
            }
            drawableTwo.draw(canvas);
            canvas.restore();
        }

        // 第一个书 concordanceLeft
        if (drawableOne != null) {
            canvas.save();
            canvas.translate(0, firstY);
            drawableOne.setBounds(0, 0, (int) firstWidth, (int) firstHeight);
            if ((progress + alphas[0]) > 1) {
                drawableOne.setAlpha(255);
            } else {
                drawableOne.setAlpha((int) ((progress + alphas[0]) * 255));
            }

            drawableOne.draw(canvas);
            canvas.restore();
        }

        canvas.restore();
    }

    /**
     * i is expected to be 0–4; every new image starts a fade through animateItem.
     */
    public void setDrawable(int i, BitmapDrawable drawable) {
        switch (i) {
            case 0:
                // 第一个书 concordanceLeft
                drawableOne = drawable;
                break;
            case 1:
                // 第二个书 concordanceMiddleLeft
                drawableTwo = drawable;
                break;
            case 2:
                // 第三个书 concordanceMiddleRight
                drawableThree = drawable;
                break;
            case 3:
                // 第四个书 concordanceRight
                drawableFour = drawable;
                break;
            case 4:
                // 背景 concordanceBack
                drawableFive = drawable;
                break;
            default:
                break;
        }
        animateItem(animation, i);
    }

    public void reset() {
        drawableOne = drawableTwo = drawableThree = drawableFour = drawableFive = null;
        Arrays.fill(alphas, -1);
        progress = 1f;
        startX = 0;

        drawableTags.clear();

        invalidate();
    }

    /**
     * startX is half the screen width left after the covers' total span, minus SIDE_PADDING,
     * because onDraw adds SIDE_PADDING back. In the example, count 1 gives (1080-261.8)/2-60 ≈
     * 349, putting the cover at x ≈ 409. Counts other than 1–3 leave startX unchanged.
     */
    public void layoutByCount(int count) {
        // 计算开始位置
        switch (count) {
            case 1:
                startX = (int) ((screenWidth - firstWidth) / 2f - SIDE_PADDING);
                break;
            case 2:
                startX = (int) ((screenWidth - firstWidth - secondWidth + spacing) / 2f - SIDE_PADDING);
                break;
            case 3:
                startX = (int) ((screenWidth - firstWidth - secondWidth - thirdWidth + smallSpacing + spacing) / 2f - SIDE_PADDING);
                break;
            default:
                break;
        }
    }

    public void animateItem(Animation animation, int id) {
        // Folds the elapsed progress into each slot still fading, so its alpha continues when
        // progress restarts from 0: a slot at 0.4 when a new image arrives gets offset 0.4 and
        // keeps rising.
        for (int i = 0; i < alphas.length; i++) {
            if (alphas[i] != -1 && alphas[i] < 1) {
                alphas[i] += progress;
            }
        }

        // A slot already at 1 or more keeps its offset and stays opaque; otherwise it fades in
        // from 0 again.
        if (alphas[id] < 1) {
            alphas[id] = 0;
        }

        super.startAnimation(animation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and always asks for the screen width by contentHeight.
        setMeasuredDimension((int) screenWidth, (int) contentHeight);
    }

    public float getContentHeight() {
        return contentHeight;
    }

    private class ProgressAnimation extends Animation {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setDuration(500);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Each frame stores the 0–1 time as progress and redraws through postInvalidate.
            progress = interpolatedTime;
            postInvalidate();
        }
    }

    public void setDrawableTag(int positon, String imgPath) {
        drawableTags.put(positon, imgPath);
    }

    public String getDrawableTag(int position) {
        return drawableTags.containsKey(position) ? drawableTags.get(position) : "";
    }
}
