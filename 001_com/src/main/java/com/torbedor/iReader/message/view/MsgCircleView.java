/*
 * Builds in code a card-style list item: a rounded container inset from the window background,
 * holding a top row with a bold one-line title, a grey subtitle and a red dot, and up to two lines
 * of content below. Callers fill, show or hide the public child views directly. As in the other
 * message rows, a touch listener records the last press position, which getTouchX and getTouchY
 * return.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

public class MsgCircleView extends LinearLayout
{
    public TextView titleView;
    public TextView subTitleView;
    public TextView contentView;
    public View redDot;

    private static final int smallSpacing = Util.dipToPixelRounded(6);
    private static final int contentLineSpacing = (int) Util.dipToPixelFloat(6.67f);
    private static final int unusedSpacing = Util.dipToPixelRounded(10);
    private static final int contentPaddingTop = Util.dipToPixelRounded(12);
    private static final int subTitleLeftMargin = Util.dipToPixelRounded(13);
    private static final int containerPadding = Util.dipToPixelRounded(16);
    private static final int redDotSize = Util.dipToPixelRounded(8);
    private static final int horizontalPadding = Util.dipToPixelRounded(20);
    /** Last touch position: x within the view, raw y on screen */
    private int touchX;
    private int touchY;

    public MsgCircleView(Context context)
    {
        this(context, null);
    }

    public MsgCircleView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MsgCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initViews(context);

        OnTouchListener listener = new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                touchX = (int) event.getX();
                touchY = (int) event.getRawY();
                // Not consuming the event lets clicks and long presses on the card proceed
                // normally.
                return false;
            }
        };
        setOnTouchListener(listener);
    }

    private void initViews(Context context)
    {
        LinearLayout llTop = new LinearLayout(context);
        llTop.setOrientation(HORIZONTAL);
        // Centres the title, subtitle and dot vertically within the row.
        llTop.setGravity(Gravity.CENTER_VERTICAL);
        llTop.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(0xFF222222);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) titleView.getLayoutParams()).weight = 1;

        subTitleView = new TextView(context);
        subTitleView.setTextColor(0xFF9B9B9B);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        subTitleView.setMaxLines(1);
        subTitleView.setEllipsize(TextUtils.TruncateAt.END);
        subTitleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) subTitleView.getLayoutParams()).leftMargin = subTitleLeftMargin;
        ((LayoutParams) subTitleView.getLayoutParams()).rightMargin = smallSpacing;

        redDot = new View(context);
        redDot.setBackgroundResource(R.drawable.message_red_point);
        redDot.setLayoutParams(new LayoutParams(redDotSize, redDotSize));
        ((LayoutParams) redDot.getLayoutParams()).rightMargin = redDotSize;

        llTop.addView(titleView);
        llTop.addView(subTitleView);
        llTop.addView(redDot);

        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contentView.setTextColor(0xFF4A4A4A);
        // The right padding matches the subtitle's left margin, since the container itself has no
        // right padding.
        contentView.setPadding(0, contentPaddingTop, subTitleLeftMargin, 0);
        contentView.setLineSpacing(contentLineSpacing, 1.0f);
        contentView.setMaxLines(2);
        contentView.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout llContainer = new LinearLayout(context);
        llContainer.setOrientation(VERTICAL);
        llContainer.setBackgroundResource(R.drawable.message_list_item_bg_corner);
        llContainer.addView(llTop);
        llContainer.addView(contentView);
        // Right padding is zero; the dot's margin and the content padding provide the right inset
        // instead.
        llContainer.setPadding(containerPadding, containerPadding, 0, containerPadding);
        llContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setLayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setBackgroundColor(getResources().getColor(R.color.windowBackground));
        // The outer padding lets the window background show around the card: 20 dp at the sides,
        // 16 dp on top and nothing below.
        setPadding(horizontalPadding, containerPadding, horizontalPadding, 0);

        addView(llContainer);
    }

    public int getTouchX()
    {
        return touchX;
    }

    public int getTouchY()
    {
        return touchY;
    }
}
