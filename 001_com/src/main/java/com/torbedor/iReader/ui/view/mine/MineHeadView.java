/*
 * Builds a vertical header in code: avatar, name, a one-line reading summary, and a row with
 * recharge and VIP texts. One shared click listener routes taps to an outside MineHeadListener:
 * recharge and VIP go to their own callbacks, avatar and name go to onHeadBookClick. refresh
 * rebuilds the summary from two fields, todayMinutes and stats, and setTime, setUserInfo and the
 * two state methods change these fields before calling it. Avatars load asynchronously through
 * VolleyLoader, and the avatar view's tag records which file is awaited, so a late reply for an
 * older URL is dropped.
 */
package com.torbedor.iReader.ui.view.mine;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

import app.userinfo.UserStats;

/**
 * Head of the "mine" tab: avatar, name, today's and total reading time and books read, with
 * recharge and VIP buttons. Tapping the avatar or name opens the user's page.
 */
public class MineHeadView extends LinearLayout {

    public interface MineHeadListener {
        void onHeadRechargeClick();

        void onHeadVipClick();

        void onHeadBookClick();
    }

    private final ImageView avatarView;
    private final TextView nameView;
    private final TextView infoView;
    private final TextView rechargeView;
    private final TextView vipView;
    /**
     * May stay null; taps are then ignored.
     */
    private MineHeadListener listener;
    /**
     * Null after showLoggedInState; refresh then leaves out the total hours and book count.
     */
    private UserStats stats;
    /**
     * Today's reading minutes, from setTime or from the stats passed to setUserInfo, whichever was
     * called last.
     */
    private int todayMinutes;

    public MineHeadView(Context context) {
        this(context, null);
    }

    public MineHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Util.dipToPixel(context, 16);
        setPadding(pad, pad, pad, pad);
        avatarView = new ImageView(context);
        int avatarSize = Util.dipToPixel(context, 64);
        addView(avatarView, new LayoutParams(avatarSize, avatarSize));
        nameView = new TextView(context);
        nameView.setTextSize(18);
        addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        infoView = new TextView(context);
        infoView.setTextSize(12);
        addView(infoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(context);
        rechargeView = new TextView(context);
        rechargeView.setText("充值");
        rechargeView.setPadding(pad, pad / 2, pad, pad / 2);
        vipView = new TextView(context);
        vipView.setText("VIP");
        vipView.setPadding(pad, pad / 2, pad, pad / 2);
        buttons.addView(rechargeView);
        buttons.addView(vipView);
        addView(buttons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is checked at tap time, so one set after construction still
                // receives clicks.
                if (listener == null) {
                    return;
                }
                if (v == rechargeView) {
                    listener.onHeadRechargeClick();
                } else if (v == vipView) {
                    listener.onHeadVipClick();
                } else {
                    listener.onHeadBookClick();
                }
            }
        };
        avatarView.setOnClickListener(click);
        nameView.setOnClickListener(click);
        rechargeView.setOnClickListener(click);
        vipView.setOnClickListener(click);
        // Colours are applied only here; a later theme change shows only after applyTheme is
        // called again.
        applyTheme();
    }

    public void setOnMeHeadViewListener(MineHeadListener listener) {
        this.listener = listener;
    }

    public void applyTheme() {
        int primary = ThemeManager.getInstance().getColor(R.color.color_common_text_primary);
        int secondary = ThemeManager.getInstance().getColor(R.color.color_common_text_secondary);
        nameView.setTextColor(primary);
        infoView.setTextColor(secondary);
        rechargeView.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_color));
        vipView.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_color));
    }

    /**
     * Today's reading time, in minutes.
     */
    public void setTime(int minutes) {
        todayMinutes = minutes;
        refresh();
    }

    public void setUserInfo(UserStats stats) {
        this.stats = stats;
        // Overwrites any value from setTime, so setTime must come after setUserInfo to keep a
        // newer minute count.
        todayMinutes = stats.todayReadMinutes;
        // Falls back to the account's nickname when the stats carry a null or empty nick.
        nameView.setText(TextUtils.isEmpty(stats.nick) ? Account.getInstance().getNickName() : stats.nick);
        loadAvatar(stats.avatar);
        refresh();
    }

    /** The sign-in prompt, shown while no one is signed in (MinePresenter.refreshUserInfo). */
    public void showLoggedInState() {
        // Clearing stats hides the totals part of the summary; todayMinutes is kept.
        stats = null;
        nameView.setText(R.string.login);
        avatarView.setImageResource(R.drawable.profile_default_avatar);
        refresh();
    }

    /** The signed-in account's name and avatar, shown when the account changes. */
    public void showLoggedOutState() {
        // Reads the account directly; stats, and so the summary totals, are left as they were.
        nameView.setText(Account.getInstance().getNickName());
        loadAvatar(Account.getInstance().getAvatarUrl());
        refresh();
    }

    /**
     * Fades the avatar in, with the account's name and avatar as last fetched.
     */
    public void startHeadAnimation() {
        showLoggedOutState();
        avatarView.setAlpha(0f);
        // A 300 ms fade from transparent; release cancels it.
        avatarView.animate().alpha(1f).setDuration(300).start();
    }

    public void release() {
        // Stops a running fade before the image is dropped.
        avatarView.animate().cancel();
        avatarView.setImageDrawable(null);
    }

    public void refresh() {
        StringBuilder info = new StringBuilder();
        // Example: with 25 minutes today and stats of 12 hours and 3 books, the text becomes
        // 今日阅读25分钟 · 累计12小时 · 读过3本.
        info.append("今日阅读").append(todayMinutes).append("分钟");
        if (stats != null) {
            info.append(" · 累计").append(stats.totalReadHours).append("小时 · 读过")
                    .append(stats.readBookCount).append("本");
        }
        infoView.setText(info);
    }

    private void loadAvatar(final String url) {
        // A null or empty URL leaves the current avatar in place.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The local path derived from the URL is also the tag that identifies this request.
        final String path = FileDownloadConfig.getDownloadFullIconPathHashCode(url);
        avatarView.setTag(path);
        VolleyLoader.getInstance().get(url, path, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // Shows only a valid bitmap whose path still matches the tag; a reply for an
                // earlier URL, after the tag has moved on, is ignored.
                if (!BitmapUtil.isInvalid(response.mBitmap) && path.equals(avatarView.getTag())) {
                    avatarView.setImageDrawable(new BitmapDrawable(getResources(), response.mBitmap));
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
            }
        });
    }
}
