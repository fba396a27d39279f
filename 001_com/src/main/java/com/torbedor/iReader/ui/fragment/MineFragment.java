/*
 * Builds the "mine" screen: the layout, header and item rows are inflated and wired once, row taps
 * and switch changes go to MinePresenter, and the presenter calls back through the public setters
 * to update texts, red points and login state. On every view creation and theme change, the header
 * background is rebuilt as either an animated WaveDrawable or a static drawable, depending on a
 * theme flag. The isVisible flag is set in onResume and cleared in onPause. It gates click
 * handling, the wave restart after a theme change and the one-time guide overlay over the account
 * row.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.MinePresenter;
import com.torbedor.iReader.ui.view.WaveDrawable;
import com.torbedor.iReader.ui.view.mine.AccountLineView;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.torbedor.iReader.ui.view.widget.ItemLineView;
import app.userinfo.UserProfile;

public class MineFragment extends BaseFragment<MinePresenter> implements View.OnClickListener,
        OnThemeChangedListener, MineHeadView.MineHeadListener, ItemLineView.OnItemListener {
    /**
     * Cached across onCreateView calls, so views are looked up and listeners attached only on the
     * first call; later calls return the same view tree.
     */
    private View rootView;
    private ScrollView scrollView;
    private ItemLineView msgItem;
    private AccountLineView accountItem;
    private ItemLineView vouchersItem;
    private ItemLineView vipItem;
    private ItemLineView myBooksItem;
    private ItemLineView settingItem;
    private ItemLineView likeItem;
    private ItemLineView nightModeItem;
    private ItemLineView helpItem;
    private MineHeadView headView;
    private ItemLineView satisfactionItem;
    private GuideManager guideView;

    /**
     * True only between onResume and onPause; starts false, so clicks and header taps are ignored
     * until the first resume.
     */
    private boolean isVisible;

    public MineFragment() {
        super();
        // The presenter is created in the constructor, so it exists before any view callback can
        // reach mPresenter.
        MinePresenter presenter = new MinePresenter(this);
        setPresenter(presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_me, container, false);
            // The ScrollView id comes from the support design library's R, not the app's own R.
            scrollView = (ScrollView) rootView.findViewById(android.support.design.R.id.scrollView);
            msgItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_msg);
            accountItem = (AccountLineView) rootView.findViewById(R.id.me_list_item_account);
            vouchersItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_vouchers);
            vipItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_vip);
            myBooksItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_mybooks);
            settingItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_setting);
            likeItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_like);
            nightModeItem = (ItemLineView) rootView.findViewById(R.id.me_list_item__nightmode);
            helpItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_help);
            headView = (MineHeadView) rootView.findViewById(R.id.me_head_view);
            satisfactionItem = (ItemLineView) rootView.findViewById(R.id.mine_satisfaction);

            //点击事件
            msgItem.setOnItemListener(this);
            accountItem.setOnClickListener(this);
            vouchersItem.setOnItemListener(this);
            vipItem.setOnItemListener(this);
            myBooksItem.setOnItemListener(this);
            settingItem.setOnItemListener(this);
            likeItem.setOnItemListener(this);
            nightModeItem.setOnItemListener(this);
            helpItem.setOnItemListener(this);
            satisfactionItem.setOnItemListener(this);
            // The header reports its recharge, VIP and book taps back through the MineHeadListener
            // methods below.
            headView.setOnMeHeadViewListener(this);
            ViewGroup content = (ViewGroup) rootView.findViewById(R.id.scroll_content);
            content.setClipToPadding(true);
            // Only on the first inflate, so a reused rootView keeps one status-bar height on top of
            // its padding. With a 60px top padding and a 24px status bar, it stays 84.
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                scrollView.setPadding(scrollView.getPaddingLeft(),
                        scrollView.getPaddingTop() + Util.getStatusBarHeight(),
                        scrollView.getPaddingRight(), scrollView.getPaddingBottom());
            }
        }
        // Runs on every onCreateView, including when the cached rootView is reused, so the
        // backgrounds follow the current theme.
        applyBackground();
        return rootView;
    }

    private void applyBackground() {
        rootView.findViewById(R.id.scroll_content).setBackgroundDrawable(ThemeUtil.getContentBackground());
        // When the theme's waveAnimate flag is true, a new WaveDrawable is made in the theme wave
        // color; otherwise the theme's static header drawable is used.
        Drawable background = ThemeManager.getInstance().getBoolean(R.bool.waveAnimate) ? new WaveDrawable(ThemeManager.getInstance().getColor(R.color.theme_wave_color)) : ThemeManager.getInstance().getDrawable(R.drawable.scroll_header_background);
        if (Build.VERSION.SDK_INT <= 19) {
            // 旧版本系统上头部背景使用软件绘制
            ViewCompat.setLayerType(headView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
        }
        headView.setBackgroundDrawable(background);
    }

    @Override
    public void onThemeChanged(boolean themeChanged) {
        // applyBackground installs a fresh drawable, so the wave is restarted here only if the
        // screen is showing; otherwise onResume starts it.
        super.onThemeChanged(themeChanged);
        headView.applyTheme();
        applyBackground();
        applyItemTheme();
        if (isVisible) {
            startWaveAnimation();
        }
    }

    private void applyItemTheme() {
        nightModeItem.onThemeChanged(true);
        vouchersItem.onThemeChanged(true);
        msgItem.onThemeChanged(true);
        vipItem.onThemeChanged(true);
        myBooksItem.onThemeChanged(true);
        settingItem.onThemeChanged(true);
        likeItem.onThemeChanged(true);
        helpItem.onThemeChanged(true);
        accountItem.onThemeChanged(true);
    }

    public void setMsgRedPoint(boolean visible) {
        msgItem.setRedPoint(visible);
    }

    public void setHeadTime(int time) {
        headView.setTime(time);
    }

    /**
     * The account row reads like "12阅饼/3代金券" for a balance of 12 and 3 vouchers; the voucher row's
     * hint is cleared once real data is bound.
     */
    public void bindMineInfo(UserProfile data) {
        headView.setUserInfo(data.profile);
        setAccountDesc(data.account.balance + "阅饼" + "/" + data.account.voucher + "代金券");
        vipItem.setRightText(data.vip.expireTime);
        vouchersItem.setRightText("");
    }

    /**
     * Resets the account, VIP and voucher texts to the same values as showLoggedInState; only the
     * header call differs, and the message red point is left unchanged.
     */
    public void showLoggedOutState() {
        headView.showLoggedOutState();
        setAccountDesc("");
        vipItem.setRightText("");
        vouchersItem.setRightText(getString(R.string.mine_desc_vouchers));
    }

    public void startHeadAnimation() {
        headView.startHeadAnimation();
    }

    /**
     * Same reset as showLoggedOutState, plus clearing the message red point.
     */
    public void showLoggedInState() {
        headView.showLoggedInState();
        setAccountDesc("");
        vipItem.setRightText("");
        vouchersItem.setRightText(getString(R.string.mine_desc_vouchers));
        msgItem.setRedPoint(false);
    }

    public void setNightMode(boolean checked, boolean isFromClick) {
        nightModeItem.setChecked(checked, isFromClick);
    }

    public void scrollToTop() {
        scrollView.scrollTo(0, 0);
    }

    private void startWaveAnimation() {
        // Only a WaveDrawable is animated; a static header drawable is left alone.
        if (headView.getBackground() != null && (headView.getBackground() instanceof WaveDrawable)) {
            ((WaveDrawable) headView.getBackground()).start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before the guide is dismissed, so a guide runnable still pending will record the
        // guide as seen instead of showing it.
        isVisible = false;
        if (guideView != null) {
            guideView.dismissAll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The wave starts before isVisible is set; startWaveAnimation does not depend on the flag.
        startWaveAnimation();
        isVisible = true;
        showGuide();
    }

    @Override
    public void onDestroy() {
        // headView is null if the fragment is destroyed before its view was ever inflated.
        if (headView != null) {
            headView.release();
        }
        super.onDestroy();
    }

    @Override
    public void onHeadRechargeClick() {
        // Recharge and VIP header taps are dropped while paused; the book tap below is not gated.
        if (isVisible) {
            mPresenter.openRecharge();
        }
    }

    @Override
    public void onHeadVipClick() {
        if (isVisible) {
            mPresenter.openMyVip();
        }
    }

    @Override
    public void onHeadBookClick() {
        mPresenter.openPersonalPage();
    }

    private void showGuide() {
        if (GuideHelper.shouldShowGuideForUser("guide11", 1002)) {
            // Posted so the account row has been laid out and measured before its window position
            // is read.
            accountItem.post(new Runnable() {
                @Override
                public void run() {
                    int[] location = new int[2];
                    accountItem.getLocationInWindow(location);
                    // The y value becomes the row's vertical center below the status bar: a window
                    // y of 300, a 24px bar and an 80px row give 300 - 24 + 40 = 316.
                    location[1] -= Util.getStatusBarHeight();
                    location[1] += accountItem.getMeasuredHeight() / 2;

                    // If the fragment was paused before the runnable ran, "guide11" is stored as
                    // true in SPHelperTemp and no guide is shown.
                    if (!isVisible) {
                        SPHelperTemp.getInstance().setBoolean("guide11", true);
                    } else {
                        // Kept in a field so onPause can dismiss whatever this manager shows.
                        if (guideView == null) {
                            guideView = new GuideManager();
                        }
                        guideView.showGuide(getActivity(), getView(), location, "guide11");
                    }
                }
            });
        }
    }

    @Override
    public void onSwitchChanged(View v, boolean isChecked) {
        // Only the night-mode switch is handled; the presenter receives the explicit new state.
        if (v == nightModeItem) {
            mPresenter.setNightMode(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while paused or when Util.inQuickClick(200L) reports a tap too soon
        // after the previous one.
        if (!isVisible || Util.inQuickClick(200L)) {
            return;
        }
        if (v == msgItem) {
            mPresenter.openMessageCenter();
            // Indicators are cleared after the message center is requested, so the red point goes
            // away on the tap.
            msgItem.clearIndicators();
            return;
        }

        if (v == accountItem) {
            mPresenter.openMyProperty();
            return;
        }
        if (v == vouchersItem) {
            mPresenter.openMyGift();
            return;
        }
        if (v == vipItem) {
            mPresenter.openMyVip();
            return;
        }
        if (v == myBooksItem) {
            mPresenter.openCloud();
            return;
        }
        if (v == settingItem) {
            mPresenter.openSettings();
            return;
        }
        if (v == likeItem) {
            mPresenter.openPreference();
            return;
        }
        if (v == nightModeItem) {
            // A tap on the night-mode row asks the presenter to toggle, whereas a switch change
            // passes the exact checked state.
            mPresenter.toggleNightMode();
            return;
        }
        if (v == helpItem) {
            mPresenter.onFeedbackClick();
            return;
        }
        if (v == satisfactionItem) {
            mPresenter.openSatisfactionPage();
            return;
        }
    }

    public void refreshHeadView() {
        // Deferred through the fragment's handler, so the header refresh runs on a later message
        // pass, not inside the caller.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                headView.refresh();
            }
        });
    }

    private void setAccountDesc(String desc){
        // Each call replaces the account row's text and recharge button listener; the button logs
        // a click event with page_type "mine" and cli_res_type "recharge" before opening recharge.
        accountItem.setAttr(desc, "充值", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayMap<String,String> eventMap = new ArrayMap<>();
                eventMap.put("page_type", "mine");
                eventMap.put("cli_res_type", "recharge");
                PluginRely.clickEvent(eventMap, true, null);
                mPresenter.openRecharge();
            }
        });
    }
}
