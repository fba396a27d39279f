/*
 * Full-view guide overlay that darkens everything except one book cover rectangle and draws a
 * bubble below the cover. The bubble has a pointer, a red-and-white message, an icon and a pulsing
 * red dot at the top centre of the cover. setBookLeft and setBookTop have to come before
 * setDrawText, which reads bookLeft, and setPaddingTop sets the vertical layout. onSizeChanged
 * builds the bubble rectangles from those values, so they must be set before the view is sized.
 * setImageDrawable has to supply the icon before the first draw, and playAnimation starts a
 * one-second loop that repeats forever and drives the ring sizes.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.tools.Util;

public class GuideViewFolder extends ImageView {
    private Paint paint, textPaint, strokePaint, maskPaint;
    private Path path;
    private Drawable icon;
    private int bookLeft;
    private int bookTop;
    private int arrowSize;
    private int paddingTop;
    private RectF strokeRect, textRoundRect;
    private int strokeWidth;
    private Context context;
    private Rect bounds;

    /**
     * Top edge of the bubble, set by setPaddingTop to a third of the way down the icon.
     */
    private int touchY;
    /**
     * Set by setDrawText (horizontal values) and setPaddingTop (vertical ones); onDraw only reads
     * them.
     */
    private int textLeft, textX, textBaseline, iconLeft, iconTop, textHeight;
    private float textBlockWidth;
    private int verticalGap;
    private int iconWidth, iconHeight, textAscent;

    private float pressTextWidth, secondTextWidth;
    private float animProgress = 0.0f;
    private RepeatAnimation animation = new RepeatAnimation();
    private String drawText;

    public GuideViewFolder(Context context) {
        super(context);
        init(context);
    }

    public GuideViewFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The pointer's half-width is 10 dp and the outline is 1 dp.
        arrowSize = Util.dipToPixelRounded(getContext(), 10);
        strokeWidth = Util.dipToPixelRounded(getContext(), 1);
        this.context = context;
        paint = new Paint();
        path = new Path();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(APP.getResources().getDimension(R.dimen.guide_view_text_size));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        maskPaint = new Paint();
        maskPaint.setARGB(200, 0, 0, 0);
        iconWidth = Util.dipToPixelRounded(getContext(), 55);
        iconHeight = Util.dipToPixelRounded(getContext(), 87);
        // Height is bottom - top; ascent is negative, and setPaddingTop subtracts it to push the
        // baseline below touchY.
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        textHeight = fm.bottom - fm.top;
        textAscent = fm.ascent;
        // These prefix widths place each coloured run right after the text before it: the white
        // run starts after "长按", and the red "创建文件夹" starts after the whole first sentence.
        pressTextWidth = textPaint.measureText("长按");
        String secondText = "长按，两本书叠加可";
        secondTextWidth = textPaint.measureText(secondText);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new Rect(0, 0, getWidth(), getHeight());
        // The bubble is 2 * verticalGap + textHeight tall; with a 20 px gap and 40 px text that is
        // 80 px. The fill and the outline share the same rectangle.
        textRoundRect = new RectF(textLeft, touchY, textLeft + textBlockWidth, touchY + (verticalGap << 1) + textHeight);
        strokeRect = new RectF(textLeft, touchY, textLeft + textBlockWidth, touchY + (verticalGap << 1) + textHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        // The outer save is undone at the second restore below, after the icon; the inner one
        // exists only for the DIFFERENCE clip, so the mask skips the cover rectangle.
        canvas.save();
        canvas.save();
        canvas.clipRect(bookLeft, bookTop, bookLeft + BookImageView.coverWidth, bookTop + BookImageView.coverHeight, Region.Op.DIFFERENCE);
        canvas.drawRect(bounds, maskPaint);
        canvas.restore();

        paint.setAntiAlias(true);
        paint.setARGB(200, 0, 0, 0);

        // Half the cover width, so the pointer and the dot are centred on the cover.
        int marginLeft = BookImageView.coverWidth >> 1;
        // The pointer's apex is arrowSize above the bubble top and its base lies on it; a filled
        // path is drawn as closed, so the triangle fills even before close().
        path.moveTo(bookLeft + marginLeft, touchY - arrowSize);
        path.lineTo(bookLeft + marginLeft - arrowSize, touchY);
        path.lineTo(bookLeft + marginLeft + arrowSize, touchY);
        canvas.drawPath(path, paint);
        path.close(); // 使这些点构成封闭的多边形
        // Only the two slanted sides are outlined, so the pointer reads as open into the bubble.
        canvas.drawLine(bookLeft + marginLeft - arrowSize, touchY, bookLeft + marginLeft, touchY - arrowSize, strokePaint);
        canvas.drawLine(bookLeft + marginLeft + arrowSize, touchY, bookLeft + marginLeft, touchY - arrowSize, strokePaint);
        canvas.drawRoundRect(textRoundRect, 20, 20, paint);
        // This thin strip across the pointer's base is clipped out, which leaves a gap in the
        // bubble's white outline where the pointer joins it; the clip lasts until the outer
        // restore.
        canvas.clipRect(bookLeft + marginLeft - arrowSize, touchY - strokeWidth, bookLeft + marginLeft + arrowSize, touchY + strokeWidth, Region.Op.DIFFERENCE);
        canvas.drawRoundRect(strokeRect, 20, 20, strokePaint);

        textPaint.setColor(Color.rgb(232, 85, 77));
        // Three runs share one baseline, red, then white, then red, each placed by the prefix
        // widths measured in init.
        canvas.drawText("长按", textX, textBaseline, textPaint);

        textPaint.setColor(Color.WHITE);
        canvas.drawText("，两本书叠加可", textX + pressTextWidth, textBaseline, textPaint);

        textPaint.setColor(Color.rgb(232, 85, 77));
        canvas.drawText("创建文件夹", textX + secondTextWidth, textBaseline, textPaint);
        canvas.save();
        // The icon is drawn at a fixed 55 x 87 dp size and overlaps the bubble's right end.
        canvas.translate(iconLeft, iconTop);
        icon.setBounds(0, 0, iconWidth, iconHeight);
        icon.draw(canvas);
        canvas.restore();
        canvas.restore();
        canvas.save();
        // From here the origin is (bookLeft, paddingTop), so the dot sits at y = paddingTop over
        // the cover's centre.
        canvas.translate(bookLeft, paddingTop);
        // The same capped three-ring scheme as the other guide views: outer, middle and inner
        // radii top out at 27, 22 and 17 dp.
        float scale = animProgress * 100;
        if (animProgress > 0.5f) {
            if (scale > 75) {
                scale = 75;
            }
            paint.setARGB(76, 232, 85, 77);
            canvas.drawCircle(marginLeft, 0, dipToPx(context, (int) scale / 5 + 12), paint);
        }
        if (animProgress > 0.25f) {
            if (scale > 50) {
                scale = 50;
            }
            paint.setARGB(76, 232, 85, 77);
            canvas.drawCircle(marginLeft, 0, dipToPx(context, (int) scale / 5 + 12), paint);
        }
        if (animProgress > 0.0f) {
            if (scale > 25) {
                scale = 25;
            }
            paint.setARGB(127, 232, 85, 77);
            canvas.drawCircle(marginLeft, 0, dipToPx(context, (int) scale / 5 + 12), paint);
        }
        paint.setARGB(255, 232, 85, 77);
        canvas.drawCircle(marginLeft, 0, dipToPx(context, 12), paint);
        canvas.restore();

    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        this.icon = drawable;
    }


    /**
     * 播放动画
     */
    public void playAnimation() {
        animation.setDuration(1000);
        startAnimation(animation);
    }

    public final int dipToPx(Context context, int value) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()) + 1.0f);
    }

    /**
     * The drawn words are fixed; this string only sets the bubble width, which is its text width
     * plus 40 dp, centred on the cover. For example, at density 1 with bookLeft 100, cover width
     * 200 and text width 300: width 340, textLeft 30, textX 45, iconLeft 345.
     */
    public void setDrawText(String s) {
        drawText = s;
        float textWordWidth = textPaint.measureText(drawText);
        textBlockWidth = Util.dipToPixelRounded(getContext(), 40) + textWordWidth;
        textLeft = (int) (bookLeft + BookImageView.coverWidth / 2 - textBlockWidth / 2);
        iconLeft = (int) (textLeft + textBlockWidth - Util.dipToPixelRounded(getContext(), 25));
        textX = textLeft + Util.dipToPixelRounded(getContext(), 15);
    }

    public void setBookLeft(int left) {
        this.bookLeft = left;
    }

    public void setBookTop(int top) {
        this.bookTop = top;
    }

    /**
     * At density 1, paddingTop 300 gives iconTop 320 and touchY 320 + 87 / 3 = 349; with a gap of
     * 10 and ascent -28 the baseline is 387.
     */
    public void setPaddingTop(int distance) {
        paddingTop = distance;
        iconTop = paddingTop + Util.dipToPixelRounded(getContext(), 20);
        touchY = iconTop + iconHeight / 3;
        verticalGap = Util.dipToPixelRounded(getContext(), 10);

        textBaseline = touchY - textAscent + verticalGap;
    }

    private class RepeatAnimation extends Animation {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setRepeatMode(Animation.RESTART);
            // The loop repeats with no end and runs until the view's animation is cleared or
            // replaced.
            setRepeatCount(Animation.INFINITE);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            animProgress = interpolatedTime;
            invalidate();
        }
    }
}
