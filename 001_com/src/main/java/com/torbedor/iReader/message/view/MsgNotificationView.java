/*
 * Builds one notification list row in code: a top strip with a square avatar that carries a small
 * red dot at its top-right corner, a title of up to two lines that takes the spare width, and a
 * time label at the right end, followed by an inset hairline divider. The constructor runs
 * initViews and then installs a touch listener that records the last touch point, which getTouchX
 * and getTouchY report to callers. The listener returns false, so the row's normal click handling
 * still runs.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AnimImageView;

public class MsgNotificationView extends LinearLayout {

    private static final int avatarSize = (int) Util.dipToPixelFloat(41.33f);
    private static final int dividerHeight = (int) (Util.dipToPixelFloat(0.33f) + 0.5f);
    /**
     * 77.33dp is the 23dp left padding plus the 41.33dp avatar plus the title's 13dp left padding,
     * so the divider starts under the title text instead of under the avatar.
     */
    private static final int dividerLeftMargin = (int) Util.dipToPixelFloat(77.33f);
    private static final int textHorizontalPadding = Util.dipToPixelRounded(13);
    private static final int verticalPadding = Util.dipToPixelRounded(16);
    private static final int contentRightPadding = Util.dipToPixelRounded(20);
    private static final int contentLeftPadding = Util.dipToPixelRounded(23);
    private static final int redPointSize = Util.dipToPixelRounded(8);
    private static final int redPointTopMargin = Util.dipToPixelRounded(2);

    public AnimImageView avatarImage;
    public View redPointView;
    public TextView titleView;
    public TextView timeView;
    public View dividerView;
    /**
     * Last touch point: X comes from getX and is relative to this view, while Y comes from getRawY
     * and is in screen coordinates. Both stay 0 until the first touch.
     */
    private int touchX;
    private int touchY;

    public MsgNotificationView(Context context) {
        this(context, null);
    }

    public MsgNotificationView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgNotificationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Overwritten on every event of a gesture, so by the time a click is delivered the
                // values hold the ACTION_UP point.
                touchX = (int) motionEvent.getX();
                touchY = (int) motionEvent.getRawY();
                // Returning false leaves the event unconsumed, so onTouchEvent still handles
                // clicks.
                return false;
            }
        });
    }

    private void initViews(Context context) {
        LinearLayout llTop = new LinearLayout(context);
        llTop.setOrientation(LinearLayout.HORIZONTAL);
        llTop.setGravity(Gravity.CENTER_VERTICAL);
        llTop.setPadding(contentLeftPadding, verticalPadding, contentRightPadding, verticalPadding);
        llTop.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        avatarImage = new AnimImageView(context);
        avatarImage.setHWRatio(1.0f);
        avatarImage.setLayoutParams(new RelativeLayout.LayoutParams(avatarSize, avatarSize));

        redPointView = new View(context);
        // ALIGN_PARENT_RIGHT with a 2dp top margin puts the 8dp dot at the avatar's top-right
        // corner. It is added after the image, so it is drawn over the image.
        redPointView.setLayoutParams(new RelativeLayout.LayoutParams(redPointSize, redPointSize));
        ((RelativeLayout.LayoutParams) redPointView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) redPointView.getLayoutParams()).topMargin = redPointTopMargin;
        redPointView.setBackgroundResource(R.drawable.message_red_point);

        RelativeLayout rlAvatar = new RelativeLayout(context);
        rlAvatar.setLayoutParams(new LayoutParams(avatarSize, avatarSize));
        rlAvatar.addView(avatarImage);
        rlAvatar.addView(redPointView);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setTextColor(0xFF222222);
        titleView.setMaxLines(2);
        titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titleView.setPadding(textHorizontalPadding, 0, textHorizontalPadding, 0);
        // A WRAP_CONTENT width with weight 1 lets the title take whatever width the time label
        // leaves, which keeps the time at the right edge.
        titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams)titleView.getLayoutParams()).weight = 1;

        // No layout params are set here, so addView gives the label the LinearLayout defaults,
        // which wrap its content.
        timeView = new TextView(context);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        timeView.setTextColor(0x58222222);
        timeView.setMaxLines(1);
        timeView.setEllipsize(android.text.TextUtils.TruncateAt.END);

        llTop.addView(rlAvatar);
        llTop.addView(titleView);
        llTop.addView(timeView);

        dividerView = new View(context);
        dividerView.setBackgroundColor(0x1A222222);
        dividerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
        ((LayoutParams) dividerView.getLayoutParams()).leftMargin = dividerLeftMargin;

        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        addView(llTop);
        addView(dividerView);
        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    /**
     * Returns the same static pixel size for every instance, matching the avatar frame and image.
     */
    public int getAvatarSize() {
        return avatarSize;
    }

    public int getTouchX() {
        return touchX;
    }

    public int getTouchY() {
        return touchY;
    }
}
