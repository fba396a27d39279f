/*
 * Builds the reading-mode popup: auto read, screen orientation, full-screen flip, more settings,
 * and four page-turn effect options. Clicks on the first group go to the listener from
 * setOnClickListener, and clicks on effect options go to the one from setOnReadTypeClickListener.
 * Both listeners must be set before build, because buildView hands the current field values to the
 * views. setPageItemSelector maps a config value to one effect view, resets every option to
 * unselected grey, dims options that cannot be used, and marks the chosen one as selected.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class WindowReadType extends WindowBase {
    // 翻页模式
    private TextView pageEffectPageView;
    private TextView pageEffectScrollView;
    private TextView pageEffectFullView;
    private TextView pageEffectNullView;

    // 横竖屏 - 标志
    private boolean screenPortrait = true;

    // 横竖屏 - 标志图标
    private ImageView adjustScreenIcon;

    // 横竖屏 - 标志文本
    private TextView adjustScreenText;

    private ImageView eyeProtectIcon;

    private ImageView fullScreenFlipIcon;
    private BaseBook book;
    private android.view.View.OnLongClickListener mViewLongClickListener;
    private android.view.View.OnClickListener clickListener;
    private android.view.View.OnClickListener readTypeClickListener;
    private ConfigChanger configChanger;
    private android.view.View adjustScreenLayout;
    private android.view.View menuSettingView;

    public WindowReadType(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WindowReadType(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The book is used only to check isVerticalLayout and isFineBook, which disable the scroll
     * effect; the other constructors leave it null.
     */
    public WindowReadType(Context context, BaseBook mbk) {
        super(context);
        book = mbk;
    }

    @Override
    public void build(int style) {
        super.build(style);
        enableAnimation();
        ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.pop_read_type, null);
        buildView(view);
        addButtom(view);
    }

    /**
     * The string tags "AUTO", "SCREEN", "FULL_SCREEN_FLIP" and "SETTING" let the one shared
     * clickListener tell these rows apart.
     */
    public void buildView(ViewGroup view) {
        android.view.View auto_read_ll = view.findViewById(R.id.auto_read_ll);
        auto_read_ll.setTag("AUTO");
        adjustScreenLayout = view.findViewById(R.id.adjust_screen_ll);
        adjustScreenLayout.setTag("SCREEN");
        android.view.View full_screen_flip_ll = view.findViewById(R.id.full_screen_flip_ll);
        full_screen_flip_ll.setTag("FULL_SCREEN_FLIP");
        menuSettingView = view.findViewById(R.id.menu_setting_tv);
        menuSettingView.setTag("SETTING");

        adjustScreenIcon = (ImageView) view.findViewById(R.id.adjust_screen_iv);
        adjustScreenText = (TextView) view.findViewById(R.id.adjust_screen_tv);
        eyeProtectIcon = (ImageView) view.findViewById(R.id.eyes_protect_iv);
        fullScreenFlipIcon = (ImageView) view.findViewById(R.id.full_screen_flip_iv);

        // The icon and content description reflect the read config's full-screen paging flag as it
        // is at build time.
        if (ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage) {
            fullScreenFlipIcon.setImageResource(R.drawable.menu_fullscreen_flip_y);
            Util.setContentDesc(full_screen_flip_ll, "full_screen_paging/on");
        } else {
            fullScreenFlipIcon.setImageResource(R.drawable.menu_fullscreen_flip);
            Util.setContentDesc(full_screen_flip_ll, "full_screen_paging/off");
        }
        Util.setContentDesc(auto_read_ll, "auto_paging");
        Util.setContentDesc(menuSettingView, "more_settings_button");

        auto_read_ll.setOnClickListener(clickListener);
        adjustScreenLayout.setOnClickListener(clickListener);
        full_screen_flip_ll.setOnClickListener(clickListener);
        // Makes the view unclickable for 300 ms after each tap so that rapid repeat taps are
        // dropped, then forwards the click to clickListener.
        menuSettingView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                menuSettingView.setClickable(false); //点击后短时间内不能重复点击
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menuSettingView.setClickable(true);
                    }
                }, 300);
                clickListener.onClick(v);
            }
        });
        pageEffectPageView = (TextView) view.findViewById(R.id.pageturn_effect_page_id);
        pageEffectFullView = (TextView) view.findViewById(R.id.pageturn_effect_full_id);
        pageEffectScrollView = (TextView) view.findViewById(R.id.pageturn_effect_scroll_id);
        pageEffectNullView = (TextView) view.findViewById(R.id.pageturn_effect_null_id);

        // Each effect view is tagged with an Integer parsed from its string resource, so
        // readTypeClickListener can read the chosen effect from the tag. The parse throws if the
        // resource is not integer text.
        pageEffectPageView.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value)));
        pageEffectFullView.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value)));
        pageEffectScrollView.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value)));
        pageEffectNullView.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value)));

        pageEffectPageView.setOnClickListener(readTypeClickListener);
        pageEffectFullView.setOnClickListener(readTypeClickListener);
        pageEffectScrollView.setOnClickListener(readTypeClickListener);
        pageEffectNullView.setOnClickListener(readTypeClickListener);
    }

    /**
     * 横竖屏状态切换
     *
     * @param canScreenPortrait 状态标志
     * @param resId             图标资源resId
     * @param text              文案
     */
    public void setAdjustScreenStatus(boolean canScreenPortrait, int resId, String text) {
        // The flag is stored even before build; the icon, text and content description are updated
        // only once the views exist.
        this.screenPortrait = canScreenPortrait;
        if (adjustScreenIcon != null && adjustScreenText != null) {
            adjustScreenIcon.setImageResource(resId);
            adjustScreenText.setText(text);
            Util.setContentDesc(adjustScreenLayout, screenPortrait ? "horizontal_screen_button" : "vertical_screen_button");
        }
    }

    /**
     * In landscape with two-page mode on, the page effect is shown as selected whatever the value
     * is. The scroll value falls back to the page effect for vertical-layout or fine books. A
     * value that matches none of the four resources changes nothing.
     */
    public void setPageItemSelector(int value) {
        boolean enableTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        boolean screenIsH = false;
        Configuration mConfiguration = getResources().getConfiguration();
        if (mConfiguration != null) {
            if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                screenIsH = true;
            else
                screenIsH = false;
        }

        if (screenIsH && enableTwoPage) {
            setPageItemSelector(pageEffectPageView);
        } else {
            if (value == Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value))) {
                setPageItemSelector(pageEffectPageView);
            } else if (value == Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value))) {
                setPageItemSelector(pageEffectFullView);
            } else if (value == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))) {
                if (book != null && (book.isVerticalLayout() || book.isFineBook())) {
                    setPageItemSelector(pageEffectPageView);
                } else {
                    setPageItemSelector(pageEffectScrollView);
                }
            } else if (value == Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value))) {
                setPageItemSelector(pageEffectNullView);
            }
        }
    }

    /**
     * Resets all four effect views to unselected grey with "off" descriptions. Full, scroll and
     * none are dimmed to 0.4 in landscape two-page mode, and scroll is also dimmed for
     * vertical-layout or fine books. A null or non-TextView item leaves every option unselected.
     */
    public void setPageItemSelector(android.view.View clickItem) {
        pageEffectPageView.setSelected(false);
        pageEffectPageView.setTextColor(Color.parseColor("#999999"));
        Util.setContentDesc(pageEffectPageView, "paging_effect_real/off");
        pageEffectFullView.setSelected(false);
        pageEffectFullView.setTextColor(Color.parseColor("#999999"));
        Util.setContentDesc(pageEffectFullView, "paging_effect_override/off");
        pageEffectScrollView.setSelected(false);
        pageEffectScrollView.setTextColor(Color.parseColor("#999999"));
        Util.setContentDesc(pageEffectScrollView, "paging_effect_slide/off");

        boolean enableTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        boolean screenIsH = false;
        Configuration mConfiguration = getResources().getConfiguration();
        if (mConfiguration != null) {
            if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                screenIsH = true;
            else
                screenIsH = false;
        }
        if (screenIsH && enableTwoPage) {
            pageEffectFullView.setAlpha(0.4f);
            pageEffectScrollView.setAlpha(0.4f);
            pageEffectNullView.setAlpha(0.4f);
        } else {
            pageEffectFullView.setAlpha(1);
            pageEffectScrollView.setAlpha(1);
            pageEffectNullView.setAlpha(1);
            if (book != null && (book.isVerticalLayout() || book.isFineBook())) {
                pageEffectScrollView.setAlpha(0.4f);
            } else {
                pageEffectScrollView.setAlpha(1);
            }
        }
        pageEffectNullView.setSelected(false);
        pageEffectNullView.setTextColor(Color.parseColor("#999999"));
        Util.setContentDesc(pageEffectNullView, "paging_effect_none/off");
        if (clickItem != null && clickItem instanceof TextView) {
            TextView tv = (TextView) clickItem;
            tv.setSelected(true);
            markSelectedEffect(clickItem);
        }
    }

    /**
     * Switches the description of the chosen view to "on". A view other than the four effect views
     * is left unchanged.
     */
    private void markSelectedEffect(android.view.View clickItem) {
        if (clickItem == pageEffectPageView) {
            Util.setContentDesc(clickItem, "paging_effect_real/on");
        } else if (clickItem == pageEffectFullView) {
            Util.setContentDesc(clickItem, "paging_effect_override/on");
        } else if (clickItem == pageEffectScrollView) {
            Util.setContentDesc(clickItem, "paging_effect_slide/on");
        } else if (clickItem == pageEffectNullView) {
            Util.setContentDesc(clickItem, "paging_effect_none/on");
        }
    }

    /**
     * Overrides View.setOnClickListener so the listener is stored for the menu rows instead of
     * being attached to this window. buildView reads it, so setting it after build does not reach
     * the rows.
     */
    @Override
    public void setOnClickListener(android.view.View.OnClickListener mOnClickListener) {
        clickListener = mOnClickListener;
    }

    public void setOnViewLongClickListener(android.view.View.OnLongClickListener onLongClickListener) {
        mViewLongClickListener = onLongClickListener;
    }

    public void setOnReadTypeClickListener(android.view.View.OnClickListener readTypeOnClickListener) {
        readTypeClickListener = readTypeOnClickListener;
    }

    /**
     * eyeProtectIcon is found in buildView, so this must be called after build; the same holds for
     * setFullScreenNextPage.
     */
    public void setEyeProctectBg(int eyeProctectBg) {
        eyeProtectIcon.setImageResource(eyeProctectBg);
    }

    public void setFullScreenNextPage(int fullScreenNextPageBg) {
        fullScreenFlipIcon.setImageResource(fullScreenNextPageBg);
    }
}
