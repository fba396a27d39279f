/*
 * Builds one subscription message row in code as a vertical stack. It holds a header line with a
 * small padded avatar, a title, a subtitle that takes the spare width and a tag badge at the
 * right, then the message text, then a line with two time labels, and last an inset hairline
 * divider. The text, the time line and the divider share one 56dp left indent, so they line up
 * under the header's title. initViews creates and adds the parts in that order, loadAvatar passes
 * the avatar request to ViewHelper, and a touch listener records the last touch point for
 * getTouchX and getTouchY.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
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

import app.push.ViewHelper;

public class MsgSubscribeView extends LinearLayout {

    private static final int dividerHeight = (int) (Util.dipToPixelFloat(0.33f) + 0.5f);
    private static final int smallPadding = Util.dipToPixelRounded(4);
    private static final int lineSpacing = Util.dipToPixelRounded(7);
    private static final int smallMargin = Util.dipToPixelRounded(8);
    private static final int titleLeftMargin = Util.dipToPixelRounded(10);

    private static final int topPadding = Util.dipToPixelRounded(14);
    private static final int rightPadding = Util.dipToPixelRounded(20);
    private static final int leftPadding = Util.dipToPixelRounded(18);
    private static final int timeRightPadding = Util.dipToPixelRounded(12);
    private static final int timeBottomPadding = Util.dipToPixelRounded(16);
    private static final int avatarSize = Util.dipToPixelRounded(28);
    /**
     * 56dp is the 18dp header left padding plus the 28dp avatar plus the title's 10dp left margin,
     * which is exactly where the title text starts.
     */
    private static final int contentIndent = Util.dipToPixelRounded(56);
    /**
     * These fractional dip values are truncated by the int cast, unlike the whole-dp sizes above,
     * which go through dipToPixelRounded.
     */
    private static final int tagHorizontalPadding = (int) Util.dipToPixelFloat(4.67f);
    private static final int tagVerticalPadding = (int) Util.dipToPixelFloat(3.33f);

    public AvatarWithPointView avatarView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView tagView;
    public TextView contentView;
    public TextView timeView;
    public TextView extraTimeView;
    public View dividerView;
    /**
     * The last touch point is kept here, with X relative to this view and Y in screen coordinates
     * from getRawY; both read 0 before the first touch.
     */
    private int touchX;
    private int touchY;

    public MsgSubscribeView(Context context) {
        this(context, null);
    }

    public MsgSubscribeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgSubscribeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchX = (int) motionEvent.getX();
                touchY = (int) motionEvent.getRawY();
                // Returning false leaves the event unconsumed, so the row's own click handling
                // still runs after the point is recorded.
                return false;
            }
        });
    }

    private void initViews(Context context) {
        LinearLayout llTop = new LinearLayout(context);
        llTop.setOrientation(LinearLayout.HORIZONTAL);
        llTop.setPadding(leftPadding, topPadding, rightPadding, 0);
        llTop.setGravity(Gravity.CENTER_VERTICAL);
        llTop.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        avatarView = new AvatarWithPointView(context);
        avatarView.setLayoutParams(new LayoutParams(avatarSize, avatarSize));
        // 4dp of padding on every side of the 28dp box leaves a 20dp content area.
        avatarView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        titleView.setTextColor(0xFF222222);
        titleView.setMaxLines(1);
        titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) titleView.getLayoutParams()).leftMargin = titleLeftMargin;
        ((LayoutParams) titleView.getLayoutParams()).rightMargin = smallPadding;

        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        subtitleView.setTextColor(0x59222222);
        subtitleView.setMaxLines(1);
        subtitleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // Weight 1 gives the subtitle the spare width, so the tag badge stays at the right end
        // while the title keeps its natural width.
        subtitleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) subtitleView.getLayoutParams()).weight = 1;

        tagView = new TextView(context);
        tagView.setTextColor(0xFFFFFFFF);
        tagView.setBackgroundResource(R.drawable.message_item_tag_bg);
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        tagView.setIncludeFontPadding(false);
        // With font padding dropped, the 4.67dp and 3.33dp paddings alone set the badge's space
        // around its text.
        tagView.setPadding(tagHorizontalPadding, tagVerticalPadding, tagHorizontalPadding, tagVerticalPadding);
        tagView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) tagView.getLayoutParams()).leftMargin = smallPadding;

        llTop.addView(avatarView);
        llTop.addView(titleView);
        llTop.addView(subtitleView);
        llTop.addView(tagView);

        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        contentView.setTextColor(0xFF222222);
        // Adds 7dp between lines with a multiplier of 1, so each line is the font's own height
        // plus 7dp.
        contentView.setLineSpacing(lineSpacing, 1);
        contentView.setIncludeFontPadding(false);
        contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The left padding lines the text up with the title. 8dp on top separates it from the
        // header, and the 10dp bottom padding reuses titleLeftMargin as the gap to the time line.
        contentView.setPadding(contentIndent, smallMargin, rightPadding, titleLeftMargin);

        LinearLayout llTime = new LinearLayout(context);
        llTime.setGravity(Gravity.CENTER_VERTICAL);
        llTime.setOrientation(LinearLayout.HORIZONTAL);
        // Uses the same indent as the text; the 16dp bottom padding is the space above the
        // divider.
        llTime.setPadding(contentIndent, 0, rightPadding, timeBottomPadding);
        llTime.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        timeView = new TextView(context);
        timeView.setTextColor(0x59222222);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // The 12dp right padding separates the two time labels.
        timeView.setPadding(0, 0, timeRightPadding, 0);

        extraTimeView = new TextView(context);
        extraTimeView.setTextColor(0x59222222);
        extraTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        llTime.addView(timeView);
        llTime.addView(extraTimeView);

        dividerView = new View(context);
        dividerView.setBackgroundColor(0x1A222222);
        // The divider is inset by the same 56dp, so it starts under the text column.
        dividerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
        ((LayoutParams)dividerView.getLayoutParams()).leftMargin = contentIndent;

        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        addView(llTop);
        addView(contentView);
        addView(llTime);
        addView(dividerView);

        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    public void loadAvatar(String url) {
        // Passes rightPadding for both sizes; its 20dp equals the 28dp avatar box minus 4dp of
        // padding on each side.
        ViewHelper.loadImage(avatarView, url, rightPadding, rightPadding);
    }

    /**
     * Returns the stored X, which is 0 until the first touch.
     */
    public int getTouchX() {
        return touchX;
    }

    public int getTouchY() {
        return touchY;
    }
}
