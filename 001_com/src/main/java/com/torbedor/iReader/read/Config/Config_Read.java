package com.torbedor.iReader.read.Config;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.setting.ui.LanguageUtil;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

/**
 * One instance holds both the persisted values and the loaded DayTheme, ReadStyle and
 * LayoutConfig; instances come only from load(), because the constructor is private.
 */
public class Config_Read {
    /**
     * changeReadModeTo stores the constant's name() string, and load defaults to "Read", so
     * renaming a constant changes which stored values match it.
     */
    public enum ReadMode {
        Read, Scroll, Select, Edit, AutoScroll
    }

    /**
     * Filled by load() and replaced by changeLayoutTo or changeLayoutModeTo; buildRenderConfig and
     * the layout methods read it without a null check.
     */
    public LayoutConfig mRead_Layout;
    public ReadStyle mRead_Style;
    public DayTheme mRead_Theme;

    /**
     * File names of the active theme, style and layout; load() checks each against what exists
     * before loading the matching object, and the change*To methods persist them under
     * UseThemeFile, UseStyleFile and UseLayoutFile.
     */
    public String mUseTheme;
    public String mUseStyle;
    public String mUseLayout;
    /**
     * Stored and persisted in the units Util.inToPixel expects; buildRenderConfig converts it to
     * pixels, and changeFontSizeTo converts pixels back with Util.pixelToIn before saving.
     */
    public float mFontSize;
    /**
     * Set only by the constructor from the screen-size class, never read from or written to
     * preferences, so it always follows the device.
     */
    public int mMiddleRidgeWidth;
    /**
     * The initializer value is overwritten in every branch of the constructor's switch, so the
     * device class decides the fallback font size.
     */
    private float defaultFontSize = FONTSIZE_DEF_PHONE_35;
    /**
     * Read with Util.getIntValue instead of ini.getInt, with 5 as the default.
     */
    public int mEbk3CacheChapLen;
    public String mFontFamily;
    public String mFontEnFamily;
    public static final String DEFAULE_FONT_NAME_CN = "方正悠黑";
    public static final String DEFAULE_FONT_NAME_EN = "Noto Serif";
    public boolean mEnableOpenGL;
    public boolean mEnableEpubChangeFont;
    public boolean mEnableChmZoom;

    /**
     * Protect-eyes defaults are shared by load() and recoveryProtectEyesSetting, so both fall back
     * to the same three numbers.
     */
    public static final int DEFAULT_PROTECT_EYES_COLOR = 1500;
    public static final int DEFAULT_PROTECT_EYES_INTENSITY = 25;
    public static final int DEFAULT_PROTECT_EYES_DIM = 5;
    public static final String DEFAULT_USER_FILE_THEME = "theme_user";
    public static final String USER_LAST_SAVE = "theme_user_last";
    /**
     * These statics are rewritten by every constructor call, and load() reads them as preference
     * defaults after the constructor has run.
     */
    public static String mDefaultThemeFile = "";
    public static String mDefaultStyleFile = "";
    public static String mDefaultLayoutFile = "";
    /**
     * Two-page default: true for the SEVEN and TEN screen classes, false for the others.
     */
    public static boolean mDefaultEnableTwoPage = false;
    /**
     * load() always sets this to THEME_NIGHT; changeReadNight replaces it and saves it under
     * KEY_READ_NIGHT_PATH.
     */
    public String mReadNightStyleFile;
    public static final String THEME_NIGHT = "theme_bg_yejian7";

    /**
     * Holds a ReadMode constant name as a string.
     */
    public String mReadMode;
    /**
     * Opened once in the constructor on the same file load() reads, and used by every setter to
     * write values back.
     */
    private SharedPreferences prefs;
    public static final String DEFAULT_FILE = "ReadSetting";
    public float mBrightness;
    public boolean mEnableAutoBrightness;
    public boolean mEnableFullScreenNextPage;
    public float mBrightnessForNight;
    public boolean mEnableAutoBrightnessForNight;
    public boolean mEnableTwoPage;
    public boolean mEnableRestMind;
    public boolean mEnableShowSysBar;
    public boolean mEnableShowImmersive;
    public boolean mEnableShowLastLine;
    public boolean mEnableVolumeKey;
    public boolean mEnableCustomLightUp;
    public boolean mEnableRealBook;
    public boolean mEnableIndent;
    public boolean mEnableAutoScroll;
    public boolean mEnableShowTopInfobar;
    public boolean mEnableShowBottomInfobar;
    public boolean mEnableShowBatteryNumber;
    public boolean mEnableShowPositionByPage;
    public boolean mEnableShowAnnotation;
    public boolean mProtectEyes;
    public boolean mProtectEyesPop;
    public boolean mLanguage;
    public int mProtectEyesColor;
    public boolean mIsVLayout;
    public boolean mEnableAutoCloud;
    public int mProtectEyesIntensity;
    public int mProtectEyesDim;
    public int mCustomLightUpTime;
    public int mRestMindTime;
    public int mAutoScrollSpeed;
    public int mAutoScrollMode;
    public int mBookEffectMode;
    public int mCartoonReadMode;
    public int mComicReadMode;
    public int mBookShelfSortMode;

    public int mCustomReadProgStyle;
    public int mCustomReadProgressMode;
    public int mTTSMode;
    public int mTTSSpeed;
    public int mTTSRestMindTime;
    public int mTTSExitTimeout;
    public int mScreenDirection;// 全局屏幕翻转

    /**
     * Bits OR-ed together by getEnableFlag; each is a distinct power of two, so any mix decodes
     * unambiguously, e.g. OPENGL plus TWO_PAGE plus TOPINFOBAR gives 1 | 4 | 16 = 21.
     */
    public final static int FLAG_ENABLE_OPENGL = 1;
    public final static int FLAG_ENABLE_REALBOOK = 2;
    public final static int FLAG_ENABLE_TWO_PAGE = 4;
    public final static int FLAG_ENABLE_SHOW_SYSBAR = 8;
    public final static int FLAG_ENABLE_SHOW_TOPINFOBAR = 16;
    public final static int FLAG_ENABLE_SHOW_BOTTOMINFOBAR = 32;
    public final static int FLAG_ENABLE_TURN_PAGE_VOLUMEKEY = 64;
    public final static int FLAG_ENABLE_TURN_PAGE_FULLSCREEN = 128;
    // 是否开启缩进
    public final static int FLAG_ENABLE_INDENT = 256;
    // 是否开启夜间模式
    public final static int FLAG_ENABLE_NIGHTMODE = 512;
    //是否开启沉浸式
    public final static int FLAG_ENABLE_IMMERSIVE = 1024;

