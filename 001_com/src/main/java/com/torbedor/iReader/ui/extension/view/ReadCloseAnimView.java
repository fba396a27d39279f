/*
 * Draws a two-phase page-folding animation driven by one progress value, which setRate stores
 * before asking for a redraw. Below 0.5 a left page is drawn mirrored and sheared, narrowing as
 * progress grows; above 0.5 a right page sheared the other way widens again. A right-half
 * rectangle and a centre line are drawn on every frame.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ReadCloseAnimView extends View {
    private Paint paint;

    /**
     * 进度
     */
    private float rate;

    public ReadCloseAnimView(Context context) {
        super(context, null);
        initPaint(context);
    }

    public ReadCloseAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public ReadCloseAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    /**
     * No clamping is done, so a rate below 0 or above 1 draws neither page, only the right-half
     * rectangle and the line.
     */
    public void setRate(float rate) {
        this.rate = rate;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only exactly 1 picks the cover colour; any value short of 1 keeps the content colour.
        if (rate == 1) {
            paint.setColor(0xffffffff); // 封面颜色
        } else {
            paint.setColor(0xffb3b3b3); // 书内容颜色
        }
        if (rate >= 0f && rate < 0.5f) { // 左边的书页
            canvas.save();
            // Maps 0..0.5 onto 0..1; rate 0.25 gives preRate 0.5 and a vertical skew of (0.5*2)^2
            // = 1.
            float preRate = rate * 2; // 前半段进行控制
            canvas.rotate(180, getWidth() / 4, getHeight() / 2);  // 旋转
            canvas.skew(0, (float) Math.pow(preRate * 2, 2)); // 斜切
            // The product before preRate is integer arithmetic: with a width of 400 it is 200 -
            // 175*preRate, so the page narrows from 200 toward 25 and is 112.5 at preRate 0.5.
            canvas.drawRect(0, getHeight() - (getHeight() * 2 / 3), getWidth() / 2 - getWidth() / 2 * 7 / 8
                    * preRate, getHeight() - getHeight() / 3, paint);
            canvas.restore();
        }
        if (rate > 0.5f && rate <= 1) { // 右边的书页
            canvas.save();
            // Maps 0.5..1 onto 1..0, so this page starts at one eighth of the half-width and
            // widens back to the full half as rate reaches 1.
            float postRate = 1 - ((rate - 0.5f) * 2); // 后半段进行控制
            canvas.translate(getWidth() / 2, 0);    // 平移
            canvas.skew(0, -(float) Math.pow(postRate * 2, 2)); // 斜切
            canvas.drawRect(0, getHeight() / 3, getWidth() / 2 - getWidth() / 2 * 7 / 8 * postRate, getHeight()
                    * 2 / 3, paint);
            canvas.restore();
        }
        canvas.drawRect(getWidth() / 2, getHeight() / 3, getWidth(), getHeight() * 2 / 3, paint); // 白色页面抬起后

        paint.setColor(0xffa3a3a3);
        canvas.drawLine(getWidth() / 2, getHeight() / 3, getWidth() / 2, getHeight() * 2 / 3,
                paint); // 进度条开始，底下的那根线

        // Only an exact 0.5 reaches this, the one frame where neither page is drawn; this line
        // starts higher, at a fifth of the height.
        if (rate == 0.5f) { // 临界点，开始又翻转成另一种颜色
            paint.setColor(0xffffffff);
            canvas.drawLine(getWidth() / 2, getHeight() / 5, getWidth() / 2, getHeight() * 2 / 3, paint);
        }
    }

}
