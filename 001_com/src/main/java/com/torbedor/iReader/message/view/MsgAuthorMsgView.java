/*
 * Builds, entirely in code, a list row for an author message: a round avatar on the left, a title
 * and a time line beside it, an optional picture in a fixed box on the right, and a divider
 * underneath. initViews creates the children and links their RelativeLayout rules through view
 * ids, so each id must be set on the view that the rules refer to. loadAvatar and loadExtImage
 * fill the images asynchronously, and loadExtImage uses the image view's tag to drop responses for
 * a URL the row no longer shows. A touch listener stores the last press position, which callers
 * read through getTouchX and getTouchY.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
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
import com.torbedor.iReader.cache.BitmapUtils;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AnimImageView;

import app.push.ViewHelper;

public class MsgAuthorMsgView extends RelativeLayout
{
    private static final int avatarSize = Util.dipToPixelRounded(32);
    private static final int lineSpacing = (int) Util.dipToPixelFloat(7.67f);
    private static final int textLeftMargin = Util.dipToPixelRounded(13);
    private static final int titleBottomMargin = Util.dipToPixelRounded(7);
    private static final int titleRightMargin = (int) Util.dipToPixelFloat(16.67f);
    private static final int extImagePaddingTop = Util.dipToPixelRounded(1);
    private static final int timeBottomMargin = Util.dipToPixelRounded(16);

    private static final int contentPadding = Util.dipToPixelRounded(20);
    private static final int extImageSmallSize = Util.dipToPixelRounded(40);
    private static final int extImageWidth = Util.dipToPixelRounded(47);
    /**
     * Adds 0.5 before the int cast so the fractional pixel height rounds to nearest instead of
     * truncating.
     */
    private static final int dividerHeight = (int) (Util.dipToPixelFloat(0.33f) + 0.5f);
    private static final int extImageHeight = (int) Util.dipToPixelFloat(62.67f);

    public AvatarWithPointView avatarView;
    public TextView titleView;
    public AnimImageView extImage;
    public View divider;
    public TextView timeView;
    /** Last touch position: x within the view, raw y on screen */
    private int touchX;
    private int touchY;

    public MsgAuthorMsgView(Context context)
    {
        this(context, null);
    }

    public MsgAuthorMsgView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MsgAuthorMsgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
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
                // Returning false leaves the event unconsumed, so normal click and long-press
                // handling still runs after the position is recorded.
                return false;
            }
        };
        setOnTouchListener(listener);
    }

    private void initViews(Context context)
    {
        avatarView = new AvatarWithPointView(context);
        avatarView.setLayoutParams(new LayoutParams(avatarSize, avatarSize));
        // This id anchors the RIGHT_OF rules on the title, the time and the divider.
        avatarView.setId(R.id.id_avatar);

        LinearLayout llExtImage = new LinearLayout(context);
        llExtImage.setGravity(Gravity.CENTER_HORIZONTAL);
        // A fixed box pinned to the right edge; the image inside is resized per bitmap and centred
        // horizontally by the gravity above.
        llExtImage.setLayoutParams(new LayoutParams(extImageWidth, extImageHeight));
        ((LayoutParams) llExtImage.getLayoutParams()).addRule(ALIGN_PARENT_RIGHT);
        ((LayoutParams) llExtImage.getLayoutParams()).rightMargin = contentPadding;

        extImage = new AnimImageView(context);

        llExtImage.addView(extImage);
        llExtImage.setPadding(0, extImagePaddingTop, 0, 0);
        // Target of the title's LEFT_OF rule, which keeps the title text from running under the
        // picture.
        llExtImage.setId(R.id.id_ext_image);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(0xA5222222);
        // Adds lineSpacing pixels between lines, with no extra multiplier.
        titleView.setLineSpacing(lineSpacing, 1.0f);
        titleView.setIncludeFontPadding(false);

        // Placed right of the avatar and left of the picture box, so its width is whatever space
        // lies between them.
        titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.id_avatar);
        ((LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.id_ext_image);

        ((LayoutParams) titleView.getLayoutParams()).leftMargin = textLeftMargin;
        ((LayoutParams) titleView.getLayoutParams()).bottomMargin = titleBottomMargin;
        ((LayoutParams) titleView.getLayoutParams()).rightMargin = titleRightMargin;

        titleView.setId(R.id.id_content);

        timeView = new TextView(context);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        timeView.setTextColor(0x59222222);

        // Placed below the title, so a multi-line title pushes the time and the divider down.
        timeView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) timeView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.id_avatar);
        ((LayoutParams) timeView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_content);

        ((LayoutParams) timeView.getLayoutParams()).leftMargin = textLeftMargin;
        ((LayoutParams) timeView.getLayoutParams()).bottomMargin = timeBottomMargin;
        timeView.setId(R.id.id_time);

        divider = new View(context);
        divider.setBackgroundColor(0x1A222222);

        // MATCH_PARENT combined with RIGHT_OF makes the line start at the avatar's right edge and
        // run to the row's right edge.
        divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
        ((LayoutParams) divider.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.id_avatar);
        ((LayoutParams) divider.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_time);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // There is no right padding here; the picture box keeps its own right margin.
        setPadding(contentPadding, timeBottomMargin, 0, 0);

        addView(avatarView);
        addView(titleView);
        addView(timeView);
        addView(llExtImage);
        addView(divider);

        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    public void loadAvatar(String url)
    {
        // Delegates to ViewHelper and asks for a bitmap sized to the avatar box.
        ViewHelper.loadImage(avatarView, url, avatarSize, avatarSize);
    }

    public void loadExtImage(String imgUrl)
    {
        // Clears the previous picture first so a recycled row does not show a stale image while
        // the new one loads.
        extImage.setImageBitmap(null, false);
        // The tag records which URL this row expects, and the callback compares against it.
        extImage.setTag(imgUrl);
        ZyImageLoader.getInstance().get(imgUrl, new ZyImageLoaderListener()
        {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean isCache)
            {
                Object tag = extImage.getTag();
                // Skips responses that arrive after the row was rebound to another URL, and
                // bitmaps that BitmapUtils rejects.
                if (tag == null || !(tag instanceof String) || !tag.equals(url) || BitmapUtils.isInvalid(bitmap))
                    return;

                float hwRatio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
                extImage.setHWRatio(hwRatio);
                // Wider-than-tall images get the 40 dp square, all others the 47 by 62.67 dp box;
                // a 300x200 px bitmap has ratio 0.67 and gets the square, while a 200x300 one has
                // ratio 1.5 and gets the tall box.
                if (hwRatio < 1)
                {
                    extImage.getLayoutParams().width = extImageSmallSize;
                    extImage.getLayoutParams().height = extImageSmallSize;
                }
                else
                {
                    extImage.getLayoutParams().width = extImageWidth;
                    extImage.getLayoutParams().height = extImageHeight;
                }
                // Needed because the layout params were changed in place.
                extImage.requestLayout();
                // The second argument is true only for a bitmap that did not come from the cache.
                extImage.setImageBitmap(bitmap, !isCache);
            }

            // A failure leaves the image cleared, as set at the start of loadExtImage.
            @Override
            public void onError(Exception error, String url, Drawable defaultDrawable)
            {

            }
        }, extImageWidth, extImageHeight);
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