    public final static float NIGHT_PERCENT_DIM = 0.6f;

    public String mTTSVoiceL;
    public String mTTSNameL;
    public String mTTSVoiceO;
    public String mTTSNameO;
    public static final int FANJIAN_MODE_DEFAULT = 0;
    public static final int FANJIAN_MODE_FAN = 1;
    public static final int FANJIAN_MODE_JIAN = 2;
    public boolean mCartoonDoubleClickZoomable;
    public boolean mCartoonNetAlertEnable;
    public boolean mEnableBitmapEdger;
    public boolean mCartoonSensorEnable;
    public boolean mEnableDanmu;
    public boolean mEnableSendIdeaOnlyForself;

    /**
     * Font-size limits and defaults per screen-size class, in the same units as mFontSize; of each
     * group the constructor uses only the DEF value and the ridge width.
     */
    public static final float FONTSIZE_MIN_PHONE_50 = 0.1f;
    public static final float FONTSIZE_MAX_PHONE_50 = 0.5f;
    public static final float FONTSIZE_DEF_PHONE_50 = 0.145f;
    public static final int RIDGE_WIDTH_PHONE_50 = 25;

    public static final float FONTSIZE_MIN_PHONE_35 = 0.08f;
    public static final float FONTSIZE_MAX_PHONE_35 = 0.42f;
    public static final float FONTSIZE_DEF_PHONE_35 = 0.12f;
    public static final int RIDGE_WIDTH_PHONE_35 = 20;

    public static final float FONTSIZE_MIN_PAD_70 = 0.15f;
    public static final float FONTSIZE_MAX_PAD_70 = 0.60f;
    public static final float FONTSIZE_DEF_PAD_70 = 0.17f;
    public static final int RIDGE_WIDTH_PAD_70 = 25;

    public static final float FONTSIZE_MIN_PAD_10 = 0.15f;
    public static final float FONTSIZE_MAX_PAD_10 = 0.80f;
    public static final float FONTSIZE_DEF_PAD_100 = 0.2f;
    public static final int RIDGE_WIDTH_PAD_100 = 40;

    /**
     * Passed through Util.inToPixel in buildRenderConfig to size the info bar text independently
     * of the body font size.
     */
    public static final float FONTSIZE_DRAWABLE_TEXT = 0.07f;


    public static final float FONTSIZE_INFORBAR_TEXT = 0.07f;


    /**
     * Chooses the defaults for style file, layout file, font size, ridge width and two-page mode
     * from the screen-size class before any preference is read; load() depends on this running
     * first.
     */
    private Config_Read() {
        mDefaultThemeFile = "theme_pager";
        // THREE and FOUR share the phone35 values, FIVE and SIX keep the phone35 files but use the
        // phone50 size and ridge, and SEVEN and TEN get pad files plus two-page mode.
        switch (DeviceInfor.getScreenInch()) {
            case THREE:
            case FOUR:
                mDefaultStyleFile = "theme_layout_phone35";
                mDefaultLayoutFile = "theme_layout_phone35";
                defaultFontSize = Config_Read.FONTSIZE_DEF_PHONE_35;
                mMiddleRidgeWidth = Config_Read.RIDGE_WIDTH_PHONE_35;
                mDefaultEnableTwoPage = false;
                break;
            case FIVE:
            case SIX:
                mDefaultStyleFile = "theme_layout_phone35";
                mDefaultLayoutFile = "theme_layout_phone35";
                defaultFontSize = Config_Read.FONTSIZE_DEF_PHONE_50;
                mMiddleRidgeWidth = Config_Read.RIDGE_WIDTH_PHONE_50;
                mDefaultEnableTwoPage = false;
                break;
            case SEVEN:
                mDefaultStyleFile = "theme_layout_pad70";
                mDefaultLayoutFile = "theme_layout_pad70";
                defaultFontSize = Config_Read.FONTSIZE_DEF_PAD_70;
                mMiddleRidgeWidth = Config_Read.RIDGE_WIDTH_PAD_70;
                mDefaultEnableTwoPage = true;
                break;

            case TEN:
                mDefaultStyleFile = "theme_layout_pad100";
                mDefaultLayoutFile = "theme_layout_pad100";
                defaultFontSize = Config_Read.FONTSIZE_DEF_PAD_100;
                mMiddleRidgeWidth = Config_Read.RIDGE_WIDTH_PAD_100;
                mDefaultEnableTwoPage = true;
                break;

            // Any screen class not listed, including one added to the enum later, falls back to
            // the phone35 values.
            default:
                mDefaultStyleFile = "theme_layout_phone35";
                mDefaultLayoutFile = "theme_layout_phone35";
                defaultFontSize = Config_Read.FONTSIZE_DEF_PHONE_35;
                mMiddleRidgeWidth = Config_Read.RIDGE_WIDTH_PHONE_35;
                mDefaultEnableTwoPage = false;
                break;
        }

        // Kept so the setters can write to the file without reopening it.
        prefs = APP.getAppContext().getSharedPreferences(DEFAULT_FILE, APP.getPreferenceMode());
    }

