/*
 * A TextView that can underline each laid-out line with a dashed stroke drawn lineOffset pixels
 * below that line's baseline. The defaults are 3.3dp on, 1.3dp off, 1.3dp wide and a 6.6dp offset,
 * converted with Util.dipToPixel. The dashes stay off until setDashEnabled(true). While the dashes
 * are enabled, setText raises the minimum height to the font height plus the offset when the view
 * already holds text.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

/**
 * 带虚线的TextView
 */

public class DashTextView extends TextView {
    /**
     * In pixels; added to each line's baseline in onDraw and to the minimum height in setText.
     */
    private int lineOffset;//虚线 距离文字基线的偏移量

    public DashTextView(Context context) {
        this(context, null);
    }

    public DashTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Util.dipToPixel(getContext(),1.3f));
        paint.setPathEffect(new DashPathEffect(new float[]{ Util.dipToPixel(context,3.3f),Util.dipToPixel(context,1.3f)}, 0));
        path=new Path();
        // Goes through the setter, so a layout pass is also requested.
        setLineOffset(Util.dipToPixel(context,6.6f));
    }



    /**
     * 设置虚线颜色
     */
    public void setLineColor(int color) {
        paint.setColor(color);
        invalidate();
    }



    /**
     * 设置虚线偏移量
     *
     * @param lineOffset 偏移量
     */
    public void setLineOffset(int lineOffset) {
        this.lineOffset = lineOffset;
        // Layout is requested because the offset also feeds the minimum height computed in
        // setText.
        requestLayout();
    }

    /**
     * 设置虚线属性
     *
     * @param width     [0,~]
     * @param intervals [0]:实部值 [1] 虚部值
     * @param phase     偏移量
     */
    public void setLineDashParam(int width, float[] intervals, float phase) {
        paint.setStrokeWidth(width);
        paint.setPathEffect(new DashPathEffect(intervals, phase));
        invalidate();
    }

    private Paint paint;
    private Path path;
    private boolean dashEnabled;//虚线是否可用

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(dashEnabled){
            // Each dash spans only that line's text, from getLineLeft to getLineRight; a baseline
            // of 40 with an offset of 20 puts the dash at y 60.
            for (int i = 0; i < getLineCount(); i++) {
                canvas.save();
                path.reset();
                float left=getLayout().getLineLeft(i);
                float y =getLayout().getLineBaseline(i)+ lineOffset;
                float r=getLayout().getLineRight(i);
                path.moveTo(left,y);
                path.lineTo(r,y);
                canvas.drawPath(path, paint);
                canvas.restore();
            }
        }

    }

    /**
     * 根据文字的高度，为TextView设置最小的高度
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // Checks the text held before the replacement, so the minimum height is set only when the
        // view already had text and the dashes were enabled. The height is bottom - top + offset;
        // for example, top -30, bottom 8 and offset 20 give 58.
        if (!TextUtils.isEmpty(getText()) && dashEnabled) {
            int height = (int) (getPaint().getFontMetrics().bottom - getPaint().getFontMetrics().top + lineOffset);
            setMinHeight(height);
        }
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 设置虚线是否可用
     */
    public void setDashEnabled(boolean enableDash) {
        // Takes effect on the next draw and the next setText, since neither invalidate nor
        // requestLayout is called here.
        dashEnabled=enableDash;
    }
}
