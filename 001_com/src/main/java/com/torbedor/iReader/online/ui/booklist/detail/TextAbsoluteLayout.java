/*
 * Places a toggle label (child 1) right after the text of an ExpandableTextView (child 0): on the
 * text's last line if there is room, otherwise below it. onMeasure computes the label's rectangle
 * into childBounds and onLayout moves the label there, so each layout relies on the measure that
 * came before it.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

public class TextAbsoluteLayout extends AbsoluteLayout {

    private String text;
    private int paddingTop, paddingLeft;
    private Paint paint;
    private Rect childBounds = new Rect();

    public TextAbsoluteLayout(Context context) {
        super(context);
    }

    public TextAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text is measured first so its layout is current for the checks below.
        ExpandableTextView textview = (ExpandableTextView) getChildAt(0);
        textview.measure(widthMeasureSpec, heightMeasureSpec);
        boolean bHiddenText = textview.hasHiddenText();

        TextView expand = (TextView) getChildAt(1);
        int measuredHeight = textview.getMeasuredHeight();
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The label is hidden only when the text is collapsed with nothing cut off; expanded text
        // keeps the label.
        if (textview.isExpanded() == false && bHiddenText == false) {
            expand.setVisibility(View.INVISIBLE);
        } else {
            expand.setVisibility(View.VISIBLE);
            int childWidthSpec = MeasureSpec.makeMeasureSpec(
                    availableWidth, MeasureSpec.AT_MOST);
            // A height spec of 0 means UNSPECIFIED, so the label takes its natural height.
            expand.measure(childWidthSpec, 0);
            int childWidth = expand.getMeasuredWidth();
            float[] pos = null;
            pos = textview.getEllipsisPosition(childWidth);

            childBounds = new Rect((int) pos[0], (int) pos[1], (int) pos[0] + childWidth,
                    (int) pos[1] + expand.getMeasuredHeight());
            // For example, text 60px tall with the label placed at 60–80 gives a height of 80.
            measuredHeight = Math.max(measuredHeight, childBounds.bottom);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Overrides the position that super took from the label's layout params.
        super.onLayout(changed, l, t, r, b);
        TextView expand = (TextView) getChildAt(1);
        if (expand.getVisibility() == View.VISIBLE) {
            expand.layout(childBounds.left, childBounds.top,
                    childBounds.right, childBounds.bottom);
        }
    }
}
