/*
 * Builds in code a horizontal list row for a community message: a 48 dp avatar area on the left
 * and a right column holding a name line, title, tag, summary and divider. The avatar area holds
 * two overlapping round avatars. setAvatarUrls decides whether one large avatar or a bordered pair
 * is shown and starts their asynchronous loads; until it is called, both avatars stay invisible.
 * loadAvatar tags each avatar with its URL so that late responses for a rebound row are dropped,
 * and a touch listener keeps the last press position for getTouchX and getTouchY.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.BitmapUtils;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

public class MsgCommunityView extends LinearLayout
{
    private static final int smallMargin = Util.dipToPixelRounded(4);
    private static final int tinyPadding = Util.dipToPixelRounded(5);
    private static final int bottomSpacing = Util.dipToPixelRounded(8);
    private static final int tagBottomMargin = Util.dipToPixelRounded(9);
    private static final int rightContentPadding = Util.dipToPixelRounded(12);
    private static final int avatarTopMargin = Util.dipToPixelRounded(15);
    private static final int contentBottomPadding = Util.dipToPixelRounded(16);
    private static final int horizontalPadding = Util.dipToPixelRounded(20);
    private static final int smallAvatarSize = Util.dipToPixelRounded(32);
    private static final int avatarSize = Util.dipToPixelRounded(48);
    /**
     * Adds 0.5 before the int cast so the fractional pixel height rounds to nearest.
     */
    private static final int dividerHeight = (int) (Util.dipToPixelFloat(0.33f) + 0.5f);

    /** Last touch position: x within the view, raw y on screen */
    private int touchX;
    private int touchY;

    public TextView nameView;
    public TextView nameSuffixView;
    public LinearLayout nameRow;
    public TextView titleView;
    public TextView tagView;
    public TextView summaryView;
    public View divider;
    public AvatarWithPointView mainAvatar;
    public AvatarWithPointView subAvatar;

    public MsgCommunityView(Context context)
    {
        this(context, null);
    }

    public MsgCommunityView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MsgCommunityView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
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
                // Returns false so the row's own click handling still receives the event.
                return false;
            }
        };
        setOnTouchListener(listener);
    }

    private void initViews(Context context)
    {
        RelativeLayout rlAvatar = new RelativeLayout(context);
        // A fixed square shared by both avatars, lowered by the top margin.
        rlAvatar.setLayoutParams(new LayoutParams(avatarSize, avatarSize));
        ((LayoutParams) rlAvatar.getLayoutParams()).topMargin = avatarTopMargin;

        subAvatar = new AvatarWithPointView(context);
        // Bottom-left corner of the 48 dp box; with 32 dp avatars the two overlap by 16 dp each
        // way.
        subAvatar.setLayoutParams(new RelativeLayout.LayoutParams(smallAvatarSize, smallAvatarSize));
        ((RelativeLayout.LayoutParams) subAvatar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mainAvatar = new AvatarWithPointView(context);
        // Top-right corner; it is added after subAvatar, so it draws over it where they overlap.
        mainAvatar.setLayoutParams(new RelativeLayout.LayoutParams(smallAvatarSize, smallAvatarSize));
        ((RelativeLayout.LayoutParams) mainAvatar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        rlAvatar.addView(subAvatar);
        rlAvatar.addView(mainAvatar);
        // Hidden but still taking space until setAvatarUrls chooses the layout.
        mainAvatar.setVisibility(INVISIBLE);
        subAvatar.setVisibility(INVISIBLE);

        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameView.setTextColor(0xA5101010);
        nameView.setIncludeFontPadding(false);

        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        nameSuffixView = new TextView(context);
        nameSuffixView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameSuffixView.setTextColor(0x58101010);
        nameSuffixView.setMaxLines(1);
        nameSuffixView.setIncludeFontPadding(false);
        nameSuffixView.setEllipsize(TextUtils.TruncateAt.END);
        nameSuffixView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) nameSuffixView.getLayoutParams()).leftMargin = smallMargin;

        // Name and suffix share one line, with the suffix in a lighter color 4 dp after the name.
        nameRow = new LinearLayout(context);
        nameRow.setOrientation(HORIZONTAL);
        nameRow.addView(nameView);
        nameRow.addView(nameSuffixView);
        // The right padding keeps the name clear of the row's edge, since the row has no right
        // padding of its own.
        nameRow.setPadding(0, 0, horizontalPadding, bottomSpacing);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setTextColor(0xFF222222);
        titleView.setMaxLines(1);
        titleView.setIncludeFontPadding(false);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(0, 0, horizontalPadding, bottomSpacing);

        tagView = new TextView(context);
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        tagView.setTextColor(0x58222222);
        tagView.setMaxLines(1);
        tagView.setIncludeFontPadding(false);
        tagView.setEllipsize(TextUtils.TruncateAt.END);
        tagView.setBackgroundColor(0x09222222);
        tagView.setPadding(tinyPadding, tinyPadding, tinyPadding, tinyPadding);
        // Wrap-content width makes the tinted background hug the text instead of spanning the
        // whole column.
        tagView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) tagView.getLayoutParams()).rightMargin = horizontalPadding;
        ((LayoutParams) tagView.getLayoutParams()).bottomMargin = tagBottomMargin;
        ((LayoutParams) tagView.getLayoutParams()).topMargin = smallMargin;

        summaryView = new TextView(context);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        summaryView.setTextColor(0x59222222);
        summaryView.setMaxLines(1);
        summaryView.setIncludeFontPadding(false);
        summaryView.setEllipsize(TextUtils.TruncateAt.END);
        summaryView.setPadding(0, 0, 0, contentBottomPadding);
        summaryView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        divider = new View(context);
        divider.setBackgroundColor(0x1A222222);
        // Spans the full column width, so the line starts at the text edge rather than at the row
        // edge.
        divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));

        LinearLayout llRight = new LinearLayout(context);
        llRight.setOrientation(VERTICAL);
        llRight.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        llRight.setPadding(rightContentPadding, horizontalPadding, 0, 0);

        llRight.addView(nameRow);
        llRight.addView(titleView);
        llRight.addView(tagView);
        llRight.addView(summaryView);
        llRight.addView(divider);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        // Only left padding is set here; each text view handles its own right inset.
        setPadding(horizontalPadding, 0, 0, 0);

        addView(rlAvatar);
        addView(llRight);

        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    public void setMainAvatarPoint(boolean show)
    {
        if (mainAvatar != null) mainAvatar.setShowPoint(show);
    }

    public void setAvatarUrls(String primary, String secondary)
    {
        // An empty secondary URL selects single-avatar mode.
        if (StringUtil.isEmpty(secondary))
        {
            ((RelativeLayout.LayoutParams) mainAvatar.getLayoutParams()).width = avatarSize;
            ((RelativeLayout.LayoutParams) mainAvatar.getLayoutParams()).height = avatarSize;
            // The main avatar grows to fill the whole 48 dp box, and the sub avatar is removed
            // from the layout.
            mainAvatar.setVisibility(VISIBLE);
            subAvatar.setVisibility(GONE);
            // A zero width makes onDraw skip the ring, which clears any border left over from a
            // two-avatar binding.
            mainAvatar.setBorder(0, 0);
            loadAvatar(mainAvatar, primary, avatarSize, avatarSize);
        }
        else
        {
            ((RelativeLayout.LayoutParams) mainAvatar.getLayoutParams()).width = smallAvatarSize;
            ((RelativeLayout.LayoutParams) mainAvatar.getLayoutParams()).height = smallAvatarSize;
            // In two-avatar mode both avatars shrink to 32 dp and get a 1 dp white ring, which
            // separates them where they overlap.
            mainAvatar.setVisibility(VISIBLE);
            mainAvatar.setBorder(Color.WHITE, Util.dipToPixelRounded(1));

            subAvatar.setVisibility(VISIBLE);
            subAvatar.setBorder(Color.WHITE, Util.dipToPixelRounded(1));

            loadAvatar(mainAvatar, primary, smallAvatarSize, smallAvatarSize);
            // Each avatar loads its own URL at the small size.
            loadAvatar(subAvatar, secondary, smallAvatarSize, smallAvatarSize);
        }
    }

    /**
     * Loads one avatar, passing width and height to the loader as the requested size.
     */
    private void loadAvatar(final AvatarWithPointView avatarView, String url, final int width, final int height)
    {
        // A null bitmap makes the avatar draw its placeholder while the real image loads, provided
        // the avatar has been measured.
        avatarView.setImageBitmap(null);
        // The URL in the tag is what the callback checks to detect a rebound row.
        avatarView.setTag(url);

        ZyImageLoader.getInstance().get(url, new ZyImageLoaderListener()
        {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean isCache)
            {
                Object tag = avatarView.getTag();
                // Ignores stale URLs and bitmaps that BitmapUtils rejects.
                if (tag == null || !(tag instanceof String) || !tag.equals(url) || BitmapUtils.isInvalid(bitmap))
                    return;

                // Goes through the avatar's override, which rebuilds the circular shader.
                avatarView.setImageBitmap(bitmap);
            }

            // An error leaves the placeholder in place.
            @Override
            public void onError(Exception error, String url, Drawable defaultDrawable)
            {
            }
        }, width, height);
    }

    /**
     * X is relative to the row, while getTouchY returns the raw screen Y.
     */
    public int getTouchX()
    {
        return touchX;
    }

    public int getTouchY()
    {
        return touchY;
    }
}
