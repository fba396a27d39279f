/*
 * Builds a card-style list row. The outer LinearLayout paints the window background and pads
 * around an inner vertical container that carries the rounded card background. The card holds a
 * top line with a bold title, a subtitle and a red dot, and a bottom row with a cover image inside
 * a shadow frame next to a description. The cover image is private and can be filled only through
 * loadCover. setContainerPadding changes the card's bottom padding for each item, and a touch
 * listener records the latest touch point for getTouchX and getTouchY.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AnimImageView;

import app.push.ViewHelper;

public class MsgReadMsgView extends LinearLayout {

    private static final int smallMargin = Util.dipToPixelRounded(6);
    private static final int shadowPadding = Util.dipToPixelRounded(7);
    private static final int redPointSize = Util.dipToPixelRounded(8);
    private static final int gapSize = Util.dipToPixelRounded(13);

    /**
     * 16dp serves several roles: the card's top and bottom padding, the title line's left inset,
     * the base of the bottom row's left margin, and this view's top padding.
     */
    private static final int horizontalPadding = Util.dipToPixelRounded(16);

    private static final int outerPadding = Util.dipToPixelRounded(20);
    private static final int coverWidth = Util.dipToPixelRounded(47);
    /**
     * The cover box is 47 by 62.67dp, and loadCover requests the image at exactly these pixel
     * sizes.
     */
    private static final int coverHeight = (int) Util.dipToPixelFloat(62.67f);

    public TextView titleView;
    public TextView subtitleView;
    public View redPointView;
    public FrameLayout coverFrame;
    public LinearLayout bottomRow;
    public TextView descView;
    private LinearLayout container;
    private AnimImageView coverImage;
    private int touchX;
    private int touchY;

    public MsgReadMsgView(Context context) {
        this(context, null);
    }

    public MsgReadMsgView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgReadMsgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // X is relative to this view, while Y comes from getRawY and is in screen
                // coordinates. Both are overwritten on every event and read 0 before the first
                // touch.
                touchX = (int) motionEvent.getX();
                touchY = (int) motionEvent.getRawY();
                // Returns false so click handling in onTouchEvent still runs.
                return false;
            }
        });
    }

    private void initViews(Context context) {
        LinearLayout llTop = new LinearLayout(context);
        llTop.setOrientation(LinearLayout.HORIZONTAL);
        llTop.setGravity(Gravity.CENTER_VERTICAL);
        llTop.setPadding(horizontalPadding, 0, 0, 0);
        llTop.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(0xFF222222);
        titleView.setMaxLines(1);
        titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) titleView.getLayoutParams()).weight = 1;

        subtitleView = new TextView(context);
        subtitleView.setTextColor(0xFF9B9B9B);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        subtitleView.setMaxLines(1);
        subtitleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        subtitleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) subtitleView.getLayoutParams()).leftMargin = gapSize;
        ((LayoutParams) subtitleView.getLayoutParams()).rightMargin = smallMargin;

        redPointView = new View(context);
        redPointView.setBackgroundResource(R.drawable.message_red_point);
        // The dot's 8dp right margin, equal to its size, is the top line's only right inset,
        // because llTop pads the left side only.
        redPointView.setLayoutParams(new LayoutParams(redPointSize, redPointSize));
        ((LayoutParams) redPointView.getLayoutParams()).rightMargin = redPointSize;

        llTop.addView(titleView);
        llTop.addView(subtitleView);
        llTop.addView(redPointView);

        bottomRow = new LinearLayout(context);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setGravity(Gravity.CENTER_VERTICAL);
        // An 8dp top margin separates the two rows. The left margin is 16dp minus the
        // item_book_shadow_lr dimension, which pulls the shadow frame left by that amount. For
        // example, a 4dp dimension would give a 12dp margin.
        bottomRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) bottomRow.getLayoutParams()).topMargin = redPointSize;
        ((LayoutParams) bottomRow.getLayoutParams()).leftMargin = horizontalPadding - getResources().getDimensionPixelSize(R.dimen.item_book_shadow_lr);

        coverFrame = new FrameLayout(context);
        // The frame wraps the cover, so its size is the cover's size plus whatever padding the
        // shadow background supplies.
        coverFrame.setBackgroundResource(R.drawable.base_shadow_bg);
        coverFrame.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        coverImage = new AnimImageView(context);
        // The float cast forces float division. At 47 by 62.67dp the ratio is about 1.33, whereas
        // integer division of the pixel sizes would give 1.
        coverImage.setHWRatio((float) coverHeight / coverWidth);
        coverImage.setLayoutParams(new ViewGroup.LayoutParams(coverWidth, coverHeight));
        coverFrame.addView(coverImage);

        descView = new TextView(context);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        descView.setTextColor(0xFF4A4A4A);
        // 7dp on the left separates the text from the cover frame, and 13dp on the right keeps it
        // off the card's edge.
        descView.setPadding(shadowPadding, 0, gapSize, 0);

        bottomRow.addView(coverFrame);
        bottomRow.addView(descView);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundResource(R.drawable.message_list_item_bg_corner);
        container.addView(llTop);
        container.addView(bottomRow);
        // These default values, 16dp top and bottom, are the ones the false branch of
        // setContainerPadding restores.
        container.setPadding(0, horizontalPadding, 0, horizontalPadding);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setBackgroundColor(getResources().getColor(R.color.windowBackground));
        // Spacing comes from the 16dp above the card and the 20dp on each side; none is added
        // below the card.
        setPadding(outerPadding, horizontalPadding, outerPadding, 0);

        addView(container);
    }

    /**
     * This is the only route to the private coverImage; it requests the image at the cover's pixel
     * box.
     */
    public void loadCover(String imageUrl) {
        ViewHelper.loadAnimImage(coverImage, imageUrl, coverWidth, coverHeight);
    }

    /**
     * With book info, the card's bottom padding drops from 16dp to 8dp. The else branch resets it
     * to 16dp, so a view reused for another item does not keep the smaller value. The top padding
     * stays 16dp either way.
     */
    public void setContainerPadding(boolean hasBookInfo) {
        if (hasBookInfo) {
            container.setPadding(0, horizontalPadding, 0, redPointSize);
        } else {
            container.setPadding(0, horizontalPadding, 0, horizontalPadding);
        }
    }

    public int getTouchX() {
        return touchX;
    }

    public int getTouchY() {
        return touchY;
    }
}
