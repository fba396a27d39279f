/*
 * A TextView capped at 3 lines when collapsed and 20 when expanded, which also reports whether
 * text is cut off and where a toggle label fits after the last shown line. setMaxLine and
 * toggleExpanded set currentMaxLines before calling setMaxLines, which recomputes isExpanded from
 * it. hasHiddenText and getEllipsisPosition read the text layout, so they need a measure pass
 * first.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class ExpandableTextView extends TextView {
    /**
     * Line caps for the two states; isExpanded is true only when currentMaxLines equals
     * EXPANDED_LINES.
     */
    public static int COLLAPSED_LINES = 3;
    public static int EXPANDED_LINES = 20;

    private int ellipsisPadding;
    private int textSizePx;
    private String expandText;
    private String collapseText;

    private Paint accentPaint;
    private Paint tertiaryPaint;

    private int currentMaxLines = COLLAPSED_LINES;

    private boolean isExpanded = false;
    private boolean fromDetail = true;//判断是否从书单详情界面使用

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Sizes are converted from dp to whole pixels; both paints use 13dp text and differ only
        // in their color.
        ellipsisPadding = Util.dipToPixelRounded(context, 5);
        textSizePx = Util.dipToPixelRounded(context, 13);
        setMaxLines(currentMaxLines);

        tertiaryPaint = new Paint();
        tertiaryPaint.setAntiAlias(true);
        tertiaryPaint.setTextSize(textSizePx);
        tertiaryPaint.setColor(APP.getResources().getColor(R.color.color_common_text_tertiary));

        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setTextSize(textSizePx);
        accentPaint.setColor(APP.getResources().getColor(R.color.color_common_text_accent));

        expandText = APP.getString(R.string.booklist_detail_deploy);
        collapseText = APP.getString(R.string.booklist_detail_up);
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        // Reads currentMaxLines, not the argument, so callers must set currentMaxLines first.
        isExpanded = currentMaxLines == EXPANDED_LINES;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Returns {x, y} for a label of width expandWidth. If the space between the last shown line
     * and the measured width exceeds expandWidth, the label sits beside that line; otherwise it
     * goes to x 0 at the next line's top. For example, with width 300 and a line ending at 200,
     * expandWidth 60 gives x 200 and expandWidth 120 gives x 0. Without a layout the result stays
     * {0, 0}.
     */
    public float[] getEllipsisPosition(int expandWidth) {
        int lineCount = getLineCount();
        if (!isExpanded && lineCount > COLLAPSED_LINES) lineCount = COLLAPSED_LINES;
        float[] position = new float[2];
        Layout layout = getLayout();
        if (layout != null) {
            float effectiveRight = layout.getLineRight(lineCount - 1);
            float scopeWidth = getMeasuredWidth();
            if (scopeWidth - effectiveRight > expandWidth) {
                position[0] = effectiveRight;
                position[1] = layout.getLineTop(lineCount - 1) - Util.dipToPixelFloat(getContext(), 1.5f);
            } else {
                position[0] = 0;
                position[1] = layout.getLineTop(lineCount);
            }
        }
        return position;
    }

    public void setMaxLine(int line) {
        currentMaxLines = line;
        setMaxLines(currentMaxLines);
    }

    public boolean getFromDetail() {
        return fromDetail;
    }

    public void setFromDeail(boolean b) {
        fromDetail = b;
    }


    public void toggleExpanded() {
        // Any cap other than 3 collapses to 3.
        if (currentMaxLines == COLLAPSED_LINES) {
            currentMaxLines = EXPANDED_LINES;
            setMaxLines(currentMaxLines);
        } else {
            currentMaxLines = COLLAPSED_LINES;
            setMaxLines(currentMaxLines);
        }
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(boolean b) {
        isExpanded = b;
    }

    /**
     * 判断textview内容是否有隐藏
     */
    public boolean hasHiddenText() {
        int lineCount = getLineCount();
        if (lineCount > getMaxLines()) lineCount = getMaxLines();
        int lastCharShown = getLayout().getLineEnd(lineCount - 1);
        String text = getText().toString();
        if (lastCharShown < text.length()) {
            return true;
        } else {
            return false;
        }
    }

}