    /**
     * Builds a fresh instance on each call; the constructor must finish first, since the static
     * default file names and defaultFontSize used below are set there.
     */
    public static final Config_Read load() {
        Config_Read conf = new Config_Read();

        String defaultFontFamily = DEFAULE_FONT_NAME_CN;
        String defaultFontEnFamily = DEFAULE_FONT_NAME_EN;

        // 字体大小有机型判断
        SharedPreferences ini = APP.getAppContext().getSharedPreferences(DEFAULT_FILE, APP.getPreferenceMode());
        // A missing key yields the fallback passed here, so on a fresh install every field takes
        // the default written in its call.
        conf.mReadMode = ini.getString("ReadMode", ReadMode.Read.name());
        // The fallback comes from the constructor, e.g. a SEVEN-class device starts at
        // FONTSIZE_DEF_PAD_70 = 0.17.
        conf.mFontSize = ini.getFloat("FontSize", conf.defaultFontSize);
        conf.mBrightness = ini.getFloat("Brightness", 0.5f);
        conf.mEnableAutoBrightness = ini.getBoolean("AutoBrightness", true);

        conf.mBrightnessForNight = ini.getFloat("NeightBrightness", 0.2f);
        conf.mEnableAutoBrightnessForNight = ini.getBoolean("NeightAutoBrightness", false);

        conf.mUseTheme = ini.getString("UseThemeFile", mDefaultThemeFile);
        conf.mUseStyle = ini.getString("UseStyleFile", mDefaultStyleFile);
        conf.mUseLayout = ini.getString("UseLayoutFile", mDefaultLayoutFile);
        if (DeviceInfor.mBrand != null && DeviceInfor.mModelNumber != null && DeviceInfor.mBrand.equalsIgnoreCase("meizu")
                && DeviceInfor.mModelNumber.equalsIgnoreCase("m040")) {
            conf.mEnableOpenGL = ini.getBoolean("EnableOpenGL", true);
        } else {
            conf.mEnableOpenGL = ini.getBoolean("EnableOpenGL", true);
        }
        conf.mEnableChmZoom = ini.getBoolean("EnableChmZoom", false);
        // The fallback is the static default, so a tablet without a saved choice starts in
        // two-page mode.
        conf.mEnableTwoPage = ini.getBoolean("EnableTwoPage", mDefaultEnableTwoPage);
        conf.mEnableRestMind = ini.getBoolean("EnableRestMind", true);
        conf.mEnableShowSysBar = ini.getBoolean("EnableShowSysBar", false);
        conf.mEnableShowImmersive = ini.getBoolean("EnableShowImmersive", true);
        conf.mEnableShowLastLine = ini.getBoolean("ShowLastLine", false);
        conf.mEnableVolumeKey = ini.getBoolean("VolumeKey", true);
        conf.mEnableCustomLightUp = ini.getBoolean("EnableCustomLightUp", false);
        conf.mEnableRealBook = ini.getBoolean("EnableRealBook", false);
        conf.mEnableIndent = ini.getBoolean("EnableIndent", true);
        conf.mEnableAutoScroll = ini.getBoolean("EnableAutoScroll", false);
        conf.mEnableShowTopInfobar = ini.getBoolean("EnableShowTopInfoBar", true);
        conf.mEnableShowBottomInfobar = ini.getBoolean("EnableShowBottomInfoBar", true);
        conf.mEnableShowBatteryNumber = ini.getBoolean("EnableShowBatteryNumber", false);
        conf.mEnableFullScreenNextPage = ini.getBoolean("EnableFullScreenNextPage", false);
        conf.mEnableShowPositionByPage = ini.getBoolean("EnableShowPositionByPage", false);
        conf.mCustomLightUpTime = ini.getInt("CustomLightUpTime", 5);
        conf.mRestMindTime = ini.getInt("RestMindTime", 90);
        conf.mCustomReadProgStyle = ini.getInt("CustomReadProgStyle", 0);
        conf.mCustomReadProgressMode = ini.getInt("CustomReadProgressMode", 0);
        conf.mBookEffectMode = ini.getInt("BookEffectMode", 1);
        conf.mAutoScrollMode = ini.getInt("AutoScrollMode", 0);
        conf.mAutoScrollSpeed = ini.getInt("AutoScrollSpeed", 26);
        conf.mTTSMode = ini.getInt("TTSMode", 1);// 听书播放模式
        conf.mTTSSpeed = ini.getInt("TTSSpeed", 50);// 听书播放语速

        conf.mTTSVoiceL = ini.getString("TTSVoiceL", "##_##_##");
        conf.mTTSVoiceO = ini.getString("TTSVoiceO", "##_##_##");
        conf.mTTSNameL = ini.getString("TTSVoiceNameL", "");
        conf.mTTSNameO = ini.getString("TTSVoiceNameO", "");
        conf.mTTSRestMindTime = ini.getInt("TTSRestMindTime", 60);// 听书定时停止播放时间
        // -1 is the default when nothing has been saved.
        conf.mTTSExitTimeout = ini.getInt("TTSExitTimeout", -1);// 退出后继续播放的剩余时间
        conf.mScreenDirection = ini.getInt("ScreenDirection", 0);// 屏幕方向
        // Read before the theme is checked, so these values do not depend on whether the stored
        // theme file is still valid.
        conf.mEbk3CacheChapLen = Util.getIntValue(ini, "Ebk3CacheChapLen", 5);
        conf.mFontFamily = ini.getString("DayFontFamily", defaultFontFamily);
        conf.mFontEnFamily = ini.getString("DayFontEnFamily", defaultFontEnFamily);

        // A stored theme survives only if ConfigMgr accepts it or it is the built-in night theme;
        // otherwise the device default theme name replaces it.
        conf.mUseTheme = ConfigMgr.isValidedThemes(conf.mUseTheme) || Config_Read.THEME_NIGHT.equals(conf.mUseTheme) ? conf.mUseTheme : mDefaultThemeFile;
        // Style and layout are kept only when their prefs file exists on disk; otherwise they fall
        // back to DEFAULT_USER_FILE_THEME rather than the device default, so a missing file lands
        // on the user's custom entry.
        conf.mUseStyle = FILE.isExist(PATH.getSharePrefsPathName(conf.mUseStyle)) ? conf.mUseStyle : DEFAULT_USER_FILE_THEME;
        conf.mUseLayout = FILE.isExist(PATH.getSharePrefsPathName(conf.mUseLayout)) ? conf.mUseLayout : DEFAULT_USER_FILE_THEME;

        // Loaded only after the names are checked, so each object comes from a name that passed
        // the check above; the layout always starts with direction 0.
        conf.mRead_Theme = DayTheme.load(conf.mUseTheme);
        conf.mRead_Style = ReadStyle.load(conf.mUseStyle);
        conf.mRead_Layout = LayoutConfig.load(conf.mUseLayout, 0);

        conf.mEnableShowAnnotation = ini.getBoolean("KEY_READ_ENABLE_ANNOTATION", true);
        // Overwritten here on each load, so a value saved by changeReadNight is not restored by
        // this method.
        conf.mReadNightStyleFile = THEME_NIGHT;
        conf.mProtectEyes = ini.getBoolean("KEY_PROTECT_EYES_MODE", false);
        conf.mProtectEyesPop = ini.getBoolean("KEY_PROTECT_EYES_POP", true);
        conf.mProtectEyesColor = ini.getInt("KEY_PROTECT_EYES_COLOR", DEFAULT_PROTECT_EYES_COLOR);
        conf.mProtectEyesIntensity = ini.getInt("KEY_PROTECT_EYES_INTENSITY", DEFAULT_PROTECT_EYES_INTENSITY);
        conf.mProtectEyesDim = ini.getInt("KEY_PROTECT_EYES_DIM", DEFAULT_PROTECT_EYES_DIM);

        // The language flag defaults to whatever LanguageUtil.isTraditional() reports when no
        // choice has been saved.
        conf.mLanguage = ini.getBoolean("KEY_LANGUAGE", LanguageUtil.isTraditional());
        conf.mIsVLayout = ini.getBoolean("KEY_HVLAYOUT", false);
        conf.mEnableAutoCloud = ini.getBoolean("AutoCloudSysch", true);
        conf.mCartoonDoubleClickZoomable = ini.getBoolean("DclickZoomable", true);
        conf.mCartoonNetAlertEnable = ini.getBoolean("cartoon_net_alert", true);
        conf.mCartoonSensorEnable = ini.getBoolean("SensorEnable", true);
        conf.mEnableDanmu = ini.getBoolean("bookCartoon_danmu", true);
        conf.mCartoonReadMode = ini.getInt("CartoonReadMode", 0);
        conf.mComicReadMode = ini.getInt("ComicReadMode", 0);
        conf.mBookShelfSortMode = ini.getInt("BookShelfSortMode", 3);
        conf.mEnableBitmapEdger = ini.getBoolean("BitmapEdger", false);
        conf.mEnableEpubChangeFont = ini.getBoolean("EpubChangeFont", true);
        conf.mEnableSendIdeaOnlyForself = ini.getBoolean("setting_sendidea_onlyforself", false);
        return conf;
    }

