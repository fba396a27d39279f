/*
 * Shows a bookshelf header with two parts: a sign-in button above a scrolling tip strip, and a
 * digest area. The digest area holds either a quote with a cover picture or a calendar card whose
 * day is drawn with digit icons. Callers drive it through updateByFlag, which pulls either sign
 * data or the current digest from SignController and writes it into views bound once at
 * construction. Images load through VolleyLoader, and the target view's keyed tag records the
 * requested path so that responses for an older path are dropped. Clicks on the digest parts are
 * tagged with the current isCalendar value, then every handled click is forwarded to the listener
 * given by setViewClickListener.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.RoundImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DigestLayout extends LinearLayout implements View.OnClickListener
{
    /**
     * Maps each single digit character to its calendar digit drawable, so the keys are the strings
     * "0" to "9"; refreshDigest looks up each character of the day here.
     */
    public static final Map<String, Integer> digitIconMap = new HashMap<String, Integer>()
    {{
            put("0", R.drawable.calendar_icon_zero);
            put("1", R.drawable.calendar_icon_one);
            put("2", R.drawable.calendar_icon_two);
            put("3", R.drawable.calendar_icon_three);
            put("4", R.drawable.calendar_icon_four);
            put("5", R.drawable.calendar_icon_five);
            put("6", R.drawable.calendar_icon_six);
            put("7", R.drawable.calendar_icon_seven);
            put("8", R.drawable.calendar_icon_eight);
            put("9", R.drawable.calendar_icon_nine);
        }
    };

    /**
     * Index 0 holds the avoid icon and index 1 the appropriate icon; refreshDigest picks one from
     * the calendar type string.
     */
    public static final int[] suitabilityIcons = {
            R.drawable.calendar_icon_avoid,
            R.drawable.calendar_icon_appropriate
    };

    private LinearLayout signLayout;
    private ImageView signIcon;
    private TextView signView;
    private AutoScrollTextView signTip;
    private LinearLayout titleLayout;
    private TextView digestText;

    private ImageView rightGo;

    // 封面图
    private RoundImageView digestMedia;
    private RelativeLayout calendarLayout;
    private FrameLayout imageFrame;
    private ImageView firstNumView;
    private ImageView secondNumView;
    private ImageView todayIcon;
    /**
     * Set by refreshDigest from the current digest's data type, where 1 means calendar, and
     * attached as a Boolean tag to clicked digest views in onClick.
     */
    private boolean isCalendar;

    /**
     * Receives every click handled by onClick; set it through setViewClickListener before the view
     * can be clicked, since onClick calls it without a null check.
     */
    private OnClickListener clickListener;
    public DigestLayout(Context context)
    {
        super(context);
        initView(context);
    }

    public DigestLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public DigestLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Shared by all three constructors: inflates the layout into this view, then binds child
     * views, then attaches click listeners. Binding must come first because bindClickListeners
     * uses the bound fields.
     */
    private void initView(Context context)
    {
        setOrientation(VERTICAL);
        inflate(context, R.layout.bookshelf_digest_layout, this);
        bindViews();
        bindClickListeners();
    }

    private void bindViews()
    {
        signLayout = (LinearLayout) findViewById(R.id.sign_layout);
        signIcon = (ImageView) findViewById(R.id.sign_icon);
        signView = (TextView) findViewById(R.id.sign_view);
        signTip = (AutoScrollTextView) findViewById(R.id.sign_tip);
        digestText = (TextView) findViewById(R.id.digest_text);

        titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        rightGo = (ImageView) findViewById(R.id.right_go);

        digestMedia = (RoundImageView) findViewById(R.id.digest_media);
        digestMedia.setType(2);
        digestMedia.setBoderShadowWidth(Util.dipToPixelRounded(12));
        firstNumView = (ImageView) findViewById(R.id.iv_first_num);
        secondNumView = (ImageView) findViewById(R.id.iv_sec_num);
        todayIcon = (ImageView) findViewById(R.id.iv_today);
        calendarLayout = (RelativeLayout) findViewById(R.id.rl_calendar);
        imageFrame = (FrameLayout) findViewById(R.id.fl_image);
    }

    /**
     * Routes clicks on the digest text, cover, sign area, title row and calendar card to this
     * class's onClick; the tip strip instead gets its own listener in setSignData.
     */
    private void bindClickListeners()
    {
        digestText.setOnClickListener(this);
        digestMedia.setOnClickListener(this);
        signLayout.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
        calendarLayout.setOnClickListener(this);
    }

    public TextView getSignView()
    {
        return signView;
    }

    public LinearLayout getSignLayout()
    {
        return signLayout;
    }

    public LinearLayout getTitleLayout()
    {
        return titleLayout;
    }

    public TextView getDigestText()
    {
        return digestText;
    }

    public ImageView getDigestMedia()
    {
        return digestMedia;
    }

    public RelativeLayout getCalendarLayout()
    {
        return calendarLayout;
    }


    /**
     * Bit 4 takes priority: when it is set, only the sign area is refreshed, even if bit 1 is also
     * set. So flag 5 refreshes the sign only, flags 1 or 3 refresh the digest, and a flag with
     * neither bit does nothing.
     */
    public void updateByFlag(int flag)
    {
        if ((flag & 4) == 4)
        {
            refreshSign();
        }
        else if ((flag & 1) == 1)
        {
            refreshDigest();
        }
    }

    public boolean isCalendar()
    {
        return isCalendar;
    }

    /**
     * Renders SignController's sign data through setSignData, which leaves the views alone when
     * that data is null.
     */
    private void refreshSign()
    {
        setSignData(SignController.getInstance().getSignData());
    }

    /**
     * Reads the current digest from SignController and does nothing when there is none. A
     * non-default digest shows either the calendar card or the cover picture, fills the text,
     * shows the arrow and uses the normal left margin. A default digest shows a placeholder
     * message, hides the media and arrow, and uses the narrower left margin with a 16dp right
     * margin.
     */
    private void refreshDigest()
    {
        DigestData digestData = SignController.getInstance().getCurrentDigest();
        if (digestData != null)
        {
            // Assigned before the null-calendar check, so even an early return leaves isCalendar
            // matching this digest.
            isCalendar = digestData.mDataType == 1;
            String digest;
            // The title row's params are edited in place in both branches and only take effect
            // once reapplied at the end.
            LinearLayout.LayoutParams params = (LayoutParams) titleLayout.getLayoutParams();
            if (!digestData.isDefault)
            {
                if (isCalendar)
                {
                    if (digestData.mCalendar == null)
                    {
                        // A calendar digest without calendar details returns here before any view
                        // or margin changes, so the previous content stays on screen.
                        return;
                    }
                    calendarLayout.setVisibility(VISIBLE);

                    // 日历数据
                    //设置文本内容: 标题+详情
                    digest = digestData.mCalendar.title + ": " +
                            (null != digestData.mCalendar.desc ? digestData.mCalendar.desc.replaceAll("\n", "") : "");

                    // 公历日期
                    String day = digestData.mCalendar.day;

                    // The day is drawn as two digit icons. A one-character day such as "7" becomes
                    // 0 and 7, while a longer day such as "23" uses its first two characters, 2
                    // and 3. An empty or non-numeric day leaves the previous digit icons in place.
                    if (!StringUtil.isEmpty(day) && StringUtil.isNumeric(day))
                    {
                        if (day.length() < 2)
                        {
                            firstNumView.setImageResource(digitIconMap.get("0"));
                            secondNumView.setImageResource(digitIconMap.get(day));
                        }
                        else
                        {
                            firstNumView.setImageResource(digitIconMap.get(String.valueOf(day.toCharArray()[0])));
                            secondNumView.setImageResource(digitIconMap.get(String.valueOf(day.toCharArray()[1])));
                        }
                    }

                    // The calendar type string picks the background tint and the icon: one value
                    // uses suitabilityIcons[1], the other suitabilityIcons[0], and any other value
                    // leaves both unchanged.
                    if ("宜".equals(digestData.mCalendar.type))
                    {
                        calendarLayout.setBackgroundColor(0xFFF9D4D2);
                        todayIcon.setImageResource(suitabilityIcons[1]);
                    } else if ("忌".equals(digestData.mCalendar.type))
                    {
                        calendarLayout.setBackgroundColor(0xFFD7E7F9);
                        todayIcon.setImageResource(suitabilityIcons[0]);
                    }

                    // The calendar image and the book image are requested with a null listener, so
                    // neither request updates a view here.
                    if (!StringUtil.isEmpty(digestData.mCalendar.image))
                    {
                        String picPath = FileDownloadConfig.getDownloadFullIconPath(digestData.mCalendar.image);
                        VolleyLoader.getInstance().get(digestData.mCalendar.image,
                                picPath, null);
                    }

                    // The book image is requested only when the calendar has a book whose image
                    // address is non-empty.
                    if (digestData.mCalendar.book != null){
                        if (!StringUtil.isEmpty(digestData.mCalendar.book.image)){
                            String bookPicPath = FileDownloadConfig.getDownloadFullIconPath(digestData.mCalendar.book.image);
                            VolleyLoader.getInstance().get(digestData.mCalendar.book.image,
                                    bookPicPath, null);
                        }
                    }

                }
                else
                {
                    // Plain digest: hide the calendar card and load the cover picture into
                    // digestMedia.
                    digest = digestData.mDigest;
                    calendarLayout.setVisibility(GONE);
                    digestMedia.setVisibility(VISIBLE);

                    String picPath = FileDownloadConfig.getDownloadFullIconPath(digestData.mPic);
                    // The requested path goes into the view's keyed tag before the request, so the
                    // callback can check that the view still expects this picture.
                    digestMedia.setTag(R.id.bitmap_str_key, picPath);
                    VolleyLoader.getInstance().get(digestData.mPic, picPath,
                        new ImageListener()
                        {
                            @Override
                            public void onResponse(ImageContainer response, boolean immediate)
                            {
                                // Sets the bitmap only when it is valid and its cache key still
                                // equals the view's tag; a response from an earlier request whose
                                // path was since replaced is ignored.
                                if (!BitmapUtil.isInvalid(response.mBitmap)
                                        && response.mCacheKey.equals(digestMedia.getTag(R.id.bitmap_str_key)))
                                {
                                    digestMedia.setImageBitmap(response.mBitmap);
                                }
                            }

                            // On failure nothing changes, so the cover keeps whatever image it
                            // already showed.
                            @Override
                            public void onErrorResponse(ErrorVolley error)
                            {
                            }
                        });
                }
                // Shared tail of both non-default branches: show the image frame, set the digest
                // text in the primary color and show the arrow.
                imageFrame.setVisibility(VISIBLE);
                digestText.setText(digest);
                digestText.setTextColor(getResources().getColor(
                        R.color.color_common_text_primary));
                rightGo.setVisibility(VISIBLE);
                params.leftMargin = (int) APP.getResources().getDimension(R.dimen.shelf_digest_linear_layout_margin_left);
                params.rightMargin = 0;
            }
            else
            {
                // Default digest: a network type of -1 shows the no-network message in the
                // tertiary color, and any other type shows the default sign text in the primary
                // color.
                if (Device.getNetType() == -1)
                {
                    digestText.setText(APP.getString(R.string.book_shelf_digest_no_network));
                    digestText.setTextColor(getResources().getColor(
                            R.color.color_common_text_tertiary));
                }
                else
                {
                    digestText.setText(APP.getString(R.string.sign_default_text1));
                    digestText.setTextColor(getResources().getColor(
                            R.color.color_common_text_primary));
                }

                params.leftMargin = (int) APP.getResources().getDimension(R.dimen.shelf_digest_linear_layout_margin_left_without_icon);
                params.rightMargin = Util.dipToPixelRounded(16);

                digestMedia.setVisibility(GONE);
                rightGo.setVisibility(GONE);
                // Resets the hidden cover to the default digest drawable, replacing any picture
                // left from an earlier digest.
                digestMedia.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.digest_media_default));
                imageFrame.setVisibility(GONE);
            }
            // Reapplies the edited params; changing their fields alone would not request a new
            // layout.
            titleLayout.setLayoutParams(params);
        }
    }

    public void setViewClickListener(OnClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    /**
     * The four digest views get a Boolean tag holding isCalendar, so the shared listener can tell
     * a calendar click from a plain digest click. The sign layout is forwarded without it. This
     * plain tag is separate from the keyed bitmap_str_key tag used for image loads.
     */
    @Override public void onClick(View view)
    {
        if (view == digestText || view == digestMedia || view == titleLayout
                || view == calendarLayout)
        {
            view.setTag(Boolean.valueOf(isCalendar));
        }
        clickListener.onClick(view);
    }

    /**
     * Renders the sign state. When the data has no button text, the text falls back to the signed
     * or unsigned string, and the icon starts as one of two local drawables until any remote icon
     * replaces it. A null signData leaves everything unchanged.
     */
    public void setSignData(final SignData signData)
    {
        if (signData != null)
        {
            if (signData.is_signed)
            {
                signView.setText(!TextUtils.isEmpty(signData.buttonText) ? signData.buttonText : APP.getString(R.string.sign_signed));
                signIcon.setImageResource(R.drawable.get_welf);
            } else {
                signView.setText(!TextUtils.isEmpty(signData.buttonText) ? signData.buttonText : APP.getString(R.string.sign_unsigned));
                signIcon.setImageResource(R.drawable.gold);
            }

            // getTipShowList may create tipList or add a default tip to it, so it must run before
            // tipList is handed to setEventData.
            signTip.setStrList(signData.getTipShowList());
            signTip.setEventData(signData.tipList);

            // A remote icon, when given, replaces the local one once it loads; the keyed tag check
            // drops responses for an older icon path.
            if(!TextUtils.isEmpty(signData.buttonIconUrl)){
                String picPath = FileDownloadConfig.getDownloadFullIconPath(signData.buttonIconUrl);
                signIcon.setTag(R.id.bitmap_str_key, picPath);
                VolleyLoader.getInstance().get(signData.buttonIconUrl, picPath,
                        new ImageListener() {
                            @Override
                            public void onResponse(ImageContainer response, boolean immediate) {
                                if (!BitmapUtil.isInvalid(response.mBitmap)
                                        && response.mCacheKey.equals(signIcon.getTag(R.id.bitmap_str_key)))
                                    signIcon.setImageBitmap(response.mBitmap);
                            }

                            @Override
                            public void onErrorResponse(ErrorVolley error) {

                            }
                        });
            }

            // The listener captures this signData, so each call to setSignData replaces it with
            // one that reads the newest data.
            signTip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores rapid repeat taps as reported by Util.inQuickClick. The strip's
                    // current index is checked against tipList's size before lookup, so an index
                    // past the end does nothing.
                    if(!Util.inQuickClick()) {
                        List<SignData.SignTip> tipList = signData.tipList;
                        int curShowIndex = signTip.getCurrentIndex();
                        if (tipList != null && curShowIndex < tipList.size()) {
                            SignData.SignTip tip = tipList.get(curShowIndex);
                            if (tip != null) {
                                String url = tip.tipUrl;
                                if (!TextUtils.isEmpty(url)) {
                                    Map<String, String> eventMap = new ArrayMap<>();
                                    // A tip id of "-1" opens its URL through PluginRely and is
                                    // logged with an empty resource id and a fixed name. Any other
                                    // id opens the URL, with parameters added by
                                    // URL.appendURLParam, through WebNavigator, and is logged with
                                    // the tip's own id and name.
                                    if ("-1".equals(tip.tipId)) { // 降价提醒
                                        PluginRely.startActivityOrFragment(APP.getCurrActivity(), url, null);
                                        eventMap.put("cli_res_id", "");
                                        eventMap.put("cli_res_name", "降价提醒");
                                    }
                                    else {
                                        WebNavigator.openUrlWithRightStr(URL.appendURLParam(url), "");
                                        eventMap.put("cli_res_id", tip.tipId);
                                        eventMap.put("cli_res_name", tip.tipName);
                                    }
                                    // Both paths log the same page and link-type fields before
                                    // sending the click event.
                                    eventMap.put("page_type", "digest");
                                    eventMap.put("page_name", "书摘");
                                    eventMap.put("cli_res_type", "link");
                                    BEvent.clickEvent(eventMap, true, null);
                                }
                            }
                        }
                    }
                }
            });
        }

    }
}
