/*
 * Lays out one message-group list row entirely in code: a square avatar on the left and, in the
 * remaining width, a RelativeLayout with a one-line title, a one-line content line below it, a
 * hairline divider below that, and an arrow centred at the right edge. Every constructor funnels
 * into initViews, which positions the children relative to each other through the title and
 * content ids. The children are public so calling code can fill them, and loadAvatar passes the
 * avatar image request to ViewHelper.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import app.push.ViewHelper;

public class MsgGroupView extends LinearLayout {

    private static final int avatarSize = (int) Util.dipToPixelFloat(46.67f);
    private static final int horizontalPadding = Util.dipToPixelRounded(20);
    private static final int contentLeftPadding = Util.dipToPixelRounded(12);
    private static final int arrowWidth = Util.dipToPixelRounded(7);
    private static final int arrowHeight = Util.dipToPixelRounded(12);
    private static final int contentGap = Util.dipToPixelRounded(8);
    private static final int titleTopMargin = Util.dipToPixelRounded(21);
    /**
     * Keeps both text lines clear of the arrow: the 7dp arrow plus its 20dp right margin take
     * 27dp, so a 35dp margin leaves an 8dp gap.
     */
    private static final int textRightMargin = Util.dipToPixelRounded(35);
    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel, so for example 0.99 becomes 1
     * instead of 0.
     */
    private static final int dividerHeight = (int) (Util.dipToPixelFloat(0.33f) + 0.5f);

    public AvatarWithPointView avatarView;
    public TextView titleView;
    public TextView contentView;
    public View dividerView;

    public MsgGroupView(Context context) {
        this(context, null);
    }

    public MsgGroupView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgGroupView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        avatarView = new AvatarWithPointView(context);
        avatarView.setLayoutParams(new LayoutParams(avatarSize, avatarSize));
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // MATCH_PARENT inside a horizontal LinearLayout gets the width left after the avatar. The
        // 12dp left padding also insets the divider, so it begins beside the avatar rather than
        // under it.
        RelativeLayout rlContent = new RelativeLayout(context);
        rlContent.setPadding(contentLeftPadding, 0, 0, 0);
        rlContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rlContent.setGravity(Gravity.CENTER_VERTICAL);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(0xFF222222);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // This id must be set before layout because the content line's BELOW rule finds the title
        // by its sibling id.
        titleView.setId(R.id.id_tv_title);
        titleView.setIncludeFontPadding(false);
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).topMargin = titleTopMargin;
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).rightMargin = textRightMargin;

        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        contentView.setTextColor(0xA5222222);
        contentView.setMaxLines(1);
        contentView.setIncludeFontPadding(false);
        contentView.setEllipsize(TextUtils.TruncateAt.END);
        contentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_tv_title);
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).topMargin = contentGap;
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).rightMargin = textRightMargin;
        // The divider's BELOW rule finds the content line by this id.
        contentView.setId(R.id.id_tv_content);

        dividerView = new View(context);
        dividerView.setBackgroundColor(0x1A222222);
        // The 21dp top margin equals the title's, so the space under the content line matches the
        // space above the title. The divider ends the row because nothing adds bottom padding.
        dividerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dividerHeight));
        ((RelativeLayout.LayoutParams) dividerView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_tv_content);
        ((RelativeLayout.LayoutParams) dividerView.getLayoutParams()).topMargin = titleTopMargin;

        ImageView ivArrow = new ImageView(context);
        // Aligned right with a 20dp margin, which is the row's only right-hand inset because
        // setPadding below pads the left side only.
        ivArrow.setLayoutParams(new RelativeLayout.LayoutParams(arrowWidth, arrowHeight));
        // The arrow bitmap is fetched by drawable id through the VolleyLoader singleton.
        ivArrow.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.arrow_next));
        ((RelativeLayout.LayoutParams) ivArrow.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) ivArrow.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams) ivArrow.getLayoutParams()).rightMargin = horizontalPadding;

        rlContent.addView(titleView);
        rlContent.addView(contentView);
        rlContent.addView(dividerView);
        rlContent.addView(ivArrow);

        setPadding(horizontalPadding, 0, 0, 0);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        addView(avatarView);
        addView(rlContent);
        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    /**
     * Requests avatarSize in both dimensions, matching the square layout size set in initViews.
     */
    public void loadAvatar(String imgUrl) {
        ViewHelper.loadImage(avatarView, imgUrl, avatarSize, avatarSize);
    }
}
