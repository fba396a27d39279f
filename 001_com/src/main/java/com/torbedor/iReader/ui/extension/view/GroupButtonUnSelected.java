/*
 * Builds a horizontal row of TextView buttons from a string-array resource each time show is
 * called, using colours and background ids set beforehand. The first button takes the left colour
 * and background and the rest take the right ones; a lone button takes the single background.
 * Clicks are forwarded to the CompoundChangeListener with the button, its text, its index and its
 * tag. No selected state is kept.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.CompoundChangeListener;

/**
 * A row of plain buttons (none stays selected), one per text of a string array; the first (left)
 * one has its own color and background. A tap reports the button's text and index.
 */
public class GroupButtonUnSelected extends LinearLayout {

    /**
     * The setters only store values; they take effect the next time show builds the buttons.
     */
    private int mColorLeft;
    private int mColorRight;
    private int mBackgroundId;
    private int mBackgroundLeftId;
    /**
     * Zero means no background is set for that case.
     */
    private int mBackgroundSingleId;
    private CompoundChangeListener mListener;

    public GroupButtonUnSelected(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setColorLeft(int color) {
        mColorLeft = color;
    }

    public void setColorRight(int color) {
        mColorRight = color;
    }

    /**
     * @param backgroundId     background of the buttons after the first
     * @param backgroundLeftId background of the first button
     * @param singleId         background of the button when it is the only one
     */
    public void setBackgroundID(int backgroundId, int backgroundLeftId, int singleId) {
        mBackgroundId = backgroundId;
        mBackgroundLeftId = backgroundLeftId;
        mBackgroundSingleId = singleId;
    }

    public void setCompoundChangeListener(CompoundChangeListener listener) {
        mListener = listener;
    }

    /**
     * Builds the buttons from the string array; with equalWidth each takes an equal share of the row.
     */
    public void show(int arrayId, boolean equalWidth) {
        // show rebuilds from scratch, so calling it again replaces the old buttons instead of
        // appending to them.
        removeAllViews();
        String[] texts = getResources().getStringArray(arrayId);
        int height = Util.dipToPixel(getContext(), 40);
        int margin = Util.dipToPixel(getContext(), 10);
        for (int i = 0; i < texts.length; i++) {
            // Copied into a final local for the click listener, so each button reports its own
            // index.
            final int position = i;
            final TextView button = new TextView(getContext());
            button.setText(texts[i]);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            button.setTextColor(i == 0 ? mColorLeft : mColorRight);
            // Example: with three texts the backgrounds are left, normal, normal; with one text
            // only the single id is used.
            int bg = texts.length == 1 ? mBackgroundSingleId : (i == 0 ? mBackgroundLeftId : mBackgroundId);
            if (bg != 0) {
                button.setBackgroundResource(bg);
            }
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it can be set after show.
                    if (mListener != null) {
                        mListener.onItemClick(button, button.getText(), position, button.getTag());
                    }
                }
            });
            // Equal width uses width 0 with weight 1 to split the row evenly; otherwise each
            // button wraps its text. The height is 40 dp either way.
            LayoutParams lp = equalWidth ? new LayoutParams(0, height, 1) : new LayoutParams(LayoutParams.WRAP_CONTENT, height);
            if (i > 0) {
                // A 10 dp gap goes before every button except the first.
                lp.leftMargin = margin;
            }
            addView(button, lp);
        }
    }
}
