/*
 * Chooses how to switch status bar text between dark and light, trying vendor-specific helpers
 * first and the standard Android M flag last. The first call to either setDarkFontMode overload
 * probes the helpers in a fixed order. Each probe also applies the requested font color, and the
 * first probe that succeeds is recorded in the static mStatusBarMode. Later calls skip probing and
 * go straight to the recorded helper. setTransparentStatusBar, getStatusBarCoverColor and the mode
 * checks read that same field, so their results reflect the detection only after setDarkFontMode
 * has run once.
 */
package app.ui.statusbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;

import rom.ColorOsStatusBarHelper;
import rom.FlymeStatusBarHelper;
import rom.MiuiStatusBarHelper;
import rom.StatusBarFlagHelper;
import rom.SystemBarManagerHelper;
import rom.VivoOsHelper;

/**
 * 状态栏辅助类
 */
public class StatusBarHelper {
    /**
     * The numeric order matters: isExtendedMode and getStatusBarCoverColor compare against
     * MODE_DEFAULT_M, so any added mode that can recolor the font needs a value of 4 or more.
     */
    public static final int MODE_UNSET = 0; // 未定义
    public static final int MODE_PRE_KITKAT = 1; // 4.4以前
    public static final int MODE_NO_SUPPORT = 2; // 不支持修改状态栏字体颜色
    public static final int MODE_NUBIA = 3; // 努比亚系统支持
    public static final int MODE_DEFAULT_M = 4; // Android M状态栏字体颜色修改原生系统
    public static final int MODE_FLYME_LEGACY = 5; // 魅族Flyme系统，Android M以前
    public static final int MODE_FLYME = 6; // 魅族Flyme系统，Android M及以上
    public static final int MODE_MIUI = 7; // 小米MIUI系统
    public static final int MODE_ALIYUN = 8; // 阿里云OS系统
    public static final int MODE_VIVO = 9; // vivo系统支持
    public static final int MODE_COLOROS = 10; // ColorOS支持

    /**
     * Shared process-wide by every method here and written only by the two setDarkFontMode
     * overloads; once set, it is never reset to MODE_UNSET.
     */
    public static int mStatusBarMode = MODE_UNSET; // 默认

    // 检查模式是不是Android M和定制系统
    public static boolean isExtendedMode() {
        // True for modes 4 to 10, e.g. MODE_VIVO (9); false for MODE_UNSET, MODE_PRE_KITKAT,
        // MODE_NO_SUPPORT and MODE_NUBIA (0 to 3).
        return MODE_DEFAULT_M <= mStatusBarMode;
    }

    // 检查当前是不是不支持模式或努比亚模式
    public static boolean isNoSupportOrNubiaMode() {
        return MODE_NO_SUPPORT == mStatusBarMode || MODE_NUBIA == mStatusBarMode;
    }

