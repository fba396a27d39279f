/*
 * Draws a fixed-size chart with a time axis labelled 0:00 to 24:00, three vertical lines, five
 * dashed horizontal lines, and a filled area tracing 24 hourly read counts. The caller supplies
 * pixel geometry and the data list through the main constructor, which runs initGeometry,
 * initDimensions, computeCurve and initPaints in that order. Each later step reads fields the
 * earlier ones set. onDraw then reuses the precomputed curveY heights and paints on every pass,
 * and onMeasure reports exactly the size passed in.
 */
package com.torbedor.iReader.account.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.account.ExperienceRespTimeLine;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class ExperienceCurveView extends View {

    private int viewWidth;                           //控件的宽

    private int viewHeight;                          //控件的高

    private Paint textPaint;                         //x轴label的画笔

    private Paint axisPaint;                         //坐标轴画笔

    private int startX;                              //0点x坐标值

    private int startY;                              //0点y坐标值

    private int endX;                                //24点x坐标值

    private int endY;                                //竖线终点y坐标值

    /**
     * originX and originY are copies of startX and startY. originX anchors the hourly x positions,
     * and originY is the lowest screen y a curve point may take.
     */
    private int originX;                             //x轴起始时分x坐标值

    private int originY;                             //x轴起始时分y坐标值

    /**
     * One stepX is the gap between neighbouring vertical lines, which is six hours of the day, so
     * one hour is stepX / 6.
     */
    private float stepX;                             //x轴每段的间距

    private float stepY;                             //虚线之间的纵向间距

    private String[] timeLabels = new String[] { "0:00", "6:00", "12:00", "18:00", "24:00" };

    private int labelOffsetStartX;

    private int labelOffsetEndX;

    private int labelOffsetMidX;

    private int labelOffsetNearX;

    private int labelOffsetY;

    private Paint fillPaint;

    private Paint gridPaint;

    /**
     * Pushes every curve point down by this many pixels, on top of the height computed from its
     * share.
     */
    private int curveTopMargin;

    /**
     * Height in pixels that a 100% share would climb above; it is set from viewHeight, so it needs
     * initGeometry to run first.
     */
    private int curveBaseline;

    /**
     * Index is the hour of the day, and each value is a screen y where smaller means higher.
     */
    private float[] curveY = new float[24];          //曲线24个点的y坐标值

    private Path curvePath;

    /**
     * Sum of every entry's count. It divides each hour's count, so each point shows that hour's
     * share of the whole list.
     */
    private float totalReadCount;

    private ArrayList<ExperienceRespTimeLine> respTimeLines;

    public ExperienceCurveView(Context context, int tWidth, int tHeight, float stepx, float stepy,
            int startx, int starty, int endx, int endy,
            ArrayList<ExperienceRespTimeLine> eResps) {
        super(context);
        // Must run first: initDimensions needs viewHeight, and computeCurve reads the list through
        // respTimeLines.
        initGeometry(tWidth, tHeight, stepx, stepy, startx, starty, endx, endy, eResps);
        initDimensions(context);
        // Runs after initDimensions because the heights use curveBaseline and curveTopMargin.
        computeCurve(eResps);
        initPaints(context);

    }

    private void initGeometry(int tWidth, int tHeight, float stepx, float stepy, int startx,
            int starty, int endx, int endy, ArrayList<ExperienceRespTimeLine> eResps) {
        viewWidth = tWidth;
        viewHeight = tHeight;
        stepX = stepx;
        stepY = stepy;
        startX = startx;
        startY = starty;
        endX = endx;
        endY = endy;
        originX = startx;
        originY = starty;
        respTimeLines = eResps;

    }

    private void computeCurve(ArrayList<ExperienceRespTimeLine> eResps) {
        // With a null list the loops are skipped and every curveY stays at its default 0, the top
        // edge of the view.
        if (eResps != null) {            
            // 先进行数据处理
            for (int i = 0; i < eResps.size(); i++) {
                // Reads respTimeLines, which is the same list as eResps, and sums every entry,
                // including any past the 24th.
                totalReadCount += CurveMath.parseFloatOrZero(respTimeLines.get(i).mReadCount);
            }
            // Reads entries 0 to 23 by index, so the list must hold at least 24 entries or get()
            // throws IndexOutOfBoundsException.
            for (int i = 0; i < 24; i++) {
                // y = baseline - share * baseline, then the top margin is added and the result is
                // capped at originY. For example, a baseline of 400, a count of 50 out of 200 and
                // a margin of 40 give 400 - 100 + 40 = 340, which becomes originY if originY is
                // below 340. A total of 0 makes the share NaN, and the cap's comparison is false
                // for NaN.
                curveY[i] = curveBaseline
                        - CurveMath.divide(
                                CurveMath.parseFloatOrZero(respTimeLines.get(i).mReadCount),
                                totalReadCount)
                        * (float) (curveBaseline);
                // 不要低于x轴
                curveY[i] = curveY[i] + curveTopMargin > originY ? originY : curveY[i]
                        + curveTopMargin;
            }
        }
    }

    private void initDimensions(Context context) {
        labelOffsetMidX = Util.dipToPixel(context, 20);
        labelOffsetStartX = Util.dipToPixel(context, 8);
        labelOffsetEndX = Util.dipToPixel(context, 29);
        labelOffsetNearX = Util.dipToPixel(context, 12);
        labelOffsetY = Util.dipToPixel(context, 20);

        curveTopMargin = Util.dipToPixel(context, 40);
        // Leaves 120dp under the baseline for the axis and labels; a view shorter than that gives
        // a negative baseline.
        curveBaseline = viewHeight - Util.dipToPixel(context, 120);
    }

    private void initPaints(Context context) {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(10);
        fillPaint.setColor(Color.parseColor("#f6debc"));

        gridPaint = new Paint();
        gridPaint.setStrokeWidth((float) 1);
        // Dashes of 3px drawn and 3px skipped, with the pattern started 3px in.
        DashPathEffect dashEffect = new DashPathEffect(new float[] { 3, 3, 3, 3 }, 3);
        gridPaint.setColor(Color.parseColor("#f6bb6d"));
        gridPaint.setPathEffect(dashEffect);

        axisPaint = new Paint();
        axisPaint.setColor(Color.parseColor("#f6bb6d"));
        axisPaint.setStrokeWidth((float) 1);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(Util.sp2px(context, 14));

        // Built once and added to in onDraw rather than allocated on each draw.
        curvePath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制X轴
        canvas.drawLine(startX, startY, endX, startY, axisPaint);

        // 绘制三条竖线
        for (int i = 1; i <= 3; i++) {
            // Line i stands at startX + i * stepX and runs from the axis up to endY; a stepX of
            // 120 puts the lines at +120, +240 and +360.
            canvas.drawLine(startX + stepX * i, startY, startX + stepX * i, endY, axisPaint);
        }

        // 绘制X轴上 0,6,12,18,24等五个点的坐标label
        canvas.drawText(timeLabels[0], startX - labelOffsetStartX, startY + labelOffsetY,
                textPaint);
        // Each label is moved left by its own offset from its tick, so the text sits roughly
        // centred under it; the wider labels use the larger offsets.
        canvas.drawText(timeLabels[1], startX - labelOffsetNearX + stepX, startY + labelOffsetY,
                textPaint);

        for (int i = 2; i < 4; i++) {
            canvas.drawText(timeLabels[i], startX - labelOffsetMidX + stepX * i, startY
                    + labelOffsetY, textPaint);
        }

        canvas.drawText(timeLabels[4], startX - labelOffsetEndX + stepX * 4, startY + labelOffsetY,
                textPaint);

        // 绘制出五条虚线
        for (int i = 1; i <= 5; i++) {
            // Line i sits i * stepY above the axis, because y decreases upward.
            canvas.drawLine(startX, startY - i * stepY, endX, startY - i * stepY, gridPaint);
        }

        // 画出曲线
        curvePath.moveTo(startX, startY);
        // The shape starts on the axis and rises straight to hour 0, so the fill reaches down to
        // the axis.
        curvePath.lineTo(startX, curveY[0]);
        for (int i = 1; i < 24; i++) {
            // Hour i is placed at originX + i * stepX / 6; with a stepX of 120, hour 7 lands at
            // originX + 140.
            curvePath.lineTo(originX + stepX * i / 6, curveY[i]);
        }
        // The 24:00 end reuses hour 0's height, so both edges of the shape meet the same level.
        curvePath.lineTo(endX, curveY[0]);
        curvePath.lineTo(endX, startY);
        curvePath.close();
        // Fills the enclosed area between the curve and the axis rather than stroking a line.
        canvas.drawPath(curvePath, fillPaint);
    }

    

    /**
     * This and the next constructor only call super, leaving the sizes at 0 and skipping all
     * setup, so onMeasure reports 0 x 0 for them.
     */
    public ExperienceCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    

    public ExperienceCurveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always takes the size given to the main
        // constructor.
        setMeasuredDimension(viewWidth, viewHeight);
    }

}