    /**
     * Builds a new RenderConfig from the loaded theme, style and layout; mRead_Theme, mRead_Style
     * and mRead_Layout must be non-null, as they are after load().
     */
    public RenderConfig buildRenderConfig() {
        RenderConfig config = new RenderConfig();

        // Sizes pass through Util.inToPixel so RenderConfig receives pixel values.
        config.setInfobarFontSize(Util.inToPixel(APP.getAppContext(), FONTSIZE_INFORBAR_TEXT));
        config.setFontSize(Util.inToPixel(APP.getAppContext(), mFontSize));
        // The device default size is passed along with the current size, so RenderConfig has both.
        config.setDefFontSize(Util.inToPixel(APP.getAppContext(), defaultFontSize));
        config.setFontColor(mRead_Theme.fontColor);
        config.setBgColor(mRead_Theme.bgColor);
        config.setBgImgPath(mRead_Theme.bgImgPath);
        config.isUseBgImgPath(mRead_Theme.useBgImg);

        // 主题指定了字体时优先使用主题字体
        if (mRead_Theme.fontFamily != null) {
            // A theme font replaces both the Chinese and the English family, so the user's
            // mFontFamily and mFontEnFamily are ignored while such a theme is active.
            config.setFontFamily(mRead_Theme.fontFamily);// 中文
            config.setFontEnFamily(mRead_Theme.fontFamily);// 英文
        } else {
            config.setFontFamily(mFontFamily);// 中文
            config.setFontEnFamily(mFontEnFamily);// 英文
        }

        config.setLineSpace(mRead_Style.lineSpace);
        config.setSectSapce(mRead_Style.sectSpace);
        config.setIndentWidth(mRead_Style.indentChar);
        config.setIsShowLastLine(mEnableShowLastLine);
        config.setEnableIndent(mEnableIndent);

        config.setEnableShowTopInfoBar(mEnableShowTopInfobar);
        config.setEnableShowBottomInfoBar(mEnableShowBottomInfobar);

        // The safe-inset entry at index 3 is added to the already converted info-bar height
        // without conversion.
        config.setInfoBarHeight(Util.inToPixel(APP.getAppContext(), mRead_Layout.infoBarHeight) + DisplayUtil.getSafeInsets()[3]);
        config.setPaddingLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingLeft));
        config.setPaddingRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingRight));
        config.setPaddingTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingTop));
        config.setPaddingBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingBottom));

        config.setMarginLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginLeft));
        config.setMarginRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginRight));
        config.setMarginTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginTop));
        config.setMarginBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginBottom));
        // Non-short-circuit AND of two booleans: real-book mode is on only when both the layout
        // supports it and the user enabled it.
        config.IsRealBookMode(mRead_Layout.realBook & mEnableRealBook);

        return config;
    }

    /**
     * Loads only when nothing is loaded yet; if a theme already exists the name argument is
     * ignored and the current theme is returned. The two getters below follow the same rule.
     */
    public DayTheme getConfigReadTheme(String name) {
        if (mRead_Theme == null)
            mRead_Theme = DayTheme.load(name);
        return mRead_Theme;
    }

    public ReadStyle getConfigReadStyle(String name) {
        if (mRead_Style == null)
            mRead_Style = ReadStyle.load(name);
        return mRead_Style;
    }

    public LayoutConfig getConfigReadLayout(String name) {
        if (mRead_Layout == null)
            mRead_Layout = LayoutConfig.load(name, 0);
        return mRead_Layout;
    }

    /**
     * 自定义字体颜色
     *
     * @param color
     */
    public void changeFontColor(int color) {
        // Changes only the in-memory theme; neither preferences nor any RenderConfig is updated,
        // so the caller must push the color to the renderer.
        mRead_Theme.fontColor = color;
    }

    /**
     * 自定义背景颜色
     *
     * @param color
     */
    public void changeBgColor(int color) {
        // Clearing useBgImg makes the plain color take effect over any image still set in
        // bgImgPath.
        mRead_Theme.bgColor = color;
        mRead_Theme.useBgImg = false;
    }

    /**
     * 自定义背景图片
     *
     * @param imgPath
     */
    public void changeBgImage(String imgPath) {
        // Passing null both clears the path and turns image use off, so the theme falls back to
        // bgColor.
        mRead_Theme.bgImgPath = imgPath;
        // In memory only, like the two methods above.
        mRead_Theme.useBgImg = imgPath != null;
    }

    /**
     * 切换主题
     *
     * @param name
     * @param config
     */
    public void changeThemeTo(String name, RenderConfig config) {
        // Replaces the whole theme, then copies its colors and background into the given config in
        // the same way buildRenderConfig does.
        mRead_Theme = DayTheme.load(name);
        config.setFontColor(mRead_Theme.fontColor);
        config.setBgColor(mRead_Theme.bgColor);
        config.setBgImgPath(mRead_Theme.bgImgPath);
        // If the new theme has no font, the config keeps whatever family it already had, and the
        // English family is not touched in either case.
        if (mRead_Theme.fontFamily != null)
            config.setFontFamily(mRead_Theme.fontFamily);
        config.isUseBgImgPath(mRead_Theme.useBgImg);
        mUseTheme = name;

        // The name is persisted only after the theme loaded and the config was updated, so a
        // failing load leaves the old stored name in place.
        Util.setSetting(prefs, "UseThemeFile", name);
        // Called last, once the new theme is in place.
        app.reader.util.ThemeColors.resetColors();
    }

    /**
     * 切换样式
     *
     * @param name
     * @param config
     */
    public void changeStyleTo(String name, RenderConfig config) {
        // Only spacing and indent are pushed into the config; font size and colors stay as they
        // are.
        mRead_Style = ReadStyle.load(name);
        config.setLineSpace(mRead_Style.lineSpace);
        config.setSectSapce(mRead_Style.sectSpace);
        config.setIndentWidth(mRead_Style.indentChar);
        mUseStyle = name;

        // The saved name is what load() reads back, provided its file still exists.
        Util.setSetting(prefs, "UseStyleFile", name);
    }

    /**
     * 切换布局和方向
     *
     * @param name
     * @param config
     */
    public void changeLayoutTo(String name, int mDirection, RenderConfig config) {
        // Loads the named layout for the given direction and copies padding, margins and the
        // real-book flag into the config, all converted with Util.inToPixel.
        mRead_Layout = LayoutConfig.load(name, mDirection);
        config.setPaddingLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingLeft));
        config.setPaddingRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingRight));
        config.setPaddingTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingTop));
        config.setPaddingBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingBottom));

        config.setMarginLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginLeft));
        config.setMarginRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginRight));
        config.setMarginTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginTop));
        config.setMarginBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginBottom));
        config.IsRealBookMode(mRead_Layout.realBook & mEnableRealBook);

        // Only the name is saved, not the direction, so load() later restores this layout with
        // direction 0.
        mUseLayout = name;

        Util.setSetting(prefs, "UseLayoutFile", name);
    }

    /**
     * 切换布局方向
     *
     * @param mDirection
     * @param config
     */
    public void changeLayoutModeTo(int mDirection, RenderConfig config) {
        // Reloads the current layout file with a new direction; unlike changeLayoutTo nothing is
        // persisted, so the direction lasts only for this instance.
        mRead_Layout = LayoutConfig.load(mUseLayout, mDirection);
        config.setPaddingLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingLeft));
        config.setPaddingRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingRight));
        config.setPaddingTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingTop));
        config.setPaddingBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingBottom));
        config.setMarginLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginLeft));
        config.setMarginRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginRight));
        config.setMarginTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginTop));
        config.setMarginBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginBottom));
        config.IsRealBookMode(mRead_Layout.realBook & mEnableRealBook);
    }

    /**
     * 字体大小自定义
     *
     * @param value 字体像素大小
     * @param config
     */
    public void changeFontSizeTo(int value, RenderConfig config) {
        // The input is in pixels; it is converted back to the stored unit so load() and
        // buildRenderConfig see the same kind of value as before.
        mFontSize = Util.pixelToIn(APP.getAppContext(), value);

        // The config receives the raw pixel value, skipping a second conversion.
        config.setFontSize(value);
        Util.setSetting(prefs, "FontSize", mFontSize);
    }

    /**
     * 修改中文字体路径
     *
     * @param fontFamily
     * @param config
     */
    public void changeFontFamilyTo(String fontFamily, RenderConfig config) {
        // Used by buildRenderConfig only when the active theme names no font of its own.
        mFontFamily = fontFamily;
        config.setFontFamily(fontFamily);
        Util.setSetting(prefs, "DayFontFamily", fontFamily);
    }

    /**
     * 修改英文字体路径
     *
     * @param fontFamily
     * @param config
     */
    public void changeFontEnFamilyTo(String fontFamily, RenderConfig config) {
        mFontEnFamily = fontFamily;
        config.setFontEnFamily(fontFamily);
        Util.setSetting(prefs, "DayFontEnFamily", fontFamily);
    }

    /**
     * Night and day brightness are separate fields saved under separate keys, so changing one
     * leaves the other as it is.
     */
    public void changeNeightBrightnessTo(float value) {
        mBrightnessForNight = value;
        Util.setSetting(prefs, "NeightBrightness", mBrightnessForNight);
    }

    public void enableNeightAutoBrightness(boolean enable) {
        mEnableAutoBrightnessForNight = enable;
        Util.setSetting(prefs, "NeightAutoBrightness", mEnableAutoBrightnessForNight);
    }

    /**
     * Each setter in this run keeps memory and preferences in step by assigning the field, then
     * saving it under the same key that load() reads.
     */
    public void changeBrightnessTo(float value) {
        mBrightness = value;
        Util.setSetting(prefs, "Brightness", mBrightness);
    }

    public void enableAutoBrightness(boolean enable) {
        mEnableAutoBrightness = enable;
        Util.setSetting(prefs, "AutoBrightness", mEnableAutoBrightness);
    }

    /**
     * Changes only the stored flag; getEnableFlag reads it into FLAG_ENABLE_TWO_PAGE the next time
     * it is called.
     */
    public void enableTwoPage(boolean enable) {
        mEnableTwoPage = enable;
        Util.setSetting(prefs, "EnableTwoPage", mEnableTwoPage);
    }

    public void enableCustomLightUp(boolean enable) {
        mEnableCustomLightUp = enable;
        Util.setSetting(prefs, "EnableCustomLightUp", mEnableCustomLightUp);
    }

    public void enableRestMind(boolean enable) {
        mEnableRestMind = enable;
        Util.setSetting(prefs, "EnableRestMind", mEnableRestMind);
    }

    public void enableShowSysBar(boolean enable) {
        mEnableShowSysBar = enable;
        Util.setSetting(prefs, "EnableShowSysBar", mEnableShowSysBar);
    }

    public void enableShowImmersive(boolean enable) {
        mEnableShowImmersive = enable;
        Util.setSetting(prefs, "EnableShowImmersive", mEnableShowImmersive);
    }

    public void enableShowLastLine(boolean enable) {
        mEnableShowLastLine = enable;
        Util.setSetting(prefs, "ShowLastLine", mEnableShowLastLine);
    }

    public void enableVolumeKey(boolean enable) {
        mEnableVolumeKey = enable;
        Util.setSetting(prefs, "VolumeKey", mEnableVolumeKey);
    }

    /**
     * Real-book mode also depends on the layout's realBook value, which buildRenderConfig and the
     * layout methods combine with this flag.
     */
    public void enableRealBook(boolean enable) {
        mEnableRealBook = enable;
        Util.setSetting(prefs, "EnableRealBook", mEnableRealBook);
    }

    public void enableIndent(boolean enable) {
        mEnableIndent = enable;
        Util.setSetting(prefs, "EnableIndent", mEnableIndent);
    }

    public void enableShowTopInfoBar(boolean enable) {
        mEnableShowTopInfobar = enable;
        Util.setSetting(prefs, "EnableShowTopInfoBar", mEnableShowTopInfobar);
    }

    public void enableShowBottomInfoBar(boolean enable) {
        mEnableShowBottomInfobar = enable;
        Util.setSetting(prefs, "EnableShowBottomInfoBar", mEnableShowBottomInfobar);
    }

    public void enableShowBatteryNumber(boolean enable) {
        mEnableShowBatteryNumber = enable;
        Util.setSetting(prefs, "EnableShowBatteryNumber", mEnableShowBatteryNumber);
    }

    public void enableShowPositionByPage(boolean enable) {
        mEnableShowPositionByPage = enable;
        Util.setSetting(prefs, "EnableShowPositionByPage", mEnableShowPositionByPage);
    }

    public void enableFullScreenNextPage(boolean enable) {
        mEnableFullScreenNextPage = enable;
        Util.setSetting(prefs, "EnableFullScreenNextPage", mEnableFullScreenNextPage);
    }

    /**
     * Saves the OpenGL switch that load() restores with true as its default.
     */
    public void enableOpenGL(boolean enable) {
        mEnableOpenGL = enable;
        Util.setSetting(prefs, "EnableOpenGL", mEnableOpenGL);
    }

    public void enableChmZoom(boolean enable) {
        mEnableChmZoom = enable;
        Util.setSetting(prefs, "EnableChmZoom", mEnableChmZoom);
    }

    /**
     * Saved as given; no range check is made here.
     */
    public void changeCustomLightUpTimeTo(int value) {
        mCustomLightUpTime = value;
        Util.setSetting(prefs, "CustomLightUpTime", mCustomLightUpTime);
    }

    public void changeRestMindTimeTo(int value) {
        mRestMindTime = value;
        Util.setSetting(prefs, "RestMindTime", mRestMindTime);
    }

    /**
     * Two fields change together: value 1 turns page-based position display on, and any other
     * value such as 0 or 2 turns it off; both are persisted.
     */
    public void changeReadProgStyleTo(int value) {
        mCustomReadProgStyle = value;
        // Overrides any value set earlier through enableShowPositionByPage.
        mEnableShowPositionByPage = value == 1;
        Util.setSetting(prefs, "CustomReadProgStyle", mCustomReadProgStyle);
        Util.setSetting(prefs, "EnableShowPositionByPage", mEnableShowPositionByPage);
    }

    public void changeReadProgressModeTo(int value) {
        mCustomReadProgressMode = value;
        Util.setSetting(prefs, "CustomReadProgressMode", mCustomReadProgressMode);
    }

    public void changeTurnBookEffectTo(int value) {
        mBookEffectMode = value;
        Util.setSetting(prefs, "BookEffectMode", mBookEffectMode);
    }

    public void changeAutoScrollEffectTo(int value) {
        mAutoScrollMode = value;
        Util.setSetting(prefs, "AutoScrollMode", mAutoScrollMode);
    }

    public void changeScreenDirctionTo(int value) {
        mScreenDirection = value;
        Util.setSetting(prefs, "ScreenDirection", mScreenDirection);
    }

    public void changeEbk3CacheChapLen(int value) {
        mEbk3CacheChapLen = value;
        Util.setSetting(prefs, "Ebk3CacheChapLen", mEbk3CacheChapLen);
    }

    /**
     * Stores the constant's name, e.g. ReadMode.AutoScroll is saved as "AutoScroll".
     */
    public void changeReadModeTo(ReadMode value) {
        mReadMode = value.name();
        Util.setSetting(prefs, "ReadMode", mReadMode);
    }

    public void changeAutoScrollSpeedTo(int value) {
        mAutoScrollSpeed = value;
        Util.setSetting(prefs, "AutoScrollSpeed", mAutoScrollSpeed);
    }

    /**
     * 听书播放模式
     *
     * @param value
     */
    public void changeTTSModeTo(int value) {
        // TTS setters store values as given, and load() supplies 1 for the mode and 50 for the
        // speed when nothing was saved.
        mTTSMode = value;
        Util.setSetting(prefs, "TTSMode", mTTSMode);
    }

    /**
     * 听书播放语速
     *
     * @param value
     */
    public void changeTTSSpeedTo(int value) {
        mTTSSpeed = value;
        Util.setSetting(prefs, "TTSSpeed", mTTSSpeed);
    }

    /**
     * 听书播放本地发音人
     *
     * @param value
     */
    public void changeTTSVoiceLocalTo(String value) {
        // Replaces the default string that load() supplies when no voice was saved.
        mTTSVoiceL = value;
        Util.setSetting(prefs, "TTSVoiceL", mTTSVoiceL);
    }

    /**
     * 听书播放在线发音人
     *
     * @param value
     */
    public void changeTTSVoiceOnlineTo(String value) {
        mTTSVoiceO = value;
        Util.setSetting(prefs, "TTSVoiceO", mTTSVoiceO);
    }

    /**
     * 听书播放本地发音人const name
     *
     * @param value
     */
    public void changeTTSVoiceNameLocalTo(String value) {
        mTTSNameL = value;
        Util.setSetting(prefs, "TTSVoiceNameL", mTTSNameL);
    }

    /**
     * 听书播放在线发音人const name
     *
     * @param value
     */
    public void changeTTSVoiceNameOnlineTo(String value) {
        mTTSNameO = value;
        Util.setSetting(prefs, "TTSVoiceNameO", mTTSNameO);
    }

    /**
     * 听书定时停止播放时间
     *
     * @param value
     */
    public void changeTTSRestMindTime(int value) {
        mTTSRestMindTime = value;
        Util.setSetting(prefs, "TTSRestMindTime", mTTSRestMindTime);
    }

    /**
     * 推出后剩余时间
     *
     * @param value
     */
    public void changeTTSExitTimeout(int value) {
        // Saved as given; -1 is what load() falls back to.
        mTTSExitTimeout = value;
        Util.setSetting(prefs, "TTSExitTimeout", mTTSExitTimeout);
    }

    /**
     * Builds the mask fresh from current fields on each call; mRead_Theme and mRead_Style must be
     * loaded, as the indent and night checks read them.
     */
    public int getEnableFlag() {
        // Example: real-book on, top and bottom bars on, everything else off, and no night or
        // immersive, gives 1 | 2 | 16 | 32 = 51.
        int mEnableFlag = 0;

        // FLAG_ENABLE_OPENGL is set without reading mEnableOpenGL.
        mEnableFlag |= FLAG_ENABLE_OPENGL;

        mEnableFlag |= mEnableRealBook ? FLAG_ENABLE_REALBOOK : 0;
        mEnableFlag |= mEnableTwoPage ? FLAG_ENABLE_TWO_PAGE : 0;

        mEnableFlag |= mEnableShowSysBar ? FLAG_ENABLE_SHOW_SYSBAR : 0;
        // A set immersive option contributes FLAG_ENABLE_SHOW_SYSBAR here only if the system bar is switched on.
        mEnableFlag |= (mEnableShowImmersive && mEnableShowSysBar) ? FLAG_ENABLE_SHOW_SYSBAR : 0;
        mEnableFlag |= mEnableShowTopInfobar ? FLAG_ENABLE_SHOW_TOPINFOBAR : 0;
        mEnableFlag |= mEnableShowBottomInfobar ? FLAG_ENABLE_SHOW_BOTTOMINFOBAR : 0;
        mEnableFlag |= mEnableVolumeKey ? FLAG_ENABLE_TURN_PAGE_VOLUMEKEY : 0;
        mEnableFlag |= mEnableFullScreenNextPage ? FLAG_ENABLE_TURN_PAGE_FULLSCREEN : 0;

        // Indent counts only if the user enabled it and the style indents by at least one
        // character, so a style with indentChar 0 clears the bit.
        mEnableFlag |= (mEnableIndent && mRead_Style.indentChar > 0) ? FLAG_ENABLE_INDENT : 0;
        // 是否开启夜间模式
        mEnableFlag |= (isNightMode()) ? FLAG_ENABLE_NIGHTMODE : 0;
        // isNightMode above also sets the HighLighter light percent as a side effect, so each call
        // to getEnableFlag refreshes that value.
        mEnableFlag |= (isImmersive()) ? FLAG_ENABLE_IMMERSIVE : 0;
        return mEnableFlag;
    }

    /**
     * commit() writes synchronously and returns a result, which is why the lint warning about
     * apply() is suppressed here.
     */
    @SuppressLint("ApplySharedPref")
    public void reset() {
        // Clears only the stored file; the fields of this instance keep their values until load()
        // is called again.
        prefs.edit().clear().commit();
        // The user custom theme file is cleared as well, under its own file name.
        SharedPreferences ini = APP.getAppContext().getSharedPreferences(DEFAULT_USER_FILE_THEME, APP.getPreferenceMode());
        ini.edit().clear().commit();
        // These writes must follow the clear, because a clear in the same editor would remove
        // them; each uses its own editor and commit.
        ini.edit().putString("StyleName", "@string/custom").putInt("StyleWeight", 100).commit();
        ini.edit().putString("LayoutName", "@string/custom").putInt("LayoutWeight", 100).commit();
    }

    /**
     * Saved under KEY_READ_ENABLE_ANNOTATION, which load() reads back with true as its default.
     */
    public void enableAnnotation(boolean isEnable) {
        mEnableShowAnnotation = isEnable;
        Util.setSetting(prefs, "KEY_READ_ENABLE_ANNOTATION", isEnable);
    }

    /**
     * 选择保存的夜间模式
     *
     * @param nightPath
     */
    public void changeReadNight(String nightPath) {
        // Saved under KEY_READ_NIGHT_PATH.
        mReadNightStyleFile = nightPath;
        Util.setSetting(prefs, "KEY_READ_NIGHT_PATH", mReadNightStyleFile);
    }

    /**
     * 是否是夜间模式:仅主题为夜间时返回true; 同时按字体色和背景色设置高亮亮度
     *
     * @return
     */
    public boolean isNightMode() {
        // Returns true only for the theme whose name matches the night1 string resource; every
        // path also sets the HighLighter light percent.
        boolean isNightMode = false;
        // Comparing with a localized resource string means a theme name saved under one language
        // may not match under another.
        if (mRead_Theme.themeName.equals(APP.getResources().getString(R.string.night1))) {
            float[] hsl = new float[3];
            Util.rgb2hsl(mRead_Theme.fontColor, hsl);
            // Half the font color's lightness, clamped to at least 0.1, e.g. lightness 0.8 gives
            // 0.4 and lightness 0.12 gives 0.06, raised to 0.1.
            HighLighter.setColorLightPercent(hsl[2] / 2 < 0.1 ? (float) 0.1 : hsl[2] / 2);
            isNightMode = true;
        } else if (mRead_Theme.useBgImg == false) {
            float[] hsl = new float[3];
            Util.rgb2hsl(mRead_Theme.bgColor, hsl);
            // Index 2 of the HSL array is lightness, from 0 to 1.
            float backPercent = hsl[2];

            // A dark plain background below 0.4 lightness still gets a highlight level but does
            // not count as night mode.
            if (backPercent < 0.4f) {
                Util.rgb2hsl(mRead_Theme.fontColor, hsl);
                float frontPercent = hsl[2];
                // The lighter of font and background decides, e.g. background 0.2 and font 0.9
                // give 0.9 / 2 = 0.45.
                if (frontPercent > backPercent) {
                    HighLighter.setColorLightPercent(frontPercent / 2 < 0.1 ? (float) 0.1 : frontPercent / 2);
                } else {
                    HighLighter.setColorLightPercent(backPercent / 2 < 0.1 ? (float) 0.1 : backPercent / 2);
                }
            } else {
                // Light backgrounds reset the highlight level to 0.
                HighLighter.setColorLightPercent(0.0f);
            }
        } else {
            // Themes that use a background image also reset it to 0, since only a plain color is
            // measured.
            HighLighter.setColorLightPercent(0.0f);
        }

        return isNightMode;
    }

    /**
     * Immersive needs three things together: no multi-window mode, device support, and the user's
     * setting.
     */
    public boolean isImmersive() {
        // The multi-window field is read on every call, so the answer can change while the reader
        // is open.
        return !APP.isInMultiWindowMode && DeviceInfor.isCanImmersive(APP.getAppContext()) && mEnableShowImmersive;
    }

    /**
     * 护眼模式
     *
     * @param isProtectEyes
     */
    public void changeProtectEyes(boolean isProtectEyes) {
        // Each protect-eyes setter saves under the same key that load() reads.
        mProtectEyes = isProtectEyes;
        Util.setSetting(prefs, "KEY_PROTECT_EYES_MODE", mProtectEyes);
    }

    /**
     * 护眼模式引导
     *
     * @param isProtectEyesPop
     */
    public void changeProtectEyesPop(boolean isProtectEyesPop) {
        mProtectEyesPop = isProtectEyesPop;
        Util.setSetting(prefs, "KEY_PROTECT_EYES_POP", mProtectEyesPop);
    }

    /**
     * 改变护眼上层遮盖颜色
     *
     * @param protectEyesColor
     */
    public void changeProtectEyesColor(int protectEyesColor) {
        mProtectEyesColor = protectEyesColor;
        Util.setSetting(prefs, "KEY_PROTECT_EYES_COLOR", mProtectEyesColor);
    }

    /**
     * 改变护眼上层遮盖不透明度
     *
     * @param protectEyesIntensity
     */
    public void changeProtectEyesIntensity(int protectEyesIntensity) {
        mProtectEyesIntensity = protectEyesIntensity;
        Util.setSetting(prefs, "KEY_PROTECT_EYES_INTENSITY", mProtectEyesIntensity);
    }

    /**
     * 改变护眼底层压暗程度
     *
     * @param protectEyesDim
     */
    public void changeProtectEyesDim(int protectEyesDim) {
        mProtectEyesDim = protectEyesDim;
        Util.setSetting(prefs, "KEY_PROTECT_EYES_DIM", mProtectEyesDim);
    }

    /**
     * Goes through the setters, so the three defaults are both applied in memory and persisted.
     */
    public void recoveryProtectEyesSetting() {
        changeProtectEyesColor(DEFAULT_PROTECT_EYES_COLOR);
        changeProtectEyesIntensity(DEFAULT_PROTECT_EYES_INTENSITY);
        changeProtectEyesDim(DEFAULT_PROTECT_EYES_DIM);
    }

    /**
     * 语言设置
     */
    public void changeLanguage(boolean isTradition) {
        // true means traditional script, matching the LanguageUtil.isTraditional() default in
        // load().
        mLanguage = isTradition;
        Util.setSetting(prefs, "KEY_LANGUAGE", mLanguage);
    }

    /**
     * 竖排布局
     */
    public void changeHVLayout(boolean isHorVerSwich) {
        mIsVLayout = isHorVerSwich;
        Util.setSetting(prefs, "KEY_HVLAYOUT", mIsVLayout);
    }

    /**
     * 自动云同步
     */
    public void changeAutoCloud(boolean selectAutoSync) {
        mEnableAutoCloud = selectAutoSync;
        Util.setSetting(prefs, "AutoCloudSysch", mEnableAutoCloud);
    }

    /**
     * 漫画详情双击是否放大关闭
     *
     * @param enable
     */
    public void enableCartoonDoubleClickZoom(boolean enable) {
        // Cartoon setters save the parameter directly under keys that load() reads back.
        mCartoonDoubleClickZoomable = enable;
        Util.setSetting(prefs, "DclickZoomable", enable);
    }

    /**
     * 漫画详情无网络提示是否开关
     *
     * @param enable
     */
    public void enableCartoonNetworkAlert(boolean enable) {
        mCartoonNetAlertEnable = enable;
        Util.setSetting(prefs, "cartoon_net_alert", enable);
    }

    /**
     * 漫画阅读传感器是否开关
     *
     * @param enable
     */
    public void enableCartoonSensorEnable(boolean enable) {
        mCartoonSensorEnable = enable;
        Util.setSetting(prefs, "SensorEnable", enable);
    }

    /**
     * The mode number is saved as given; load() defaults to 0.
     */
    public void setCartoonReadMode(int readMode) {
        mCartoonReadMode = readMode;
        Util.setSetting(prefs, "CartoonReadMode", readMode);
    }

    public void setComicReadMode(int readMode) {
        mComicReadMode = readMode;
        Util.setSetting(prefs, "ComicReadMode", readMode);
    }

    public void changeCartoonDanmu(boolean danmu) {
        mEnableDanmu = danmu;
        Util.setSetting(prefs, "bookCartoon_danmu", danmu);
    }

    /**
     * Returns the cached field; preferences are not re-read.
     */
    public boolean isCartoonDanmuOpened() {
        return mEnableDanmu;
    }

    /**
     * load() defaults this to 3 when nothing was saved.
     */
    public void setBookShelfSortMode(int value) {
        mBookShelfSortMode = value;
        Util.setSetting(prefs, "BookShelfSortMode", value);
    }

    /**
     * Stored and persisted under BitmapEdger, which load() defaults to false.
     */
    public void changeBitmapEdger(boolean isEnable) {
        mEnableBitmapEdger = isEnable;
        Util.setSetting(prefs, "BitmapEdger", mEnableBitmapEdger);
    }

    public void changeEpubFont(boolean isEnable) {
        mEnableEpubChangeFont = isEnable;
        Util.setSetting(prefs, "EpubChangeFont", mEnableEpubChangeFont);
    }


    /**
     * Saved under setting_sendidea_onlyforself, with false as the default in load().
     */
    public void changeSendIdeaOnlyForself(boolean isOnlyForSelf) {
        mEnableSendIdeaOnlyForself = isOnlyForSelf;
        Util.setSetting(prefs, "setting_sendidea_onlyforself", mEnableSendIdeaOnlyForself);
    }
}