    /**
     * 设置Activity的状态栏字体颜色是否深色
     *
     * @param isFontColorDark 字体颜色;深灰:true 白色:false
     * @return 当前状态栏模式
     */
    @SuppressWarnings("deprecation")
    public static int setDarkFontMode(Activity activity, boolean isFontColorDark) {
        Window window = activity.getWindow();
        // Detection runs only while the mode is unset. Probe order decides the result when more
        // than one probe would succeed, since the first success wins.
        if (MODE_UNSET == mStatusBarMode) { // 模式未确定，初始化时
            // Below KitKat no probe runs, and no font change is attempted on this or any later
            // call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // 4,4以前
                mStatusBarMode = MODE_PRE_KITKAT;
            } else if (MiuiStatusBarHelper.setMiuiDarkFont(window, isFontColorDark)) { // 小米MIUI系统|失败的不处理
                mStatusBarMode = MODE_MIUI;
            } else if (FlymeStatusBarHelper.setFlymeDarkFont(window, isFontColorDark)) { // 魅族Flyme系统
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mStatusBarMode = MODE_FLYME;
                } else {
                    mStatusBarMode = MODE_FLYME_LEGACY;
                }
            } else if (SystemBarManagerHelper.setDarkFontBySystemBarManager(activity, isFontColorDark)) { // 阿里云系统
                mStatusBarMode = MODE_ALIYUN;
            } else if (VivoOsHelper.isVivoOsSupported()) { // vivo系统
                mStatusBarMode = MODE_VIVO;
            } else if (ColorOsStatusBarHelper.setColorOsDarkFont(window, isFontColorDark)) { // coloros
                mStatusBarMode = MODE_COLOROS;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android M系统
                // The standard flag is applied before the brand check, so a device recorded as
                // MODE_NUBIA also gets the flag on this first call.
                StatusBarFlagHelper.setDarkFontFlag(window, isFontColorDark);
                if ("nubia".equalsIgnoreCase(Build.BRAND)) { // 努比亚系统
                    mStatusBarMode = MODE_NUBIA;
                } else {
                    mStatusBarMode = MODE_DEFAULT_M;
                }
            } else { // 不支持修改状态栏字体颜色
                mStatusBarMode = MODE_NO_SUPPORT;
            }
        } else { // 模式确定完成
            // MODE_PRE_KITKAT and MODE_NO_SUPPORT match no branch here, so the call changes
            // nothing and only returns the mode.
            if (MODE_MIUI == mStatusBarMode) {
                MiuiStatusBarHelper.setMiuiDarkFont(window, isFontColorDark);
            } else if (MODE_FLYME_LEGACY == mStatusBarMode || MODE_FLYME == mStatusBarMode) {
                FlymeStatusBarHelper.setFlymeDarkFont(window, isFontColorDark);
            } else if (MODE_ALIYUN == mStatusBarMode) {
                SystemBarManagerHelper.setDarkFontBySystemBarManager(activity, isFontColorDark);
            } else if (MODE_COLOROS == mStatusBarMode) {
                ColorOsStatusBarHelper.setColorOsDarkFont(window, isFontColorDark);
            } else if (MODE_VIVO == mStatusBarMode || MODE_NUBIA == mStatusBarMode || MODE_DEFAULT_M == mStatusBarMode) {
                StatusBarFlagHelper.setDarkFontFlag(window, isFontColorDark);
            }

        }
        // Callers can test the returned mode, e.g. with isNoSupportOrNubiaMode, to decide whether
        // dark text is usable.
        return mStatusBarMode;
    }

    /**
     * Performs the same detection and dispatch for a window handled through a WindowManager, its
     * layout params and its decor view instead of an Activity. The ALIYUN probe here uses
     * setDarkFontByAliyun rather than the SystemBarManager path. Both overloads share
     * mStatusBarMode, so whichever runs first fixes the mode for the other.
     */
    public static int setDarkFontMode(WindowManager wm, WindowManager.LayoutParams params, View decorView, boolean isFontColorDark) {
        if (MODE_UNSET == mStatusBarMode) { // 模式未确定，初始化时
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // 4,4以前
                mStatusBarMode = MODE_PRE_KITKAT;
            } else if (MiuiStatusBarHelper.setMiuiDarkFont(wm, params, decorView, isFontColorDark)) { // 小米MIUI系统|失败的不处理
                mStatusBarMode = MODE_MIUI;
            } else if (FlymeStatusBarHelper.setFlymeDarkFont(wm, params, decorView, isFontColorDark)) { // 魅族Flyme系统
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mStatusBarMode = MODE_FLYME;
                } else {
                    mStatusBarMode = MODE_FLYME_LEGACY;
                }

            } else if (SystemBarManagerHelper.setDarkFontByAliyun(decorView, isFontColorDark)) { // 阿里云系统
                mStatusBarMode = MODE_ALIYUN;
            } else if (VivoOsHelper.isVivoOsSupported()) { // vivo系统
                mStatusBarMode = MODE_VIVO;
            } else if (ColorOsStatusBarHelper.setColorOsDarkFont(decorView, isFontColorDark)) { // coloros
                mStatusBarMode = MODE_COLOROS;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android M系统
                StatusBarFlagHelper.setDarkFontFlag(decorView, isFontColorDark);
                if ("nubia".equalsIgnoreCase(Build.BRAND)) { // 努比亚系统
                    mStatusBarMode = MODE_NUBIA;
                } else {
                    mStatusBarMode = MODE_DEFAULT_M;
                }

            } else { // 不支持修改状态栏字体颜色
                mStatusBarMode = MODE_NO_SUPPORT;
            }
        } else { // 模式确定完成
            if (MODE_MIUI == mStatusBarMode) {
                MiuiStatusBarHelper.setMiuiDarkFont(wm, params, decorView, isFontColorDark);
            } else if (MODE_FLYME_LEGACY == mStatusBarMode || MODE_FLYME == mStatusBarMode) {
                FlymeStatusBarHelper.setFlymeDarkFont(wm, params, decorView, isFontColorDark);
            } else if (MODE_ALIYUN == mStatusBarMode) {
                SystemBarManagerHelper.setDarkFontByAliyun(decorView, isFontColorDark);
            } else if (MODE_COLOROS == mStatusBarMode) {
                ColorOsStatusBarHelper.setColorOsDarkFont(decorView, isFontColorDark);
            } else if (MODE_VIVO == mStatusBarMode || MODE_NUBIA == mStatusBarMode || MODE_DEFAULT_M == mStatusBarMode) {
                StatusBarFlagHelper.setDarkFontFlag(decorView, isFontColorDark);
            }

        }
        return mStatusBarMode;
    }

    /**
     * 设置透明状态栏，这个M时设置的是透明色值
     *
     * @param requestedPadding 需要设置状态栏高度的View的padding+statusBar
     */
	@SuppressLint("NewApi")
    public static void setTransparentStatusBar(Activity activity, int requestedPadding, int statusColor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // 4.4以下无法设置透明状态栏
            return;
        }
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        View contentView = window.getDecorView().findViewById(android.R.id.content);
        if (contentView != null) {
            // Padding is added to the existing top padding, so calls stack: starting from 0 with
            // requestedPadding 24, one call gives 24 and a second gives 48. Left, right and bottom
            // padding are reset to 0.
            contentView.setPadding(0, contentView.getPaddingTop() + requestedPadding, 0, 0); // 顶部增加statusheight的padding
        }
        // These three modes get the translucent flag instead of a transparent color; MODE_UNSET
        // falls through to the version branches below.
        if (MODE_FLYME_LEGACY == mStatusBarMode || MODE_MIUI == mStatusBarMode || MODE_ALIYUN == mStatusBarMode) { // 透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            // On M and later the translucent flags are cleared so the window draws its own bar
            // background, and then the bar color is set fully transparent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // statusColor matters only here. Under MODE_VIVO a non-transparent requested color
                // keeps the translucent flag, otherwise the flags are cleared; either way the bar
                // is then set transparent.
                if (MODE_VIVO == mStatusBarMode && statusColor != Color.TRANSPARENT) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); // 布局延伸到状态栏
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT); // 5.0直接设置透明色
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
    public static boolean setDialogStatusBarColor(Dialog dialog, int statusColor) {
        // Returns true when a color or the translucent flag was applied, and false below KitKat or
        // when anything throws, such as a dialog without a window.
        boolean result = false;
        try {
            Window window = dialog.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); // 布局延伸到状态栏
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusColor); // 5.0直接设置颜色
                result = true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static int getStatusBarCoverColor() {
        int scolor = 0;
        // MODE_DEFAULT_M and higher modes, or themes that need no cover, use the bookshelf status
        // bar color. Modes below MODE_DEFAULT_M with a theme that needs a cover use the cover
        // color.
        if (StatusBarHelper.mStatusBarMode >= StatusBarHelper.MODE_DEFAULT_M || !ThemeUtil.needAddStatusCover()) {
            scolor = ThemeManager.getInstance().getColor(R.color.theme_bookshelf_statusbar_color);
        } else {
            scolor = ThemeManager.getInstance().getColor(R.color.theme_statusbar_cover_color);
        }
        return scolor;
    }

    public static int getNightColor(int color) {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            // The alpha is Math.round(255 * 0.6) = 153, so night mode replaces any input with 60%
            // opaque black; otherwise the input comes back unchanged.
            color = Color.argb(Math.round(255 * .6f), 0, 0, 0); // 夜间模式下使用遮罩;
        }
        return color;
    }
}
