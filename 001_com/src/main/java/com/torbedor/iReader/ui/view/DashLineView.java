/*
 * Draws a single horizontal dashed line along the top edge of the view, across its full width,
 * rebuilding the path on every draw. By default the line uses a stroked paint with a
 * DashPathEffect; setDashShape can switch to circles stamped along the line. The colour and the
 * dash parameters are changed through setters.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 虚线的View
 *
 */

public class DashLineView extends View {

    /**
     * Values for setDashShape; any value other than SHAPE_DASH selects circles.
     */
    public final static int SHAPE_DASH   = 0;
    public final static int SHAPE_CIRCLE = 1;

    public DashLineView(Context context) {
        super(context);
        initPaint(context);
    }

    public DashLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public DashLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        path = new Path();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        // Defaults: 4 px on, 7 px off, 2 px wide.
        paint.setPathEffect(new DashPathEffect(new float[]{4, 7}, 0));
    }


    /**
     * 设置虚线展示类型
     */
    public void setDashShape(int shape) {
        if (shape == SHAPE_DASH) {
            path = new Path();
            paint.setPathEffect(new DashPathEffect(new float[]{4, 7}, 0));
        } else {
            path = new Path();
            // A circle of radius 5 centred on the origin is stamped every 15 px along the line,
            // rotated to follow the path.
            path.addCircle(0, 0, 5, Path.Direction.CW);
            paint.setPathEffect(new PathDashPathEffect(path, 15, 0, PathDashPathEffect.Style.ROTATE));
        }
        invalidate();
    }


    /**
     * 设置虚线颜色
     */
    public void setLineColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** 设置虚线属性
     * @param width [0,~]
     * @param intervals [0]:实部值 [1] 虚部值
     * @param phase 偏移量
     */
    public void setLineDashParam(int width,float[] intervals,float phase){
        // The intervals alternate on and off lengths; the new values show on the next draw, since
        // this method does not call invalidate.
        paint.setStrokeWidth(width);
        paint.setPathEffect(new DashPathEffect(intervals, phase));
    }

    private Paint paint;
    private Path path;

    @Override
    protected void onDraw(Canvas canvas) {

        // The line runs from (0, 0) to (width, 0), so it always matches the current width.
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        canvas.drawPath(path, paint);
    }
}
