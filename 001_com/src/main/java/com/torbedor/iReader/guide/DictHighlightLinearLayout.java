/*
 * LinearLayout that paints its own dark rounded bubble behind its children, with an optional
 * triangular pointer aimed at the horizontal middle of a highlight range. dispatchDraw paints the
 * bubble first, then the children, and in night mode a second translucent black pass over both.
 * setTwoPointF must be called before the first draw because drawHighlight reads highlightRange
 * unconditionally, and setParamsLeft converts the range's page coordinates into local ones.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.Util;

public class DictHighlightLinearLayout extends LinearLayout {
    private Path path;
    private Paint paint;
    private int cornerRadius;
    private int padding;
    private int arrowSize; //三角箭头的大小(尺寸）
    /**
     * 0 puts the pointer at the bottom, 1 (the default) at the top, and 2 draws no pointer; any
     * other value draws no bubble at all.
     */
    private int arrowPosition = 1; // 箭头的样式
    private int bottomPadding; //底部箭头高度
    private int offsetLeft;
    private Context context;
    private TwoPointF highlightRange;

    public DictHighlightLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public DictHighlightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 设置外部左边距（相对于页面的左边距）
     */
    public void setParamsLeft(int paramsLeft) {
        this.offsetLeft = paramsLeft;
    }

    private void init(Context context) {
        this.context = context;
        cornerRadius = Util.dipToPixel(context, 4);
        padding = Util.dipToPixel(context, 5);
        arrowSize = Util.dipToPixel(context, 10);
        bottomPadding = Util.dipToPixel(context, 15);
        paint = new Paint();
        paint.setAntiAlias(true);
        path = new Path();
        // Clears the no-draw flag that ViewGroup sets by default.
        setWillNotDraw(false);
    }

    public void setPosition(int position) {
        arrowPosition = position;
    }

    public void setTwoPointF(TwoPointF d) {
        highlightRange = d;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The bubble is drawn before super.dispatchDraw so that the children render on top of it.
        paint.setARGB(232, 10, 10, 10);
        drawHighlight(canvas);
        super.dispatchDraw(canvas);

        // The night pass runs after the children, so a 0x99-alpha black shape dims the bubble and
        // its content together.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            paint.setColor(Color.argb(Math.round(0x99), 0, 0, 0));
            drawHighlight(canvas);
        }
    }

    private void drawHighlight(Canvas canvas) {
        // The pointer targets the range midpoint in local x. For example, point1.x 100, point2.x
        // 300 and offsetLeft 40 give 100 + 100 - 40 = 160. The clamp keeps the triangle's base
        // inside the padding: at density 1 (padding 5, arrow 10), a location of 8 becomes 15.
        float pointLocation = highlightRange.mPoint1.x + (highlightRange.mPoint2.x - highlightRange.mPoint1.x) / 2 - offsetLeft;
        int minPointPadding = padding;
        if (pointLocation - arrowSize < minPointPadding) {
            pointLocation = (float) (minPointPadding + arrowSize);
        } else if (pointLocation + arrowSize > getWidth() - minPointPadding) {
            pointLocation = (float) (getWidth() - minPointPadding - arrowSize);
        }
        path.reset();
        switch (arrowPosition) {
            case 0:
                // Padding is changed while drawing so the children move clear of the pointer;
                // setPadding requests a new layout, so the change shows on a later pass.
                setPadding(0, 0, 0, bottomPadding);
                // path is reset before each draw, so it holds only the current triangle.
                path.moveTo(pointLocation, getHeight());
                path.lineTo(pointLocation - arrowSize, getHeight() - arrowSize);
                path.lineTo(pointLocation + arrowSize, getHeight() - arrowSize);
                path.close();
                canvas.drawPath(path, paint);
                // The body stops arrowSize above the bottom edge, where the triangle's base is.
                RectF mRectF = new RectF(0, 0, getWidth(), getHeight() - arrowSize);
                canvas.drawRoundRect(mRectF, cornerRadius, cornerRadius, paint);
                break;
            case 1:
                setPadding(0, arrowSize, 0, padding);
                path.moveTo(pointLocation, 0);
                path.lineTo(pointLocation - arrowSize, arrowSize);
                path.lineTo(pointLocation + arrowSize, arrowSize);
                path.close();
                canvas.drawPath(path, paint);
                // In the top variant the triangle's apex sits at y 0, and the body starts at its
                // base.
                mRectF = new RectF(0, arrowSize, getWidth(), getHeight());
                canvas.drawRoundRect(mRectF, cornerRadius, cornerRadius, paint);
                break;
            case 2:
                // With no pointer, the body still ends arrowSize above the bottom edge.
                setPadding(0, 0, 0, padding);
                mRectF = new RectF(0, 0, getWidth(), getHeight() - arrowSize);
                canvas.drawRoundRect(mRectF, cornerRadius, cornerRadius, paint);
                break;
        }
    }
}
