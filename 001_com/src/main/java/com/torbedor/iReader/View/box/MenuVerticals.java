/*
 * Builds a vertical menu from a list of Aliquot entries, adding one Line_SlideText row per entry.
 * Spacing, icon padding and the click listener are copied into each row at build time. Each row is
 * tagged with its entry, so a click handler can read back which entry was chosen.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class MenuVerticals extends ABSPluginView {
    private ListenerSlideText listener;
    /**
     * Title left padding handed to every row; 0 leaves the row's default.
     */
    private int paddingSpace;
    //图标和文字间隔。confing默认是0，只有外部设置后才生效
    private int drawablePadding =  0;

    public MenuVerticals(Context context) {
        this(context,null);
    }
    public MenuVerticals(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
    }
    public void setPaddingSpace(int padding) {
        this.paddingSpace = padding;
    }
    public void setDrawablePadding(int padding) {
        this.drawablePadding = padding;

    }
    /**
     * A null list adds no rows. Each call appends after any existing children, so calling it twice
     * lists the entries twice. Setters on this menu must be called first, because later changes do
     * not reach rows that were already built.
     */
    public void populate(ArrayList<Aliquot> data, int gravity) {
        int count = data == null ? 0 : data.size();
        setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < count; i++) {
            Aliquot node = data.get(i);
            LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            Line_SlideText popLine = new Line_SlideText(getContext());
            popLine.setPadding(paddingSpace);
            // An empty value hides the value line. Since the new row has no layout params yet, its
            // height is not changed here, and it gets WRAP_CONTENT height from lp when it is
            // added.
            popLine.setTitleAndValue(node.mContent, "");
            if (node.mSrcRightDrawableId != 0) {
                popLine.setValuePadding(Util.dipToPixel(getContext(), 20));
                // Icon padding is only applied when it is positive, so the default 0 keeps the
                // row's own spacing.
                if (drawablePadding >0){
                    popLine.setIconPadding(drawablePadding);
                }
                popLine.setRightIcon(node.mSrcRightDrawableId);
            }
            if (node.mSrcLeftDrawableId != 0) {
                popLine.setValuePadding(Util.dipToPixel(getContext(), 20));

                if (drawablePadding >0){
                    popLine.setIconPadding(drawablePadding);
                }

                popLine.setIcon(node.mSrcLeftDrawableId);
            }
            // A per-entry color of 0 keeps the row's default title color.
            if (node.mTextColor != 0) {
                popLine.setSubjectColor(node.mTextColor);
            }
            popLine.setBoxTitleGravity(gravity);

            popLine.setListenerSlideText(listener);
            popLine.setTag(node);
            // This runs after setTitleAndValue has applied the common background, so an entry's
            // own background wins over the row default.
            if (node.mBackgroundId != 0) {
                popLine.setBackgroundResource(node.mBackgroundId);
            }
            addView(popLine, lp);
        }
    }
    public void setListenerSlideText(ListenerSlideText listen) {
        listener = listen;
    }
}
