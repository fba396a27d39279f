/*
 * Static helpers for pixel conversions, JNIEnum ordinals for touch and key events, date and size
 * formatting, URL parameters, preference and little-endian reads, zlib, gzip and DES,
 * superclass-walking reflection, and view, bitmap and WebView capture. Shared state sits in static
 * fields that are read and written without locking: a cached status bar height, cached MIUI/Flyme
 * probes, click timestamps, two reused position arrays and a dialog flag. Protect-eyes requests
 * pass a permission check before changeProtectEyes starts or stops ScreenFilterService and records
 * the choice in ConfigMgr. Most helpers swallow exceptions and return null, 0, "" or a default.
 */
package com.torbedor.iReader.tools;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.ReadTaskManager;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.ui.JNIEnum;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.bean.IdeaBase;
import com.torbedor.iReader.idea.bean.ServerIdea;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.setting.ui.PreferenceSwitch;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.widget.ToastHelper;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import dalvik.system.DexClassLoader;

import logupload.TopicNames;

import permission.PermissionUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static. The static fields are read and written without locking, so concurrent
 * callers may interleave their updates.
 */
public class Util {
    public static final String DESKEY = "YOUR_DES_KEY";
    /**
     * Tag passed to LOG.E when the running-task lookup in getForegroundPackageNameBelowSdk21 is
     * refused.
     */
    private static final String logTag = "Util";
    /**
     * Absolute tolerance for floatEquals that does not scale with magnitude. At magnitudes of 16
     * and above, neighbouring floats are already more than 0.000001 apart, so there the test
     * behaves like exact equality.
     */
    private static final float floatEpsilon = 0.000001f;
    // 手机号对应的正则表达式：以1开头的11位数字或者以+开头8位到19位的海外手机号
    private static final String phoneNumberPattern = "^[1]\\d{10}|[+]\\d{8,19}$";
    /**
     * Cache for getStatusBarHeight(). It stays 0 until the system dimen resolves, so the lookup is
     * repeated on every call while the value is still 0.
     */
    private static int statusBarHeight;
    /**
     * Subdirectory name shared by getCapturedHtmlImagePath, which places it under the external
     * cache, and getGalleryImagePath, which places it under the plugin work dir.
     */
    private static final String sharedImageDir = "sharedImage";

    /**
     * Shared formatter whose pattern ends in a space. SimpleDateFormat keeps parse and format
     * state in the instance, so two threads must not use it at the same time.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
    /**
     * Public mutable Date shared by every caller; setTime on it is seen by every holder of the
     * reference.
     */
    public static final Date mDate = new Date();

    /**
     * Buckets returned by getTimePassed and turned into labels by getTimeString.
     */
    public static enum TimePassed {
        inMin,
        inTenMin,
        inHour,
        inDay,
        inWeek,
        inMonth,
        inYear,
        outYear
    }

    /**
     * Tri-state cache for isMIUI. NONE means the property has not been probed yet; after the first
     * probe it settles on MIUI or OTHER for the life of the process.
     */
    public static enum EMiuiSystemProperty {
        NONE,
        MIUI,
        OTHER
    }

    /**
     * Same tri-state cache pattern, filled by isFlyme from its own system property.
     */
    public static enum EFlyMeSystemProperty {
        NONE,
        FLYME,
        OTHER
    }

    /**
     * Written only by determinSecondPosition. It holds the horizontal gap, in window pixels,
     * between the first cover's right edge and the second cover's left edge.
     */
    public static int   distance              = 0;
    /**
     * Guard used only by checkProtectEyesPermissionLocal, so repeated toggles do not stack several
     * permission dialogs. The dialog callback clears it on any event.
     */
    private static boolean isProtectEyesDialogShowing = false;

    /**
     * Adds 1 before truncating, so results lean upward. For example, 10dp at density 1.5 gives
     * 15.0 + 1 = 16, while dipToPixelRounded returns 15 for the same input.
     */
    @Deprecated
    public final static int dipToPixel(Context context, int dip) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, context.getResources().getDisplayMetrics()) + 1);
    }

    /**
     * Float overload with the same +1 bias: 2.5dp at density 2.0 gives 5.0 + 1 = 6.
     */
    @Deprecated
    public final static int dipToPixel(Context context, float dip) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, context.getResources().getDisplayMetrics()) + 1);
    }

    /**
     * Same conversion taking Resources directly, for callers without a Context. The +1 bias still
     * applies.
     */
    public final static int dipToPixel(Resources r, int dip) {
        return (int) (TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                        r.getDisplayMetrics()) + 1);
    }


    /**
     * Returns the unrounded result: 1dp at density 2.625 stays 2.625 instead of becoming an int.
     */
    public final static float dipToPixelFloat(Context context, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Uses the application context's metrics, so any per-activity configuration override is
     * ignored.
     */
    public final static float dipToPixelFloat(float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, APP.getAppContext().getResources().getDisplayMetrics());
    }

    /**
     * Delegates with the application context.
     */
    public final static int dipToPixelRounded(int dip) {
        return dipToPixelRounded(APP.getAppContext(), dip);
    }

    /**
     * Rounds half up for positive values: 10dp at density 2.75 gives 27.5 + 0.5 = 28. A negative
     * dip truncates toward zero instead.
     */
    public final static int dipToPixelRounded(Context context, int dip) {
        // Stays 0 when resources or metrics are missing, which turns every result into 0 instead
        // of throwing.
        float scale = 0;
        if (context.getResources() != null
                && context.getResources().getDisplayMetrics() != null) {
            scale = context.getResources().getDisplayMetrics().density;
        }
        return (int) (dip * scale + 0.5f);
    }

    /**
     * scaledDensity already includes the user's font-size setting. Like dipToPixel, this adds 1
     * before truncation, so 14sp at scaledDensity 3.0 gives 42 + 1 = 43.
     */
    public final static int spToPixel(Context context, int sp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()) + 1);
    }

    /**
     * StateListDrawable returns the first entry whose state set matches. The pressed colour is
     * therefore added first, and the empty state set, which matches everything, comes last as the
     * transparent fallback.
     */
    public static Drawable getItemBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(PluginRely.getAppContext().getResources().getColor(R.color.item_pressed_color)));
        background.addState(new int[]{}, new ColorDrawable(PluginRely.getAppContext().getResources().getColor(R.color.transparent)));
        return background;
    }

    /**
     * Maps Android touch actions to JNIEnum.TouchAction. getAction() keeps the pointer-index bits,
     * so pointer-down, pointer-up, cancel and any other value all end up as TouchAction_Unknow.
     */
    public final static int getJNIMotionEventAction(MotionEvent ev) {
        JNIEnum.TouchAction action = JNIEnum.TouchAction.TouchAction_Unknow;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                action = JNIEnum.TouchAction.TouchAction_Down;
                break;
            case MotionEvent.ACTION_MOVE:
                action = JNIEnum.TouchAction.TouchAction_Move;
                break;
            case MotionEvent.ACTION_UP:
                action = JNIEnum.TouchAction.TouchAction_Up;
                break;
        }
        // The native side receives the enum ordinal, so inserting or reordering JNIEnum constants
        // changes the numbers it sees.
        return action.ordinal();
    }

    /**
     * Only back, volume up, volume down, menu and search have native codes. Every other key is
     * reported as the ordinal of KeyCode_Unknow.
     */
    public final static int getJNIKeyEventCode(KeyEvent ev) {
        JNIEnum.KeyCode code = JNIEnum.KeyCode.KeyCode_Unknow;
        switch (ev.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                code = JNIEnum.KeyCode.Keycode_Back;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                code = JNIEnum.KeyCode.KeyCode_Volume_Up;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                code = JNIEnum.KeyCode.KeyCode_Volume_Down;
                break;
            case KeyEvent.KEYCODE_MENU:
                code = JNIEnum.KeyCode.KeyCode_Menu;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                code = JNIEnum.KeyCode.KeyCode_Search;
                break;
            default:
                break;
        }
        return code.ordinal();
    }

    /**
     * Multiple-repeat and any other key action fall through to KeyAction_Unknow.
     */
    public final static int getJNIKeyEventAction(KeyEvent ev) {
        JNIEnum.KeyAction action = JNIEnum.KeyAction.KeyAction_Unknow;
        switch (ev.getAction()) {
            case KeyEvent.ACTION_DOWN:
                action = JNIEnum.KeyAction.KeyAction_Down;
                break;
            case KeyEvent.ACTION_UP:
                action = JNIEnum.KeyAction.KeyAction_Up;
                break;
        }
        return action.ordinal();
    }

    /**
     * True when external storage reports mounted. It is also true when the state check fails but
     * the legacy /flash/ directory exists.
     */
    public final static boolean getSDCardState() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) // 用"/flash/"判断是否有sd卡
                || new File("/flash/").exists();
    }

    /**
     * Decodes as if the source were 240 dpi and scales to the device. At density 2.0 the target is
     * 320 dpi, so a 240-pixel-wide image decodes 320 pixels wide.
     */
    public static BitmapFactory.Options getAPPOptions() {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inDensity = 240;

        DisplayMetrics display = APP.getResources().getDisplayMetrics();
        op.inTargetDensity = (int) (display.density * 160.0f);
        op.inScaled = true;
        return op;
    }

    /**
     * Ignores the Context argument; the vertical dpi from DeviceInfor drives the result. For
     * example, 0.5 in at 320 dpi gives 160.5, truncated to 160.
     */
    public final static int inToPixel(Context context, float in) {
        float ydpi = DeviceInfor.getDensityDpiY();
        return (int) (in * ydpi + 0.5f);
    }

    /**
     * Inverse of inToPixel without rounding. Because this is float division, a ydpi of 0 yields
     * Infinity (or NaN for 0 pixels) rather than an exception.
     */
    public final static float pixelToIn(Context context, int pixel) {
        float ydpi = DeviceInfor.getDensityDpiY();
        return (pixel / ydpi);
    }

    /**
     * Public switch read by getTextureSize. While it is true, sizes pass through unchanged.
     */
    public static boolean mIsNonPowerOfTwo = true;

    /**
     * When power-of-two textures are required, rounds up to the next power of two. For 300 the
     * loop shifts eight times, so n = 256; since 256 < 300, it returns 512. An input of 256 stays
     * 256, and any value up to 1 returns 1.
     */
    public final static int getTextureSize(int value) {
        if (!mIsNonPowerOfTwo) {
            int i = 0;
            int m = value;
            while (m > 1) {
                m = m >> 1;
                i++;
            }
            int n = (1 << i);
            if (n < value)
                n = (n << 1);
            return n;
        } else {
            return value;
        }
    }

    /**
     * Counts sysfs entries named "cpu" followed by one digit, so at most ten are counted. If the
     * directory cannot be listed, listFiles returns null, the resulting exception is caught and 1
     * is reported.
     */
    public final static int getCpuCoreNum() {
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by a single digit number
                if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception e) {
            //Print exception
            e.printStackTrace();
            //Default to return 1 core
            return 1;
        }
    }

    /**
     * Encodes as application/x-www-form-urlencoded, so a space becomes '+' rather than %20. A null
     * input comes back as null.
     */
    public final static String urlEncode(String src) {
        if (src != null) {
            try {
                return URLEncoder.encode(src, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return src;
    }

    /**
     * Truncates to at most maxLen UTF-16 units: ("abcdef", 3) gives "abc" and ("ab", 3) gives
     * "ab". Null and empty strings are returned as they are.
     */
    public final static String getMaxLenStr(String src, int maxLen) {
        if (src == null) {
            return null;
        } else {
            int len = src.length();
            if (len != 0) {
                len = len > maxLen ? maxLen : len;
                src = src.substring(0, len);
            }
        }
        return src;
    }

    /**
     * Returns a byte length, not a character count, scanning two bytes at a time from offset until
     * a pair of zero bytes. Bytes 41 00 42 00 00 00 from offset 0 give 4. With no terminator, it
     * returns the number of bytes scanned to the end.
     */
    public final static int unicodeFromByte(byte[] src, int offset) {
        if (src == null)
            return 0;
        int l = src.length;
        int i = 0;
        for (; i + offset < l; i += 2) {
            if (src[i + offset] == 0 && src[i + 1 + offset] == 0)
                break;
        }
        return i;
    }

    /**
     * Calendar handles month and year rollover, so adding 1 to the last day of a month yields the
     * first of the next month. Negative counts move backward.
     */
    public final static Date getDateByIncreaseDay(Date date, int day) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, day);// 把日期往后增加day天，正数往后推，负数往前移动
        date = calendar.getTime();
        return date;
    }

    /**
     * @param format yyyy/MM/dd HH:mm:ss HH:mm
     */
    public final static String getTimeFormatStr(long timemills, String format) {
        // Creates a new formatter per call in the default locale and time zone, so patterns such
        // as "yyyy/MM/dd HH:mm" reflect the device's local clock.
        return getTimeFormatStr(new Date(timemills), format);
    }

    /**
     * Returns a Date for the given epoch milliseconds. millSec is unboxed, so a null argument
     * throws NullPointerException.
     */
    public static Date transferLongToDate(String dateFormat, Long millSec) {
        new SimpleDateFormat(dateFormat);
        return new Date(millSec);
    }

    /**
     * Returns null for empty input or any parse failure. SimpleDateFormat is lenient by default,
     * so out-of-range fields roll over; for example, month 13 becomes January of the next year.
     */
    public static Date stringToDate(String strTime, String formatType) {
        Date date = null;
        if (!TextUtils.isEmpty(strTime)) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(formatType);
                date = formatter.parse(strTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Uses the default locale and time zone. Unlike stringToDate, it does not catch errors, so a
     * null date or pattern throws to the caller.
     */
    public final static String getTimeFormatStr(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * Date.toGMTString prints in UTC as "d MMM yyyy HH:mm:ss GMT", regardless of the device time
     * zone.
     */
    public final static String getGMTTimeString(long timemills) {
        Date date = new Date(timemills);
        return date.toGMTString();
    }

    /**
     * 把GMT时间转化为毫秒时间
     *
     * @param gmtTime 如：Thu, 18 Aug 2011 05:01:19 GMT_Sun, 06-Nov-94 08:49:37 GMT
     * @throws Exception
     */
    public final static long getMillsTime(String gmtTime) throws Exception {
        // Tries three layouts in order and keeps the first that parses: the asctime-style "EEE MMM
        // d HH:mm:ss yyyy", then the two-digit-year "EEEE, dd-MMM-yy" form, then "EEE, dd MMM yyyy
        // HH:mm:ss zzz". Day and month names are parsed in the default locale.
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "EEE MMM d HH:mm:ss yyyy");
            date = sdf.parse(gmtTime);
        } catch (Exception e) {
        }
        // A failure above only leaves date null, which is what makes the next pattern run.
        if (date == null)
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "EEEE, dd-MMM-yy HH:mm:ss zzz");
                date = sdf.parse(gmtTime);
            } catch (Exception e) {
            }
        if (date == null)
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "EEE, dd MMM yyyy HH:mm:ss zzz");
                date = sdf.parse(gmtTime);
            } catch (Exception e) {
            }
        return date.getTime();
    }

    /**
     * The deprecated Date getters work in local time: getYear counts from 1900 and getMonth from
     * 0, hence the +1900 and +1. Month and day are not zero-padded.
     */
    public final static String getDateStr(Date date) {
        int year = date.getYear() + 1900;
        int month = date.getMonth() + 1;
        int day = date.getDate();
        return year + "年" + month + "月" + day + "日";
    }

    /**
     * Joins the same fields as getDateStr with underscores, again without padding.
     */
    public final static String getDateFormatStr(Date date) {
        int year = date.getYear() + 1900;
        int month = date.getMonth() + 1;
        int day = date.getDate();
        return year + "_" + month + "_" + day;
    }

    /**
     * Hours are not wrapped at 24: 90 gives "01:30" and 1500 gives "25:00".
     */
    @SuppressLint("DefaultLocale")
    public final static String getTimeFormatForMinute(int minute) {
        int hour = minute / 60;
        int min = minute % 60;
        return String.format("%02d:%02d", hour, min);
    }

    /**
     * Chooses the largest unit whose value is at least 1 and formats it with "#.#", which drops a
     * trailing zero. For example, 1536 gives "1.5KB" and 500 gives "500B". Zero or negative sizes
     * give "".
     */
    public final static String getFileSizeFormatStr(long size) {
        String str = "";
        if (size > 0) {
            double sizeTB = size * 1.0 / (1024L * 1024 * 1024 * 1024);
            double sizeGB = size * 1.0 / (1024 * 1024 * 1024);
            double sizeMB = size * 1.0 / (1024 * 1024);
            double sizeKB = size * 1.0 / 1024;
            String temp = "#.#";

            if (sizeTB >= 1) {
                str = new DecimalFormat(temp).format(sizeTB) + "TB";
            } else if (sizeGB >= 1) {
                if (sizeGB > 999) {
                    str = new DecimalFormat(temp).format(sizeTB) + "TB";
                } else {
                    str = new DecimalFormat(temp).format(sizeGB) + "GB";
                }
            } else if (sizeMB >= 1) {
                if (sizeMB > 999) {
                    str = new DecimalFormat(temp).format(sizeGB) + "GB";
                } else {
                    str = new DecimalFormat(temp).format(sizeMB) + "MB";
                }
            } else if (sizeKB >= 1) {
                // Above 999 in a unit, the next larger unit is printed instead. For example,
                // 1,048,000 bytes is 1023.4 KB, so it prints 0.99945 MB, which "#.#" rounds to
                // "1MB".
                if (sizeKB > 999) {
                    str = new DecimalFormat(temp).format(sizeMB) + "MB";
                } else {
                    str = new DecimalFormat(temp).format(sizeKB) + "KB";
                }
            } else {
                str = size + "B";
            }
        }
        return str;
    }

    /**
     * True for any char code from 'A' (65) through 'z' (122) inclusive.
     */
    public final static boolean inWords(char c) {
        return (c >= 'A' && c <= 'z');
    }

    /**
     * Pattern.matches requires the whole string to match. So "12345678901" (1 then ten digits) and
     * "+12345678" (a plus and eight digits) both pass. A null str throws.
     */
    public final static boolean isPhoneNumber(String str) {
        return Pattern.matches(phoneNumberPattern, str);
    }

    /**
     * Fixed 96dp height, rounded with dipToPixelRounded. The width helper below uses 106dp the
     * same way.
     */
    public final static int getThumnailCoverHeight(Context context) {
        return dipToPixelRounded(context, 96);
    }

    public final static int getThumnailCoverWid(Context context) {
        return dipToPixelRounded(context, 106);
    }

    /**
     * Drops empty keys and empty values, sorts keys with String ordering (upper-case before
     * lower-case), and joins the pairs without URL encoding. For example, {b=2, a=1, c=""} gives
     * "a=1&b=2".
     */
    public final static String getSortedParamStr(Map<String, String> param) {
        StringBuilder sb = new StringBuilder();
        List<String> keys = new ArrayList<String>();
        Set<String> keylist = param.keySet();
        for (String key : keylist) {
            if (!TextUtils.isEmpty(key)) {
                keys.add(key);
            }
        }
        Collections.sort(keys);
        boolean once = false;
        for (int i = 0, j = keys.size(); i < j; i++) {
            String key = keys.get(i);
            String value = param.get(key);
            if (!TextUtils.isEmpty(value)) {
                // once suppresses the separator before the first pair, so no leading '&' appears.
                if (!once) {
                    once = true;
                } else {
                    sb.append("&");
                }
                sb.append(key);
                sb.append("=");
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * 将参数值进行URL Encode
     *
     * @param param
     * @return
     */
    public final static String getUrledParamStr(Map<String, String> param) {
        // Keeps map iteration order and skips entries with an empty key or value. Only values are
        // encoded, by the deprecated one-argument encode in the platform default charset, so a
        // space becomes '+'. The trailing '&' is trimmed: {k="a b"} gives "k=a+b", and an empty
        // map gives "".
        StringBuilder temp = new StringBuilder(10);
        temp.setLength(0);
        for (Map.Entry<String, String> entry : param.entrySet()) {
            if (entry != null) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    temp.append(entry.getKey()).append("=")
                            .append(URLEncoder.encode(entry.getValue()))
                            .append("&");
                }
            }
        }
        String result = temp.toString();
        return result.length() < 1 ? "" : result.substring(0,
                result.length() - 1);
    }

    /**
     * 将参数值进行URL Encode
     *
     * @param param
     * @return
     * @Des 过滤掉不想加到连接里的字段
     */
    public final static String getUrledParamStr(Map<String, String> param,
                                                String filterKey) {
        // Same as the overload above, but also skips the entry whose key equals filterKey. A null
        // filterKey excludes nothing, because key.equals(null) is false.
        StringBuilder temp = new StringBuilder(10);
        temp.setLength(0);
        for (Map.Entry<String, String> entry : param.entrySet()) {
            if (entry != null) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)
                        && !key.equals(filterKey)) {
                    temp.append(entry.getKey()).append("=")
                            .append(URLEncoder.encode(entry.getValue()))
                            .append("&");
                }
            }
        }
        String result = temp.toString();
        return result.length() < 1 ? "" : result.substring(0,
                result.length() - 1);
    }

    /**
     * Stores every value via toString, so nested objects and arrays become their JSON text and
     * JSONObject.NULL becomes "null". A null object returns null.
     */
    public static Map<String, String> toMap(JSONObject object)
            throws JSONException {
        if (object == null)
            return null;
        Map<String, String> data = new HashMap<String, String>();
        Iterator ite = object.keys();
        while (ite.hasNext()) {
            String key = ite.next().toString();
            String value = object.get(key).toString();
            data.put(key, value);
        }
        return data;
    }

    /**
     * Strips at most one leading 《 and one trailing 》, each independently: "《书名》" gives "书名", and
     * "《书名" also gives "书名".
     */
    public final static String getClearBookName(String bookName) {
        if (!TextUtils.isEmpty(bookName)) {
            if (bookName.startsWith("\u300a")) {
                bookName = bookName.substring(1);
            }
            if (bookName.endsWith("\u300b")) {
                bookName = bookName.substring(0, bookName.length() - 1);
            }
        }
        return bookName;
    }

    /**
     * 保存Bitmap文件
     */
    public final static boolean saveImage(Bitmap image, String destPath) {
        // Always writes JPEG at quality 100 whatever the extension in destPath, so transparency is
        // lost. On an exception, the partly written file is deleted and false is returned.
        boolean isSaved = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destPath);
            //质量设置为100
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            isSaved = true;
        } catch (Exception e) {
            LOG.E("spy", e.toString());
            File destPathF = new File(destPath);
            if (destPathF.exists()) {
                if (destPathF.isFile()) {
                    destPathF.delete();
                }
            }
            isSaved = false;
        } finally {
            // Flush and close run on both paths. A close failure is only logged and does not
            // change the returned flag.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    LOG.E("spy", e.toString());
                }
            }
        }
        return isSaved;
    }

    /**
     * Fills hsl[0..2] with hue, saturation and lightness, each in 0..1; hue is a fraction of a
     * turn, not degrees, and hsl needs at least 3 slots. For pure red, max is 1 and min is 0, so l
     * = 0.5 and s = 1 / (2 - 1) = 1. Because r is max, h = b_dist - g_dist = 0.
     */
    public final static void rgb2hsl(int rgb, float[] hsl) {
        float r = Color.red(rgb) / 255f;
        float g = Color.green(rgb) / 255f;
        float b = Color.blue(rgb) / 255f;

        float max = Math.max(Math.max(r, g), b);
        float min = Math.min(Math.min(r, g), b);
        float diff = max - min;
        hsl[2] = (max + min) / 2;

        // Equal channels mean a gray, so hue and saturation are 0 and only lightness is set.
        if (diff == 0f) {
            hsl[0] = hsl[1] = 0f;
            return;
        } else {
            if (hsl[2] < 0.5) {
                hsl[1] = diff / (max + min);
            } else {
                hsl[1] = diff / (2 - max - min);
            }
            float r_dist = ((max - r) / 6 + diff / 2) / diff;
            float g_dist = ((max - g) / 6 + diff / 2) / diff;
            float b_dist = ((max - b) / 6 + diff / 2) / diff;
            if (r == max) {
                hsl[0] = b_dist - g_dist;
            } else if (g == max) {
                hsl[0] = 1f / 3f + r_dist - b_dist;
            } else if (b == max) {
                hsl[0] = 2f / 3f + g_dist - r_dist;
            }
            // Hue differences can fall just outside 0..1, so they are wrapped back by one turn.
            if (hsl[0] < 0f) {
                hsl[0] += 1f;
            }
            if (hsl[0] > 1f) {
                hsl[0] -= 1f;
            }
        }
    }

    /**
     * Inverse of rgb2hsl, with h, s and l in 0..1. Channels are truncated, so gray with l = 0.5
     * gives 127. For h 0, s 1, l 0.5: q = 1 and p = 0. Red samples t = 1/3 and gets q = 255. Green
     * samples t = 0 and gets 0. Blue wraps -1/3 to 2/3 and gets p = 0. Alpha is always 255.
     */
    public final static int hsl2rgb(double h, double s, double l) {
        double r, g, b;
        if (s == 0) {
            r = l * 255;
            g = l * 255;
            b = l * 255;
        } else {
            double q = l < 0.5 ? l * (1 + s) : l + s - s * l;
            double p = 2 * l - q;
            r = 255 * hueToRgbChannel(p, q, h + (1d / 3));
            g = 255 * hueToRgbChannel(p, q, h);
            b = 255 * hueToRgbChannel(p, q, h - (1d / 3));
        }
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Wraps t into 0..1 once, then walks the piecewise hue curve. The value rises from p to q
     * below 1/6, stays at q up to 1/2, falls back to p up to 2/3, and stays at p after that.
     */
    private static double hueToRgbChannel(double p, double q, double t) {
        if (t < 0) {
            t += 1d;
        }
        if (t > 1) {
            t -= 1d;
        }
        if (6 * t < 1) {
            return p + (q - p) * 6 * t;
        } else if (2 * t < 1) {
            return q;
        } else if (3 * t < 2) {
            return p + (q - p) * 6 * (2d / 3d - t);
        } else {
            return p;
        }
    }

    /**
     * 保存图片流到文件
     */
    public final static boolean saveImage(InputStream in, String destPath,
                                          boolean isRecyle) {
        // Returns false for an empty path or a null stream. Otherwise success means FILE.copy
        // returned a non-negative value.
        return !(TextUtils.isEmpty(destPath) || in == null)
                && FILE.copy(in, destPath) >= 0;
    }

    /**
     * Writes one XML-style element per call, using the platform default charset. A null value
     * writes nothing at all, so the key is absent from the output.
     */
    public final static void saveSetting(OutputStream out, String key,
                                         String value) throws IOException {
        if (value != null) {
            String line = String.format("<string name=\"%s\">%s</string>\n",
                    key, value);
            out.write(line.getBytes());
        }
    }

    /**
     * Writes an integer element with the value in an attribute; for example, key "size" with 12
     * gives <int name="size" value="12" />.
     */
    public final static void saveSetting(OutputStream out, String key, int value)
            throws IOException {
        String line = String.format("<int name=\"%s\" value=\"%d\" />\n", key,
                value);
        out.write(line.getBytes());
    }

    /**
     * %f prints six decimals in the default locale. So 1.5 becomes "1.500000", or "1,500000" in
     * locales that use a comma as the decimal separator.
     */
    public final static void saveSetting(OutputStream out, String key,
                                         float value) throws IOException {
        String line = String.format("<float name=\"%s\" value=\"%f\" />\n",
                key, value);
        out.write(line.getBytes());
    }

    public final static void saveSetting(OutputStream out, String key,
                                         boolean value) throws IOException {
        String line = String.format("<boolean name=\"%s\" value=\"%s\" />\n",
                key, value ? "true" : "false");
        out.write(line.getBytes());
    }

    /**
     * If the key was stored as a String, getInt throws ClassCastException and the text is parsed
     * instead. A non-numeric string then throws NumberFormatException to the caller.
     */
    public final static int getIntValue(SharedPreferences from, String key,
                                        int defaultValue) {
        int i;
        try {
            i = from.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            i = Integer.parseInt(from.getString(key,
                    String.valueOf(defaultValue)));
        }
        return i;
    }

    /**
     * Mirror of getIntValue: a key stored as an int is read as an int and turned into text. That
     * branch requires defaultValue to parse as an int.
     */
    public final static String getStrValue(SharedPreferences from, String key,
                                           String defaultValue) {
        String ret = null;
        try {
            ret = from.getString(key, defaultValue);
        } catch (ClassCastException e) {
            ret = String.valueOf(from.getInt(key,
                    Integer.parseInt(defaultValue)));
        }
        return ret;
    }

    /**
     * commit() writes to disk synchronously and blocks the calling thread until done. A null
     * SharedPreferences is ignored. The other three overloads behave the same way for their types.
     */
    @SuppressLint("ApplySharedPref")
    public final static void setSetting(SharedPreferences to, String key,
                                        int size) {
        if (to != null) {
            SharedPreferences.Editor editor = to.edit();
            editor.putInt(key, size);
            editor.commit();
        }
    }

    @SuppressLint("ApplySharedPref")
    public final static void setSetting(SharedPreferences to, String key,
                                        String value) {
        if (to != null) {
            SharedPreferences.Editor editor = to.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    @SuppressLint("ApplySharedPref")
    public final static void setSetting(SharedPreferences to, String key,
                                        boolean value) {
        if (to != null) {
            SharedPreferences.Editor editor = to.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    @SuppressLint("ApplySharedPref")
    public final static void setSetting(SharedPreferences to, String key,
                                        float value) {
        if (to != null) {
            SharedPreferences.Editor editor = to.edit();
            editor.putFloat(key, value);
            editor.commit();
        }
    }

    /**
     * Reads little-endian: bytes 34 12 give 0x1234. Positions that the read leaves unfilled remain
     * zero, since the buffer starts zeroed.
     */
    public final static short readShort(RandomAccessFile raf) throws IOException {
        byte[] tmp = new byte[2];
        int mBufPos = 0;
        raf.read(tmp, 0, 2);

        int nextPos = 0;
        int v = 0;
        v |= (tmp[mBufPos++] & 0xff);
        nextPos = mBufPos;
        v |= ((tmp[mBufPos++] & 0xff) << 8);
        return (short) v;
    }

    /**
     * Reads a little-endian 32-bit value: bytes 78 56 34 12 give 0x12345678. A last byte of 0x80
     * or more produces a negative int.
     */
    public final static int readInt(InputStream in) throws IOException {
        byte[] tmp = new byte[4];
        int mBufPos = 0;
        in.read(tmp, 0, 4);

        int nextPos = 0;
        int v = 0;
        v |= (tmp[mBufPos++] & 0xff);
        nextPos = mBufPos;
        v |= ((tmp[mBufPos++] & 0xff) << 8);
        v |= ((tmp[mBufPos++] & 0xff) << 16);
        v |= ((tmp[mBufPos++] & 0xff) << 24);
        return v;
    }

    /**
     * Same decoding as the InputStream overload. The file pointer advances by the number of bytes
     * actually read.
     */
    public final static int readInt(RandomAccessFile raf) throws IOException {
        byte[] tmp = new byte[4];
        int mBufPos = 0;
        raf.read(tmp, 0, 4);

        int nextPos = 0;
        int v = 0;
        v |= (tmp[mBufPos++] & 0xff);
        nextPos = mBufPos;
        v |= ((tmp[mBufPos++] & 0xff) << 8);
        v |= ((tmp[mBufPos++] & 0xff) << 16);
        v |= ((tmp[mBufPos++] & 0xff) << 24);
        return v;
    }

    /**
     * 解压数据
     *
     * @param buffer
     * @param length
     * @return
     */
    public static byte[] unZip(byte[] buffer, int length) {
        // An Inflater with default settings expects zlib-wrapped data, not raw deflate or gzip.
        // Output is collected in 256-byte steps into a growing buffer, and null is returned on a
        // DataFormatException.
        Inflater mInflater = new Inflater();
        mInflater.setInput(buffer, 0, length);
        int BUFFLEN = 256;
        byte[] compressBuffer = new byte[BUFFLEN];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            int readLength = 0;
            while (!mInflater.finished()) {
                int len = mInflater.inflate(compressBuffer, 0, BUFFLEN);
                if (len < 0) {
                    break;
                }
                // Without this check, truncated input would loop forever, since inflate keeps
                // returning 0 once input is exhausted. Partial output is returned instead.
                if (len == 0 && (mInflater.needsInput() || mInflater.needsDictionary())) {
                    break;
                }
                readLength += len;
                baos.write(compressBuffer, 0, len);
            }
            compressBuffer = baos.toByteArray();
        } catch (DataFormatException e) {
            e.printStackTrace();
            compressBuffer = null;
        } finally {
            // end() releases the Inflater's native memory right away, on both the success and
            // failure paths.
            mInflater.end();
            try {
                baos.close();
            } catch (Exception e) {
            }
        }

        return compressBuffer;
    }

    private static Method getOverridePendingTransitionMethod() {
        // Reflective lookup of the public Activity method; returns null when it cannot be found.
        Method ret = null;
        try {
            Class<Activity> c = Activity.class;
            Class[] clz = {int.class, int.class};
            ret = c.getMethod("overridePendingTransition", clz);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * In landscape, passing 0, 0 skips the animation entirely. As with the framework method, the
     * call only affects a transition when made right after startActivity or finish.
     */
    public static void overridePendingTransition(Activity activity, int in, int out) {
        if (activity != null) {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.overridePendingTransition(0, 0);
            } else {
                activity.overridePendingTransition(in, out);
            }
        }
    }

    /**
     * Slides the new screen in from the right, with no exit animation for the old screen. The
     * finish and panel variants below follow the same landscape rule.
     */
    public static void setStartActivitTransition(Activity context) {
        overridePendingTransition(context, R.anim.push_left_in, 0);
    }

    public static void setFinishActivitTransition(Activity context) {
        overridePendingTransition(context, 0, R.anim.push_right_out);
    }

    public static void setActivityPanelTransition(Activity context) {
        overridePendingTransition(context, R.anim.options_panel_enter, R.anim.options_panel_out);
    }

    /**
     * Replacement is literal and case-sensitive; each hit is wrapped in a coloured font tag, with
     * the keyword HTML-escaped. Html.fromHtml parses the rest of content as HTML. An empty keyword
     * skips the replacement.
     */
    public static Spanned searchKeyWords2Html(String content, String keyWords) {        //搜素关键字变色
        if (!keyWords.equals(""))
            content = content.replace(keyWords, "<font color=#e8554d>" + TextUtils.htmlEncode(keyWords) + "</font>");

        return Html.fromHtml(content);
    }

    /**
     * DES加密
     *
     * @param datasource 指定需要加密的内容
     * @param password   指定加密的私钥
     * @return
     */
    public static byte[] desEncrypt(byte[] datasource, String password) {
        // The transformation names only "DES", so mode and padding are the provider's defaults.
        // DESKeySpec uses the first 8 bytes of password.getBytes() and throws for fewer; that
        // exception is caught and yields a null result.
        byte[] ret = null;
        try {
            SecureRandom random = new SecureRandom();
            DESKeySpec desKey = new DESKeySpec(password.getBytes());
            //创建一个密匙工厂，然后用它把DESKeySpec转换成一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);
            //Cipher对象实际完成加密操作
            Cipher cipher = Cipher.getInstance("DES");
            //用密匙初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
            //正式执行加密操作
            ret = cipher.doFinal(datasource);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * DES解密
     *
     * @param src      指定需要解密的内容
     * @param password 指定解密的私钥
     * @return
     */
    public static byte[] desDecrypt(byte[] src, String password) {
        // Mirror of desEncrypt: key and provider defaults must match the encrypting side. When
        // doFinal throws, for example on bad padding, the exception is swallowed without logging
        // and null is returned.
        byte[] ret = null;
        try {
            SecureRandom random = new SecureRandom();
            DESKeySpec desKey = new DESKeySpec(password.getBytes());
            //创建一个密匙工厂，然后用它把DESKeySpec转换成一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);
            //Cipher对象实际完成解密操作
            Cipher cipher = Cipher.getInstance("DES");
            //用密匙初始化Cipher对象
            cipher.init(Cipher.DECRYPT_MODE, securekey, random);
            //正式执行解密操作
            ret = cipher.doFinal(src);
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Default window in milliseconds for inQuickClick(), and for doubleClickFilter when it is
     * given 0.
     */
    public static final long INTERVAL = 500;

    /**
     * Creates dataDir/classes/ as the optimized-dex output folder. The app's class loader is the
     * parent, so the loaded class can resolve app classes. A missing class or a bad path
     * propagates as an exception.
     */
    public static Class<?> loadPlug(Context ctx, String path, String entryCls) throws Exception {
        String cacheDir = ctx.getApplicationInfo().dataDir + "/classes/";
        File file = new File(cacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        //实例化类加载器
        DexClassLoader loader = new DexClassLoader(path, cacheDir, null, ctx
                .getClassLoader());
        //反射获取类
        return loader.loadClass(entryCls);
    }

    /**
     * Returns lower-case "rrggbb" without alpha, each channel padded to two digits: Color.rgb(10,
     * 255, 0) gives "0aff00". Blue is computed before green but appended after it.
     */
    public static String colorToString(int color) {
        String R, B, G;
        StringBuffer sb = new StringBuffer();
        R = Integer.toHexString(Color.red(color));
        R = R.length() < 2 ? ('0' + R) : R;
        B = Integer.toHexString(Color.blue(color));
        B = B.length() < 2 ? ('0' + B) : B;
        G = Integer.toHexString(Color.green(color));
        G = G.length() < 2 ? ('0' + G) : G;
        sb.append(R);
        sb.append(G);
        sb.append(B);
        return sb.toString();
    }

    /**
     * 获取资源数组指定字符串的索引。
     *
     * @param context 上下文
     * @param id      资源数组ID。
     * @param charset 指定的字符串。
     * @return -1 = 未找到，否则返回匹配指定字符串的索引(从0开始)。
     */
    public static int getResArrayIndex(Context context, int id, String charset) {
        // Matches each entry's text case-insensitively. A null charset or a null array gives -1.
        CharSequence[] strings = context.getResources().getTextArray(id);
        if (charset != null && strings != null) {
            for (int i = 0; i < strings.length; i++) {
                if (charset.equalsIgnoreCase(strings[i].toString())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 获取资源数组，指定位置的字符串。
     *
     * @param context 上下文
     * @param id      资源数组ID。
     * @param index   指定的索引(位置，从0)。
     * @return 指定索引的字符串。
     */
    public static String getResArrayValue(Context context, int id, int index) {
        // index must be within the array; otherwise reading the entry throws.
        CharSequence[] strings = context.getResources().getTextArray(id);
        if (strings != null) {
            return strings[index].toString();
        }
        return null;
    }

    /**
     * Returns today's local date as a yyyyMMdd int, so later dates compare numerically greater.
     */
    public static int getCurrDate() {
        return Integer.parseInt(DateFormat.format("yyyyMMdd", new Date()).toString());
    }

    /**
     * 判断是否是json
     *
     * @param content
     * @return 是json :true; 否则为false
     */
    public static boolean isJsonString(String content) {
        // Only JSON objects count. A JSON array, plain text or any parse error gives false after
        // the stack trace is printed.
        boolean isJson = false;
        try {
            JSONObject json = new JSONObject(content);
            if (json != null) {
                isJson = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isJson;
    }

    public static boolean isToday(int data) {
        return getCurrDate() == data;
    }

    /**
     * 以指定时间计算所处范围
     *
     * @param time 需要计算的时间
     * @return TimePassed 所处范围
     */
    public static TimePassed getTimePassed(long time) {
        // Buckets the time elapsed from time to now by upper bounds: 3 hours gives inDay, and 30
        // days gives inYear (a year here is 365 days). A future time gives a negative difference
        // and therefore inMin.
        long minute = 1 * 60 * 1000;
        long now = System.currentTimeMillis();
        long timePassed = now - time;

        if (timePassed < 1 * minute) {
            return TimePassed.inMin;
        } else if (timePassed < 10 * minute) {
            return TimePassed.inTenMin;
        } else if (timePassed < 60 * minute) {
            return TimePassed.inHour;
        } else if (timePassed < 24 * 60 * minute) {
            return TimePassed.inDay;
        } else if (timePassed < 7 * 24 * 60 * minute) {
            return TimePassed.inWeek;
        } else if (timePassed < 365 * 24 * 60 * minute) {
            return TimePassed.inYear;
        } else {
            return TimePassed.outYear;
        }
    }

    /**
     * Gives relative labels for anything under a week. inMonth, inYear and outYear fall to default
     * and print time as "yyyy-MM-dd HH:mm"; that is the only case that reads time.
     */
    public static String getTimeString(TimePassed timePassed, long time) {
        String result = null;
        switch (timePassed) {
            case inMin:
                result = "一分钟内";
                break;
            case inTenMin:
                result = "十分钟内";
                break;
            case inHour:
                result = "一小时内";
                break;
            case inDay:
                result = "一天内";
                break;
            case inWeek:
                result = "一星期内";
                break;
            default:
                result = getTimeFormatStr(time, "yyyy-MM-dd HH:mm");
                break;
        }
        return result;
    }

    /**
     * date is yyyyMMdd. Returns true when adding 2 days to it lands on today.
     */
    public static boolean isBefYesterToday(int date) {
        return getCurrDate() == addDaysToDate(date, 2);
    }

    public static boolean isYesterToday(int date) {
        return getCurrDate() == addDaysToDate(date, 1);
    }

    /**
     * True once 360 or more days have passed since date, comparing yyyyMMdd values.
     */
    public static boolean isYear(int date) {
        return getCurrDate() >= addDaysToDate(date, 360);
    }

    /**
     * Splits yyyyMMdd into year, month and day, subtracting 1 from the month because Calendar
     * months start at 0. It then adds days with Calendar rollover and packs the result back into
     * yyyyMMdd.
     */
    private static int addDaysToDate(int date, int days) {
        Calendar calendar = new GregorianCalendar(date / 10000, date / 100 % 100 - 1, date % 100);
        calendar.add(Calendar.DATE, days);
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Inclusive at both ends.
     */
    public static boolean isRange(int startTime, int endTime, int currTime) {
        if (currTime >= startTime && currTime <= endTime)
            return true;
        else
            return false;
    }

    /**
     * True exactly seven days after date. isMinWeekly below accepts anything up to seven days,
     * including future dates.
     */
    public static boolean isWeekly(int date) {
        return getCurrDate() == addDaysToDate(date, 7);
    }

    public static boolean isMinWeekly(int date) {
        return getCurrDate() <= addDaysToDate(date, 7);
    }

    /**
     * True exactly 30 days after date. isMinMonth accepts anything up to 30 days.
     */
    public static boolean isMonth(int date) {
        return getCurrDate() == addDaysToDate(date, 30);
    }

    public static boolean isMinMonth(int date) {
        return getCurrDate() <= addDaysToDate(date, 30);
    }

    /*以下方法 为简单计算*/
    public static int calculateA2B(Point posA, Point posB) {
        // Euclidean distance truncated to int: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives 1.
        int distX = posA.x - posB.x;
        int distY = posA.y - posB.y;
        return (int) Math.sqrt(distX * distX + distY * distY);
    }

    /**
     * Returns dx/dy, the inverse of the usual slope: A(4,2), B(0,0) gives 2.0. Equal y values
     * yield Infinity, or NaN when the points coincide.
     */
    public static float calculateGradient(Point posA, Point posB) {
        int distX = posA.x - posB.x;
        int distY = posA.y - posB.y;
        return (float) distX / distY;
    }

    /**
     * Solves the affine part of the matrix for the original point, overwriting pointArr in place;
     * perspective entries are ignored. With scale 2 and translation 10, x' = 2x + 10 maps back to
     * x = (x' - 10) / 2. A singular matrix gives Infinity or NaN.
     */
    public static void reverseMapPoints(Matrix matrix, float[] pointArr) {
        float[] sourceValues = new float[9];
        matrix.getValues(sourceValues);
        float scaleX = sourceValues[Matrix.MSCALE_X];
        float skewX = sourceValues[Matrix.MSKEW_X];
        float transX = sourceValues[Matrix.MTRANS_X];
        float skewY = sourceValues[Matrix.MSKEW_Y];
        float scaleY = sourceValues[Matrix.MSCALE_Y];
        float transY = sourceValues[Matrix.MTRANS_Y];

        float xPrime = pointArr[0];
        float yPrime = pointArr[1];

        float x = xPrime * scaleY - yPrime * skewX;
        x -= transX * scaleY;
        x += skewX * transY;

        float y = xPrime * skewY - yPrime * scaleX;
        y += scaleX * transY;
        y -= transX * skewY;

        // Both divisions use the determinant scaleX * scaleY - skewX * skewY. The sign is flipped
        // for y to match how y was accumulated above.
        x /= scaleX * scaleY - skewX * skewY;
        y /= skewX * skewY - scaleX * scaleY;

        pointArr[0] = x;
        pointArr[1] = y;
    }

    /**
     * Rounds half up instead of applying spToPixel's +1 bias: 14sp at scaledDensity 3.0 gives 42.
     */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    //needRecycle为true时，压缩后回收bmp
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        // Uses JPEG at quality 100, so alpha is dropped. recycle runs only after compress has
        // finished, and the caller must not draw bmp afterwards.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up both the method and the LAYER_TYPE_SOFTWARE constant reflectively. Any failure is
     * only logged, and the view keeps its layer type.
     */
    public static final void closeHardwareAccelerated(View view) {
        try {
            Method methodsetLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);
            if (methodsetLayerType != null) {
                methodsetLayerType.invoke(view, android.view.View.class.getField("LAYER_TYPE_SOFTWARE").getInt(null), null);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hardware counterpart of closeHardwareAccelerated, with the same reflective lookup and the
     * same logging on failure.
     */
    public static final void OpenHardwareAccelerated(View view) {
        try {
            Method methodsetLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);
            if (methodsetLayerType != null) {
                methodsetLayerType.invoke(view, android.view.View.class.getField("LAYER_TYPE_HARDWARE").getInt(null), null);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 按fraction在两个ARGB颜色之间插值
    public static int getColor(float fraction, int startValue, int endValue) {
        // Interpolates each channel separately with truncation, so no carry crosses channels:
        // 0x00000000 to 0xFF0000FF at 0.5 gives 0x7F00007F. Fraction 0 returns startValue and
        // fraction 1 returns endValue.
        int startA = (startValue >> 24) & 0xff;
        int startR = (startValue >> 16) & 0xff;
        int startG = (startValue >> 8) & 0xff;
        int startB = startValue & 0xff;

        int endA = (endValue >> 24) & 0xff;
        int endR = (endValue >> 16) & 0xff;
        int endG = (endValue >> 8) & 0xff;
        int endB = endValue & 0xff;

        return (((int) ((endA - startA) * fraction) + startA) << 24)
                | (((int) ((endR - startR) * fraction) + startR) << 16)
                | (((int) ((endG - startG) * fraction) + startG) << 8)
                | ((int) ((endB - startB) * fraction) + startB);
    }

    /**
     * Scales only the alpha byte: 0x80FF0000 at 0.5 gives 0x40FF0000.
     */
    public static int getAlphaColor(float fraction, int value) {
        int endA = (int) (((value >> 24) & 0xff) * fraction);
        int endR = (value >> 16) & 0xff;
        int endG = (value >> 8) & 0xff;
        int endB = value & 0xff;
        return (endA << 24) | (endR << 16) | (endG << 8) | endB;
    }

    /**
     * A reference or string value, such as a colour file, is loaded through getColor(resourceId),
     * and an inline colour is taken from data. Anything else, or a null context, gives 0, which is
     * transparent.
     */
    public static int getColorFromAttribute(Context themeCtx, int attrId) {
        int color = 0;
        TypedValue typedValue = new TypedValue();
        if (themeCtx != null) {
            Resources.Theme theme = themeCtx.getTheme();
            if (theme != null) {
                theme.resolveAttribute(attrId, typedValue, true);
            }
            int valueType = typedValue.type;
            if (valueType == TypedValue.TYPE_REFERENCE || valueType == TypedValue.TYPE_STRING) {
                color = themeCtx.getResources().getColor(typedValue.resourceId);
            } else if (valueType >= TypedValue.TYPE_FIRST_COLOR_INT && valueType <= TypedValue.TYPE_LAST_COLOR_INT) {
                color = typedValue.data;
            }
        }
        return color;
    }

    /**
     * Convenience form with no switch and no permission callbacks.
     */
    public static final boolean changeProtectEyesMIUILocal(boolean isEnable) {
        return changeProtectEyesMIUILocal(null, isEnable, null, null);
    }

    /**
     * Routing order matters: isMIUI on API 19+, then isFlyme on API 18+, then the runtime
     * overlay-permission path, else a direct change. Only the vendor branches can return false,
     * which means protect-eyes was left off and a settings dialog was shown.
     */
    public static final boolean changeProtectEyesMIUILocal(PreferenceSwitch preferenceSwitch, boolean isEnable,
                                                           Runnable okRunnable, Runnable cancelRunnale) {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= 19 && isMIUI()) {
            String title = APP.getString(R.string.setting_miui_open_protect_eyes_title);
            String msg = APP.getString(R.string.setting_miui_open_protect_eyes_text);
            ret = checkProtectEyesPermissionLocal(preferenceSwitch, isEnable, title, msg);
        } else if (Build.VERSION.SDK_INT >= 18 && isFlyme()) {
            String title = APP.getString(R.string.setting_flyme_open_protect_eyes_title);
            String msg = APP.getString(R.string.setting_flyme_open_protect_eyes_text);
            ret = checkProtectEyesPermissionLocal(preferenceSwitch, isEnable, title, msg);
        } else if (PermissionUtils.isRuntimePermissionNeeded()) {
            updateProtectEyes(APP.getCurrActivity(), isEnable, true, okRunnable, cancelRunnale);
        } else {
            changeProtectEyes(isEnable);
        }
        return ret;
    }

    // 未获得悬浮窗权限时弹窗引导去设置页，返回false表示护眼未开启
    private static boolean checkProtectEyesPermissionLocal(PreferenceSwitch preferenceSwitch, boolean isEnable,
                                                           String dialogTitle, String dialogMsg) {
        boolean ret = true;
        // The "is_onpen_protect_eyes" flag records that the user was already sent to settings. It
        // is cleared here when permission is still missing, so the dialog comes back next time.
        boolean isOpenProtectEyes = SPHelperTemp.getInstance().getBoolean("is_onpen_protect_eyes", false);
        if (isOpenProtectEyes && isEnable && !hasFloatWindowPermission()) {
            SPHelperTemp.getInstance().setBoolean("is_onpen_protect_eyes", false);
            isOpenProtectEyes = false;
        }
        // First request: the flag is false, so the filter is turned off quietly and the user is
        // asked. Choosing settings sets the flag. A later request with the flag set and permission
        // present enables the filter.
        if (!isOpenProtectEyes) {
            changeProtectEyes(false, false);
            ret = false;
            // Keeps a second request from stacking another dialog while one is already up.
            if (isProtectEyesDialogShowing) {
                return ret;
            }
            isProtectEyesDialogShowing = true;
            APP.showDialog(dialogTitle, dialogMsg, R.array.go_setting, new IDefaultFooterListener() {
                @Override
                public void onEvent(int event, Object extInfo) {
                    isProtectEyesDialogShowing = false;
                    // Any event other than 1 opens this app's system detail page and marks the
                    // user as sent there. Event 1 only closes the dialog.
                    if (1 != event) {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", APP.getPackageName(), null));
                        APP.startActivity(intent);
                        SPHelperTemp.getInstance().setBoolean("is_onpen_protect_eyes", true);
                    }
                }
            }, true);
        } else {
            changeProtectEyes(isEnable);
        }
        return ret;
    }

    public static final void changeProtectEyesMIUI(boolean isEnable) {
        changeProtectEyesMIUI(isEnable, null, null);
    }

    /**
     * Same routing as changeProtectEyesMIUILocal, but without a result and without the
     * duplicate-dialog guard, so repeated calls can show several dialogs.
     */
    public static final void changeProtectEyesMIUI(boolean isEnable, Runnable okRunnable, Runnable cancelRunnale) {
        if (Build.VERSION.SDK_INT >= 19 && isMIUI()) {
            String title = APP.getString(R.string.setting_miui_open_protect_eyes_title);
            String msg = APP.getString(R.string.setting_miui_open_protect_eyes_text);
            checkProtectEyesPermission(isEnable, title, msg);
        } else if (Build.VERSION.SDK_INT >= 18 && isFlyme()) {
            String title = APP.getString(R.string.setting_flyme_open_protect_eyes_title);
            String msg = APP.getString(R.string.setting_flyme_open_protect_eyes_text);
            checkProtectEyesPermission(isEnable, title, msg);
        } else if (PermissionUtils.isRuntimePermissionNeeded()) {
            updateProtectEyes(APP.getCurrActivity(), isEnable, true, okRunnable, cancelRunnale);
        } else {
            changeProtectEyes(isEnable);
        }
    }

    private static void checkProtectEyesPermission(boolean isEnable, String dialogTitle, String dialogMsg) {
        boolean isOpenProtectEyes = SPHelperTemp.getInstance().getBoolean("is_onpen_protect_eyes", false);
        // Same flag reset as the Local variant: a stale "sent to settings" mark is cleared when
        // the permission is still absent.
        if (isOpenProtectEyes && isEnable && !hasFloatWindowPermission()) {
            SPHelperTemp.getInstance().setBoolean("is_onpen_protect_eyes", false);
            isOpenProtectEyes = false;
        }
        if (!isOpenProtectEyes) {
            changeProtectEyes(false, false);
            APP.showDialog(dialogTitle, dialogMsg, R.array.go_setting, new IDefaultFooterListener() {
                @Override
                public void onEvent(int event, Object extInfo) {
                    if (1 != event) {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", APP.getPackageName(), null));
                        APP.startActivity(intent);
                        SPHelperTemp.getInstance().setBoolean("is_onpen_protect_eyes", true);
                    }
                }
            }, true);
        } else {
            changeProtectEyes(isEnable);
        }
    }

    // 通过AppOpsManager检查悬浮窗权限(op 24)
    private static boolean hasFloatWindowPermission() {
        // Calls the hidden checkOp through reflection and treats mode 0
        // (AppOpsManager.MODE_ALLOWED) as granted. Below API 19, or when reflection fails, it
        // reports true. Outside a binder call, Binder.getCallingUid() is this process's own uid.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                Context context = APP.getAppContext();
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                Class<AppOpsManager> clazz = AppOpsManager.class;
                Method method = clazz.getDeclaredMethod("checkOp", int.class, int.class, String.class);
                return ((Integer) method.invoke(manager, 24, Binder.getCallingUid(),
                        context.getPackageName())) == 0;
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Shows the start or stop toast.
     */
    public static final void changeProtectEyes(boolean isEnable) {
        changeProtectEyes(isEnable, true);
    }

    /**
     * Starts or stops the service only when the request differs from the stored mProtectEyes, so
     * repeat calls do not restart it. The config is written every time.
     */
    public static final void changeProtectEyes(boolean isEnable, boolean isShowToast) {
        if (isEnable != ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            if (isEnable) {
                ScreenFilterService.startFilterService(APP.getAppContext());
                if (isShowToast) {
                    APP.showToast(R.string.eyes_protect_start_title);
                }
            } else {
                ScreenFilterService.stopFilterService(APP.getAppContext());
                if (isShowToast) {
                    APP.showToast(R.string.eyes_protect_stop_title);
                }
            }
        }
        ConfigMgr.getInstance().getReadConfig().changeProtectEyes(isEnable);
    }

    public static final void updateProtectEyes(Context context, boolean isEnable, boolean isShowToast,
                                               Runnable okRunnable, Runnable cancelRunnale) {
        // Turning off needs no permission. Turning on goes ahead only when
        // requestOverlayPermission returns true; otherwise nothing changes here, and the runnables
        // are left with PermissionUtils.
        if (!isEnable || PermissionUtils.requestOverlayPermission(context, okRunnable, cancelRunnale)) {
            changeProtectEyes(isEnable, isShowToast);
        }
    }

    /**
     * Reads the framework status_bar_height dimen once and caches it. If the dimen is missing, the
     * cache stays 0 and the lookup repeats on the next call.
     */
    public static int getStatusBarHeight() {
        if (statusBarHeight <= 0) {
            int resourceId = APP.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = APP.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    /**
     * Returns frame.top of the visible window area. That equals the status bar height only while
     * the bar covers the top; it is 0 in fullscreen or for a null activity.
     */
    public static final int getStatusBarHeight(Activity activity) {
        int height = 0;
        if (activity != null) {
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            height = frame.top;
        }
        return height;
    }

    /**
     * Height of the visible window area, which excludes the status bar and any area covered by the
     * soft keyboard.
     */
    public static final int getDialogShowHeight(Activity activity) {
        int showHeight = 0;
        if (activity != null) {
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            showHeight = frame.bottom - frame.top;
        }
        return showHeight;
    }

    public static String getBookChapTmpDownloadURL(int bookid, int chap) {
        // An unconfigured base URL gives "" rather than a partial link. The base must already
        // carry a query, since parameters are appended starting with '&'.
        if (TextUtils.isEmpty(URL.BOOK_CHAP_DOWNLOAD_URL_TMP)) {
            return "";
        }
        return URL.BOOK_CHAP_DOWNLOAD_URL_TMP + "&bid=" + bookid + "&cid=" + chap;
    }

    public static String getBookChapDownloadURL(int bookid, int chap) {
        // Requests a one-chapter range by sending chap as both the start and the end.
        if (TextUtils.isEmpty(URL.BOOK_CHAP_DOWNLOAD_URL)) {
            return "";
        }
        return URL.BOOK_CHAP_DOWNLOAD_URL + "&ebk2_offset=0&bid=" + bookid + "&startChapID=" + chap + "&endChapID="
                + chap;
    }

    /**
     * True when both instants fall on the same local calendar day; neither needs to be today.
     */
    public static boolean compareToday(long milliseconds, long afterMilliseconds) {
        Date date = new Date(milliseconds);
        Date afterDate = new Date(afterMilliseconds);
        return date.getYear() == afterDate.getYear() && date.getDate() == afterDate.getDate()
                && date.getMonth() == afterDate.getMonth();
    }

    /**
     * Same yyyyMMdd integer as getCurrDate, but for any instant.
     */
    public static int getyyyyMMdd(long milliseconds) {
        return Integer.parseInt(DateFormat.format("yyyyMMdd", milliseconds).toString());
    }

    public static String getyyyy_MM_dd(long milliseconds) {
        return DateFormat.format("yyyy-MM-dd", milliseconds).toString();
    }

    public static String getyyyy_MM_dd_HH_mm_ss(long milliseconds) {
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", milliseconds).toString();
    }

    /**
     * Hours are not padded while minutes are, so 9:05 prints "9:05".
     */
    public static String getHH_mm(long milliseconds) {
        Date date = new Date(milliseconds);
        int minutes = date.getMinutes();
        return new StringBuilder().append(date.getHours()).append(":")
                .append(minutes < 10 ? "0" + minutes : String.valueOf(minutes)).toString();
    }

    /**
     * Reads FLAG_DEBUGGABLE from the installed ApplicationInfo.
     */
    public static boolean isApkDebugable(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Creates missing parent directories and replaces the whole file with info in the platform
     * default charset. Returns false when opening or writing fails.
     */
    public static boolean writeString(String filePath, String info) {
        File file = new File(filePath);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        FileOutputStream out = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            out = new FileOutputStream(file);
            out.write(info.getBytes());
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    /**
     * Returns null for an empty path, a missing file, a directory or a read error. The content is
     * decoded as UTF-8.
     */
    public static String readString(String filePath) {
        String s = null;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                try {
                    s = readString(new FileInputStream(file));
                } catch (IOException e) {
                }
            }
        }
        return s;
    }

    /**
     * Reads to the end of the stream in 2048-char chunks, decoding UTF-8. The caller keeps
     * ownership of is and must close it.
     */
    public static String readString(InputStream is) throws IOException {
        char[] buf = new char[2048];
        Reader r = new InputStreamReader(is, "UTF-8");
        StringBuilder s = new StringBuilder();
        while (true) {
            int n = r.read(buf);
            if (n < 0) {
                break;
            }
            s.append(buf, 0, n);
        }
        return s.toString();
    }

    /**
     * Returns null for a missing or empty file or any error. The bytes are decoded as UTF-8 only
     * after the whole file is read, so multibyte characters split across chunks stay intact.
     */
    public static String readJson(String filePath) {
        String result = null;
        try {
            File file = new File(filePath);
            if (file != null && file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int length;
                while ((length = fis.read(buffer, 0, 1024)) > 0) {
                    baos.write(buffer, 0, length);
                }
                if (baos.size() > 0) {
                    result = new String(baos.toByteArray(), "UTF-8");
                }
                fis.close();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * which 0 is the least significant byte: (0x12345678, 1) gives 0x56.
     */
    public static byte byteOfInt(int value, int which) {
        int shift = which * 8;
        return (byte) (value >> shift);
    }

    /**
     * The least significant byte of value becomes the first octet. Only an illegal length makes
     * getByAddress throw, and four bytes is a legal length.
     */
    public static InetAddress intToInet(int value) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = byteOfInt(value, i);
        }
        InetAddress address = null;
        try {
            address = InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
        }
        return address;
    }

    /**
     * Absolute comparison: 1.0000005f and 1.0f compare equal here, while 1.00001f and 1.0f do not.
     */
    public static boolean floatEquals(float src, float des) {
        float x = src - des;
        return x >= -floatEpsilon && x <= floatEpsilon;
    }

    /**
     * Shared arrays returned directly by the determin*Position methods. A caller that keeps the
     * reference sees later overwrites.
     */
    public static int[] position1 = new int[2];
    public static int[] position2 = new int[2];

    /**
     * Returns a fresh array on each call. y is moved up by the menu header height, so coordinates
     * start below the header.
     */
    public final static int[] determinPositionInWindow(View v) {
        int[] postion = new int[2];
        v.getLocationInWindow(postion);
        postion[1] = postion[1] - IMenu.MENU_HEAD_HEI;
        return postion;
    }

    /**
     * Overwrites the shared position1 on every call and shifts it by the cover's paddings and
     * offset. A null view returns the previous contents unchanged.
     */
    public final static int[] determinFirstPosition(BookImageView img) {
        if (img == null) {
            return position1;
        }
        img.getLocationInWindow(position1);
        // 顶部按钮的高度不计算进坐标中
        position1[1] = position1[1] + BookImageView.baseOffsetY + BookImageView.TOP_PADDING - IMenu.MENU_HEAD_HEI;
        position1[0] = position1[0] + BookImageView.LEFT_PADDING;
        return position1;
    }

    /**
     * Computed only once: after x becomes non-zero, the cached array is returned.
     * determinFirstPosition must run first, because distance reads position1. Unlike the first
     * position, y gets no offset here.
     */
    public final static int[] determinSecondPosition(BookImageView img) {
        if (img == null) {
            return position2;
        }
        if (position2[0] != 0) {
            return position2;
        }
        img.getLocationInWindow(position2);
        position2[0] = position2[0] + BookImageView.LEFT_PADDING;
        distance = position2[0] - position1[0] - BookImageView.viewWidth;
        return position2;
    }

    /**
     * Starting at -1 makes the first call's difference huge, so the first click is never reported
     * as quick.
     */
    private static long lastClickTime = -1L;

    public static boolean inQuickClick() {
        return inQuickClick(INTERVAL);
    }

    /**
     * True when the previous call was within duration, and every call moves the timestamp. Calls
     * at 1000, 1300 and 1900 ms give false, true (300 < 500), then false (600). Two calls in the
     * same millisecond give false, because the difference must be above 0.
     */
    public static boolean inQuickClick(long duration) {
        boolean inQuickClick = System.currentTimeMillis() - lastClickTime > 0 &&
                System.currentTimeMillis() - lastClickTime < duration;
        lastClickTime = System.currentTimeMillis();
        return inQuickClick;
    }

    /**
     * Makes the next inQuickClick within the window report true, as if a click had just happened.
     */
    public static void resetLastClickTime() {
        lastClickTime = System.currentTimeMillis();
    }

    /**
     * Checks StorageUtil.isSdcardAvailable before hasEnoughFreeSpace. Returns true when one of the
     * two warning toasts was shown.
     */
    public static boolean toastSdcard() {
        boolean toasted = false;
        if (!StorageUtil.isSdcardAvailable()) {
            toasted = true;
            ToastHelper.showStringResource(R.string.tip_sdcard_error);
        } else if (!StorageUtil.hasEnoughFreeSpace()) {
            toasted = true;
            ToastHelper.showStringResource(R.string.storage_not_min_freeSpcae);
        }
        return toasted;
    }

    /**
     * Multiplies R, G and B by about 0.4 and leaves alpha unchanged; getNightColor applies the
     * same factor to single colours.
     */
    public static ColorMatrixColorFilter getNightModeColorFilter() {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.set(new float[]{
                0.39999998f, 0, 0, 0, 0,
                0, 0.39999998f, 0, 0, 0,
                0, 0, 0.39999998f, 0, 0,
                0, 0, 0, 1, 0});
        return new ColorMatrixColorFilter(colorMatrix);
    }

    //系统属性
    public static String getSystemProperty(String propName) {
        // Runs the getprop command and returns its first output line. An unset property prints an
        // empty line, which isMIUI and isFlyme treat as absent. An IOException gives null.
        String line;
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 4096);
            line = input.readLine();
            input.close();
        } catch (java.io.IOException ex) {
            line = null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                    input = null;
                } catch (IOException e) {
                }
            }
        }
        return line;
    }

    /**
     * 构建卸载后打开浏览器上报卸载信息的命令参数
     *
     * @param hasBrowser 是否指定默认浏览器
     * @param unisntInfo 卸载信息
     * @return
     */
    public static final String getUninstallCmd(boolean hasBrowser, String unisntInfo) {
        // Builds arguments in the form the am start command accepts: an optional -n component, the
        // -a VIEW action, and -d with the info Base64-encoded and then URL-encoded. The quotes are
        // backslash-escaped for embedding in another quoted shell string.
        String browserStr = "";
        // 卸载后拉取卸载信息接口
        String URL_UNINSTALL_INFO_UPLOAD = URL.URL_UNINSTALL_INFO_UPLOAD + urlEncode(BASE64.encode(unisntInfo.getBytes()));
        String result = "";
        // 指定打开默认浏览器
        if (hasBrowser) {
            browserStr += "-n com.android.browser/com.android.browser.BrowserActivity ";
        }
        // 传入连接
        result = browserStr + "-a android.intent.action.VIEW -d \\\"" + URL_UNINSTALL_INFO_UPLOAD + "\\\"";
        return result;
    }

    /**
     * Sets the accessibility label on view; a null view is ignored.
     */
    public static void setContentDesc(View view, CharSequence charSequence) {
        if (view != null) {
            view.setContentDescription(charSequence);
        }
    }

    /**
     * pref must be a PreferenceSwitch, otherwise the cast throws. The label goes on its switch
     * button.
     */
    public static void setContentDesc(Preference pref, CharSequence charSequence) {
        if (pref != null) {
            final PreferenceSwitch preferenceSwitch = (PreferenceSwitch) pref;
            SwitchCompat button = preferenceSwitch.getSwitchButton();
            if (button != null) {
                button.setContentDescription(charSequence);
            }
        }
    }

    /**
     * Lazily resolved Display.getRealMetrics, reused by getBottomStatusHeight so that, once it
     * succeeds, the reflection runs only once.
     */
    static private Method realMetricsMethod = null;

    /**
     * Compares the app-visible height with the hidden getRawHeight; equal heights mean no
     * navigation bar. If reflection fails, the answer defaults to true.
     */
    public static boolean hasNavigationBar(Context context) {
        boolean result = true;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            int display_heigh = d.getHeight();

            try {
                Method mt = d.getClass().getMethod("getRawHeight");
                mt.setAccessible(true);
                int raw_height = (Integer) mt.invoke(d);
                if (raw_height == display_heigh)
                    result = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the real screen height minus the app's usable height; for example, 1920 real and
     * 1794 usable gives 126. Returns 0 if getRealMetrics cannot be found.
     */
    public static int getBottomStatusHeight(Context context) {
        int totalHeight = 0;
        //如果已经取到了方法, 则不需要再通过反射去取了
        if (realMetricsMethod == null) {
            try {
                Class<?> c = Class.forName("android.view.Display");
                realMetricsMethod = c.getMethod("getRealMetrics", DisplayMetrics.class);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        try {
            if (realMetricsMethod != null) {
                int contentHeight = context.getResources().getDisplayMetrics().heightPixels;

                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();

                realMetricsMethod.invoke(display, displayMetrics);
                int realHeihtPixels = displayMetrics.heightPixels;
                totalHeight = realHeihtPixels - contentHeight;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return totalHeight;
    }

    private static long lastDoubleClickTime;

    /**
     * The window is inclusive: with timeSpace 0, which means INTERVAL, calls exactly 500 ms apart
     * still count as a double click. The first call compares against 0 and so returns false.
     */
    public static boolean doubleClickFilter(long timeSpace) {
        long time = System.currentTimeMillis();
        if (timeSpace == 0)
            timeSpace = INTERVAL;
        boolean isDoubleClick;
        if (time - lastDoubleClickTime <= timeSpace) {
            isDoubleClick = true;
        } else {
            isDoubleClick = false;
        }
        lastDoubleClickTime = time;
        return isDoubleClick;
    }

    /**
     * 检查类h（包括its super classes）是否拥有指定的名为fieldName的成员变量
     * @param  h 类，查询从此开始
     * @param  fieldName 变量名
     * @return 指定的变量
     */
    public static Field getFieldInClass(Class h, String fieldName) {
        // Walks from h up through its superclasses and returns the first declared field with that
        // name, made accessible, so a subclass field shadows a parent one. Returns null when none
        // exists.
        if (h == null) return null;
        Field field = null;
        Class classFrom = h;
        while (field == null && classFrom != null) {
            try {
                field = classFrom.getDeclaredField(fieldName);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Exception e) {
            }
            if (field == null) {
                classFrom = classFrom.getSuperclass();
            }
        }
        return field;
    }

    /**
     * Does the same superclass walk starting at the object's runtime class, then reads the value.
     * Access errors are logged and give null, just like a missing field.
     */
    public static Object getField(Object paramClass, String paramString) {

        if (paramClass == null) {

            return null;
        }
        Field field = null;
        Object object = null;
        Class classFrom = paramClass.getClass();
        while (field == null && classFrom != null) {
            try {
                field = classFrom.getDeclaredField(paramString);
                if (field != null) {

                    field.setAccessible(true);
                }
            } catch (Exception e) {
            }
            if (field == null) {
                classFrom = classFrom.getSuperclass();
            }
        }
        if (field != null) {
            try {
                object = field.get(paramClass);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * Sets only the first matching field found from the runtime class upward. A type mismatch is
     * caught and logged, and a missing field is reported on standard error.
     */
    public static void setField(Object paramClass, String paramString, Object newClass) {
        if (paramClass == null || TextUtils.isEmpty(paramString)) {
            return;
        }

        Field field = null;
        Class classFrom = paramClass.getClass();

        while (field == null && classFrom != null) {
            try {
                field = classFrom.getDeclaredField(paramString);

                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Throwable e) {
            }
            if (field == null) {
                classFrom = classFrom.getSuperclass();
            }
        }

        if (field != null) {
            try {
                field.set(paramClass, newClass);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            System.err.print(paramString + " is not found in " + paramClass.getClass().getName());
        }
    }

    /**
     * Unlike setField, keeps walking after a match and assigns every same-named field in the
     * hierarchy, including shadowed ones. Failures are silently skipped.
     */
    public static void setFieldAllClass(Object paramClass, String paramString, Object newClass) {
        if (paramClass == null || TextUtils.isEmpty(paramString)) {
            return;
        }

        Field field = null;
        Class classFrom = paramClass.getClass();

        while (classFrom != null) {
            try {
                field = classFrom.getDeclaredField(paramString); // ignore仅仅获取类的申明属性

                if (field != null) {
                    field.setAccessible(true);
                    field.set(paramClass, newClass);
                }
            } catch (Throwable e) {
            }
            classFrom = classFrom.getSuperclass();
        }
    }

    /**
     * Inflates against parent so the correct LayoutParams type is generated, but does not attach.
     * The new view is then inserted at the stub's index, reusing the stub's LayoutParams when it
     * has them.
     */
    public static void replaceView(View viewStub, int layouId) {
        if (viewStub != null) {
            final ViewParent viewParent = viewStub.getParent();
            if (viewParent != null && viewParent instanceof ViewGroup) {
                final ViewGroup parent = (ViewGroup) viewParent;
                final View view = LayoutInflater.from(viewStub.getContext()).inflate(layouId, parent, false);
                int index = parent.indexOfChild(viewStub);
                parent.removeViewInLayout(viewStub);

                final ViewGroup.LayoutParams layoutParams = viewStub.getLayoutParams();
                if (layoutParams != null) {
                    parent.addView(view, index, layoutParams);
                } else {
                    parent.addView(view, index);
                }
            }
        }
    }

    /**
     * Same swap with a prepared view. view must not already have a parent, or addView throws.
     */
    public static void replaceView(View viewStub, View view) {
        if (viewStub != null) {
            final ViewParent viewParent = viewStub.getParent();
            if (viewParent != null && viewParent instanceof ViewGroup) {
                final ViewGroup parent = (ViewGroup) viewParent;
                int index = parent.indexOfChild(viewStub);
                parent.removeViewInLayout(viewStub);

                final ViewGroup.LayoutParams layoutParams = viewStub.getLayoutParams();
                if (layoutParams != null) {
                    parent.addView(view, index, layoutParams);
                } else {
                    parent.addView(view, index);
                }
            }
        }
    }

    /**
     * Reads the whole file, passes the bytes through ZipUtil.gunzip and decodes the result as
     * UTF-8. Any failure deletes the file, so a corrupt cache is not read again. A missing or
     * empty file gives "".
     */
    public static String readGzipData(String path) {
        String result = "";
        File file = new File(path);
        BufferedInputStream bips = null;
        ByteArrayOutputStream baos = null;
        try {
            if (file.exists()) {
                byte[] buffer = new byte[4096];
                bips = new BufferedInputStream(new FileInputStream(file));
                baos = new ByteArrayOutputStream();
                int length;
                while ((length = bips.read(buffer, 0, buffer.length)) > 0) {
                    baos.write(buffer, 0, length);
                }
                if (baos.size() > 0) {
                    buffer = ZipUtil.gunzip(baos.toByteArray());
                    result = new String(buffer, "UTF-8");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (file.exists()) {
                file.delete();
            }
            result = "";
        } finally {
            FILE.close(bips);
            FILE.close(baos);
        }
        return result;
    }

    /**
     * Compresses first and only then deletes the old file, so a compression error leaves the
     * previous file alone; a write error deletes the new one. Data for which StringUtil.isEmpty is
     * true writes nothing.
     */
    public static void saveGzipData(String path, String saveData) {
        if (StringUtil.isEmpty(saveData)) {
            return;
        }
        BufferedOutputStream bops = null;
        File file = new File(path);
        try {
            byte[] data = saveData.getBytes("UTF-8");
            data = ZipUtil.gzip(data);
            if (file.exists()) {
                file.delete();
            }
            if (file.createNewFile()) {
                bops = new BufferedOutputStream(new FileOutputStream(file));
                bops.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (file.exists()) {
                file.delete();
            }
        } finally {
            FILE.close(bops);
        }
    }

    /**
     * Adds '?' or '&' depending on whether a query already exists, without encoding: "a?x=1" plus
     * "y=2" gives "a?x=1&y=2". An empty url gives null.
     */
    public static String pinUrlParam(String url, String param) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (url.indexOf('?') >= 0) {
            url += "&";
        } else {
            url += "?";
        }
        url += param;

        return url;
    }

    /**
     * Group 1 keeps the preceding start, '?' or '&', and every occurrence is replaced: "a?k=1&m=2"
     * with k=3 gives "a?k=3&m=2". quote and quoteReplacement keep regex characters, '$' and '\'
     * literal. A missing key is appended via pinUrlParam.
     */
    public static String replaceUrlParam(String url, String key, String value) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return url;
        }

        Matcher matcher = Pattern.compile("(^|[?&])" + Pattern.quote(key) + "=[^&]*").matcher(url);
        if (matcher.find()) {
            url = matcher.replaceAll("$1" + Matcher.quoteReplacement(key + "=" + value));
        } else {
            String param = key + "=" + value;
            url = pinUrlParam(url, param);
        }

        return url;
    }

    /**
     * Calls the hidden Activity method through reflection; any failure is ignored.
     */
    public static void convertActivityFromTranslucent(Activity activity) {
        try {
            Method method = Activity.class.getDeclaredMethod("convertFromTranslucent");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Throwable t) {
        }
    }

    /**
     * 使activity的背景为透明
     *
     * @param activity
     */
    public static void convertActivityToTranslucent(Activity activity) {
        // Finds the nested listener class by simple name. Below Lollipop it calls the one-argument
        // signature; from Lollipop on, the two-argument one with ActivityOptions. Both are passed
        // nulls, and failures are only logged.
        try {
            // 查找Activity内部的TranslucentConversionListener类
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            final int length = classes.length;
            for (int i = 0; i < length; i++) {
                Class clazz = classes[i];
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }

            Method method = null;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                method = Activity.class.getDeclaredMethod("convertToTranslucent", translucentConversionListenerClazz);
                method.setAccessible(true);
                method.invoke(activity, new Object[]{null});
            } else {
                method = Activity.class.getDeclaredMethod("convertToTranslucent", new Class[]{translucentConversionListenerClazz, ActivityOptions.class});
                method.setAccessible(true);
                method.invoke(activity, null, null);
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * Acts only on API 21 and not on MIUI. instance must be a PopupWindow for the hidden setter to
     * apply; otherwise the error is logged.
     */
    public static void setPopupWindowLayoutType(Object instance, int layoutType) {
        if (Build.VERSION.SDK_INT != 21 || isMIUI()) return;
        try {
            Method method = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", int.class);
            method.setAccessible(true);
            method.invoke(instance, layoutType);
        } catch (Throwable e) {
            LOG.E("setPopupWindowLayoutType", "setPopupWindowLayoutType", e);
        }
    }

    /**
     * 滚动到对齐位置时，按距离计算时长的插值
     *
     * @param t
     * @return
     */
    public static float distanceInfluenceForSnapDuration(float t) {
        // Subtracting 0.5 maps the midpoint to 0, with negative results below it and positive
        // above. The sine of the small scaled angle keeps the curve nearly linear.
        return (float) Math.sin((float) ((t - 0.5f) * 0.4712389167638204));
    }

    /**
     * The first call spawns a getprop process, and later calls read the cached enum. Without
     * locking, two threads may both probe, but they store the same answer.
     */
    public static boolean isMIUI() {
        if (mEMiuiSystemProperty == EMiuiSystemProperty.NONE) {
            String miuiVersion = getSystemProperty("ro.miui.ui.version.name");
            boolean isMIUI = !TextUtils.isEmpty(miuiVersion);
            if (isMIUI) {
                mEMiuiSystemProperty = EMiuiSystemProperty.MIUI;
            } else {
                mEMiuiSystemProperty = EMiuiSystemProperty.OTHER;
            }
        }
        return mEMiuiSystemProperty == EMiuiSystemProperty.MIUI ? true : false;
    }

    public static boolean isFlyme() {
        if (mEFlymeSystemProperty == EFlyMeSystemProperty.NONE) {
            String mFlymePublished = "ro.flyme.published";
            String flymeValue = getSystemProperty(mFlymePublished);
            boolean isFlyme = !TextUtils.isEmpty(flymeValue);
            if (isFlyme) {
                mEFlymeSystemProperty = EFlyMeSystemProperty.FLYME;
            } else {
                mEFlymeSystemProperty = EFlyMeSystemProperty.OTHER;
            }
        }
        return mEFlymeSystemProperty == EFlyMeSystemProperty.FLYME ? true : false;
    }

    /**
     * Public and writable; setting it back to NONE forces isMIUI to probe again.
     */
    public static EMiuiSystemProperty mEMiuiSystemProperty = EMiuiSystemProperty.NONE;

    public static EFlyMeSystemProperty mEFlymeSystemProperty = EFlyMeSystemProperty.NONE;

    /**
     * 限制输入框的最大输入长度。
     *
     * @param editText 输入编辑框。
     * @param mMax     最大输入长度。
     */
    public static void limitInputLength(final TextView editText, final int mMax) {
        // The single filter replaces any filters already on the view. Overflow toasts are
        // rate-limited through toastAllowed, which a handler post re-enables after 1000 ms.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter() {
            boolean toastAllowed = true;

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // keep is the room left after removing the replaced range. With max 10, dest
                // length 8, nothing replaced and 5 chars inserted, keep is 2, so only the first 2
                // source chars are accepted.
                int keep = mMax - (dest.length() - (dend - dstart));
                if (keep <= 0) {
                    if (toastAllowed) {
                        APP.showToast(String.format(APP.getString(R.string.edit_text_max_input_length), mMax));
                        toastAllowed = false;
                        if (APP.getCurrHandler() != null) {
                            APP.getCurrHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    toastAllowed = true;
                                }
                            }, 1000);
                        }
                    }
                    return "";
                } else if (keep >= end - start) {
                    // Returning null tells the framework to accept the source unchanged.
                    return null;
                } else {
                    keep += start;
                    // 禁止在emoji的一半输入
                    if (Character.isHighSurrogate(source.charAt(keep - 1)) && --keep == start) {
                        APP.showToast(String.format(APP.getString(R.string.edit_text_max_input_length), mMax));
                        return "";
                    }
                    return source.subSequence(start, keep);
                }
            }
        };

        editText.setFilters(filters);
    }

    /**
     * Returns the hash code as a decimal string, or "" for null.
     */
    public static String hashCode(Object val) {
        if (val != null) {
            return String.valueOf(val.hashCode());
        }
        return "";
    }

    /**
     * 检查类h（包括its super classes）是否拥有指定名称和参数的方法
     * @param  h 类，查询从此开始
     * @param  fieldName 方法名
     * @return 指定的方法
     */
    public static Method getMethod(Class h, String fieldName, Class... parameterTypes) {
        // Walks superclasses looking for an exact parameter match and returns the first one found,
        // made accessible. Returns null if there is none.
        Method method = null;
        Class classFrom = h;
        while (method == null && classFrom != null) {
            try {
                method = classFrom.getDeclaredMethod(fieldName, parameterTypes);
                if(method != null){
                    method.setAccessible(true);
                }
            } catch (Exception e) {
            }
            if (method == null) {
                classFrom = classFrom.getSuperclass();
            }
        }
        return method;
    }

    /**
     * Tries once immediately; when isRetry is set and that attempt fails, tries once more after
     * 200 ms. Runtime errors are swallowed.
     */
    public static void showInputMethodManagerKeyStore(final View view, boolean isRetry) {
        final InputMethodManager imm = (InputMethodManager) APP.getAppContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null || view == null) return;
        try{
            boolean result = imm.showSoftInput(view , 0);
            if(isRetry && !result) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imm.showSoftInput(view, 0);
                    }
                }, 200);
            }
        }catch (RuntimeException e){}
    }


    //阅读app在前台
    public static boolean isAppOnForeground() {
        // On API 21+ the compared name is a process name, which equals the package name only for
        // the main process.
        String foregroundPackageName ;
        if (Build.VERSION.SDK_INT>=21){
            foregroundPackageName = Util.getForegroundPackageNameAboveSdk21(APP.getAppContext());
        }else{
            foregroundPackageName = Util.getForegroundPackageNameBelowSdk21(APP.getAppContext());
        }
        return !TextUtils.isEmpty(foregroundPackageName) &&
                foregroundPackageName.equals(APP.getAppContext().getPackageName());
    }
    //低于安卓5.0的时候，获取最前台的APP包名
    private static final String getForegroundPackageNameBelowSdk21(Context context) {
        // Takes the base activity of the most recent task. A SecurityException is logged and leads
        // to null.
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = null;
        try {
            taskInfos = am.getRunningTasks(1);
        } catch (SecurityException e) {
            LOG.E(logTag, "getForegroundPackageNameBelowSDK5 error");
        }

        if (taskInfos != null && taskInfos.size() > 0) {
            ComponentName cn = taskInfos.get(0).baseActivity;

            if (cn != null) {
                return cn.getPackageName();
            }
        }

        return null;
    }
    //安卓5.0以上获取最前台的APP包名
    private static final String getForegroundPackageNameAboveSdk21(Context context) {

        // Returns the first process in the list whose importance is visible, foreground, or the
        // literal 150; the list order comes from the system.
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Activity.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> lr = am.getRunningAppProcesses();
            if (lr != null) {
                for (ActivityManager.RunningAppProcessInfo ra : lr) {
                    if ((ra.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                            || (ra.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                            || (ra.importance == 150)) {
                        return ra.processName;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Values of 0 or less give "". Below 100000 the number is returned as is. Below 100,000,000
     * the floored count of ten-thousands gets "W+", so 123456 gives "12W+". Anything larger is
     * capped at "9999W+".
     */
    public static String getFormatNum(int num) {
        if (num <= 0) return "";
        if (num < 100000) {
            return String.valueOf(num);
        } else if (num < 100000000) {
            return (num / 10000) + "W+";
        }
        return "9999W+";
    }

    /**
     * A null or empty collection counts as null. The Map overload follows the same rule.
     */
    public static boolean isNull(Collection collection) {
        if (collection == null || collection.size() == 0) {
            return true;
        }
        return false;
    }

    public static boolean isNull(Map map) {
        if (map == null || map.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Treats empty text and the literal text "null" or "NULL" as missing; other spellings such as
     * "Null" are not matched.
     */
    public static boolean equalsNull(String con) {
        if (TextUtils.isEmpty(con) || con.equals("null") || con.equals("NULL"))
            return true;
        return false;
    }

    // 先用BlurMaskFilter按阴影色绘制内阴影，再叠加原图
    public static Bitmap createShadowBitmap(Bitmap bitmap, float radius, int padding, int shadowTop, int shadowColor) {
        // The output has the input's size. The shadow draw fills (padding, shadowTop)-(targetWid,
        // targetHei), and the sharp image goes over (0,0)-(targetWid, targetHei), with height
        // scaled to keep the aspect ratio. For example, 200x300 with padding 20 gives 180x270,
        // leaving a transparent strip on the right and bottom.
        Bitmap shadowBitmap = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            final int targetWid = bitmap.getWidth() - padding;
            final int targetHei = bitmap.getHeight() * targetWid / bitmap.getWidth();

            shadowBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shadowBitmap);

            final Rect mRectSrc = new Rect(padding, shadowTop, targetWid, targetHei);
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
            paint.setColor(shadowColor);

            paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.INNER));
            canvas.drawBitmap(bitmap, null, mRectSrc, paint);

            paint.setMaskFilter(null);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, targetWid, targetHei), paint);

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        }
        return shadowBitmap;
    }

    /**
     * 禁用无障碍服务。
     * @param context
     */
    public static void disableAccessibility(Context context) {
        // Acts only on API 17, calling the hidden setState(0) on an enabled manager. All failures
        // are ignored.
        int version = Build.VERSION.SDK_INT;
        try {
            if (version == Build.VERSION_CODES.JELLY_BEAN_MR1 && context != null) {
                AccessibilityManager ams = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                if (ams.isEnabled()) {
                    Method setState = ams.getClass().getDeclaredMethod("setState", int.class);
                    setState.setAccessible(true);
                    setState.invoke(ams, 0);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Acts only below API 21 and on the matching brand. When the smart bar is not set to
     * auto-hide, the internal dimen id is read by reflection and converted to pixels. Every other
     * case gives 0.
     */
    public static int getMZSmartBarHeight() {

        if(Build.VERSION.SDK_INT<21) {
            if("Meizu".equals(DeviceInfor.mBrand == null ? Build.BRAND : DeviceInfor.mBrand)){
                try{
                    boolean has_navigation_bar = Settings.System.getInt(APP.getAppContext().getContentResolver(), "mz_smartbar_auto_hide", 0) == 1;
                    if (!has_navigation_bar) {
                        Class<?> c = Class.forName("com.android.internal.R$dimen");
                        Object obj = c.newInstance();
                        Field field = c.getField("mz_action_button_min_height");
                        int height = Integer.parseInt(field.get(obj).toString());
                        return APP.getAppContext().getResources().getDimensionPixelSize(height);
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    /**
     * 通过URI，解析文件真实路径
     * @param uri
     * @return
     */
    public static String parseUriFile(Context mContext, Uri uri) {
        // Requires exactly one row with a non-null _data column. Zero rows, several rows or a
        // missing column all end as null, and the cursor is always closed.
        String localFile = null;
        Cursor cursor = null;
        int anInt = 0;
        try {
            cursor = mContext.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            anInt = cursor != null ? cursor.getCount() : 0;
            if (anInt != 1) {
                if (anInt == 0) {
                    throw new FileNotFoundException("No entry for " + uri);
                }
                throw new FileNotFoundException("Multiple items at " + uri);
            }

            cursor.moveToFirst();
            anInt = cursor.getColumnIndex("_data");
            localFile = anInt >= 0 ? cursor.getString(anInt) : null;
            if (localFile == null) {
                throw new FileNotFoundException("Column _data not found.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(cursor);
        }
        return localFile;
    }

    /**
     * 解析文件真实路径并copy到指定路径下
     * @param uri
     * @return
     */
    public static String parseAndCopyUriFile(Context mContext, Uri uri, String cachePath) {
        // Order: take a temporary read grant, then use the _data path if that file exists, then a
        // cached copy named after _display_name, then a fresh stream copy into cachePath. The
        // grant is revoked on each success path.
        String localPath;
        Cursor cursor = null;
        int anInt = 0;
        try {
            mContext.grantUriPermission(mContext.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            anInt = cursor != null ? cursor.getCount() : 0;
            if (anInt != 1) {
                if (anInt == 0) {
                    throw new FileNotFoundException("No entry for " + uri);
                }
                throw new FileNotFoundException("Multiple items at " + uri);
            }

            cursor.moveToFirst();
            anInt = cursor.getColumnIndex("_data");
            localPath = anInt >= 0 ? cursor.getString(anInt) : null;

            if (FILE.isExist(localPath)) {
                //操作成功，撤销授权
                mContext.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                return localPath;
            }

            anInt = cursor.getColumnIndex("_display_name");
            String fileName = anInt >= 0 ? cursor.getString(anInt) : null;
            if (!TextUtils.isEmpty(fileName)) {
                // 只取文件名，防止目录穿越
                localPath = cachePath + new File(fileName).getName();
            }

            if (FILE.isExist(localPath)) {
                //操作成功，撤销授权
                mContext.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                return localPath;
            }
            InputStream inputStream = mContext.getContentResolver().openInputStream(uri);
            FILE.copy(inputStream, localPath);
            //操作成功，撤销授权
            mContext.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            // Fallback for FileProvider URIs. The first path segment names a root from the
            // provider's XML and the rest is a relative path, so "/name/dir/f.txt" becomes
            // root[name] + "/dir/f.txt". That file is copied into cachePath only once.
            HashMap<String,String> root = getRootFileMap(mContext, uri);
            String pathSegment = uri.getPath();
            String rootPath = root.get(pathSegment.substring(1, pathSegment.indexOf("/", 1)));
            File parseFile = new File(rootPath, pathSegment.substring(pathSegment.indexOf("/", 1)));
            if (parseFile.exists() && parseFile.isFile()) {
                localPath = cachePath + parseFile.getName();
                if (!FILE.isExist(localPath)) {
                    FILE.copy(parseFile.getAbsolutePath(), localPath);
                }
                return localPath;
            }
            return null;
        } finally {
            close(cursor);
        }
        return localPath;
    }

    /**
     * Loads the provider's android.support.FILE_PROVIDER_PATHS meta-data and maps each name
     * attribute to a canonical directory. For app-private dirs, this app's package name is swapped
     * for the provider's so they point at that app. Parse errors are swallowed, leaving a partial
     * map or null.
     */
    public static HashMap<String,String> getRootFileMap(Context mContext, Uri uri) {
        HashMap<String,String> map = null;

        final ProviderInfo info = mContext.getPackageManager().resolveContentProvider(uri.getHost(), PackageManager.GET_META_DATA);
        final XmlResourceParser parser = info.loadXmlMetaData(mContext.getPackageManager(), "android.support.FILE_PROVIDER_PATHS");

        try {
            int type = parser.getEventType();
            while (type != XmlResourceParser.END_DOCUMENT) {
                if (type == XmlResourceParser.START_DOCUMENT) {
                    // The map is created when the document starts, so the puts for the tags below
                    // always have a map to go into.
                    map = new HashMap<>();
                } else if (type == XmlResourceParser.START_TAG) {
                    final String tag = parser.getName();
                    final String attributepath = parser.getAttributeValue(null, "path");
                    final String attributeName = parser.getAttributeValue(null, "name");

                    if ("root-path".equalsIgnoreCase(tag)) {
                        map.put(attributeName, new File("/", attributepath).getCanonicalPath());
                    } else if ("files-path".equalsIgnoreCase(tag)) {
                        map.put(attributeName, new File(mContext.getFilesDir().getAbsolutePath().replace(mContext.getPackageName(), info.applicationInfo.packageName), attributepath).getCanonicalPath());
                    } else if ("cache-path".equalsIgnoreCase(tag)) {
                        map.put(attributeName, new File(mContext.getCacheDir().getAbsolutePath().replace(mContext.getPackageName(), info.applicationInfo.packageName), attributepath).getCanonicalPath());
                    } else if ("external-path".equalsIgnoreCase(tag)) {
                        map.put(attributeName, new File(Environment.getExternalStorageDirectory(), attributepath).getCanonicalPath());
                    } else if ("external-cache-path".equalsIgnoreCase(tag)) {
                        map.put(attributeName, new File(mContext.getExternalCacheDir().getAbsolutePath().replace(mContext.getPackageName(), info.applicationInfo.packageName), attributepath).getCanonicalPath());
                    } else if ("external-files-path".equalsIgnoreCase(tag)) {
                        map.put(attributeName, new File(mContext.getExternalFilesDir(null).getAbsolutePath().replace(mContext.getPackageName(), info.applicationInfo.packageName), attributepath).getCanonicalPath());
                    }
                }
                type = parser.next();
            }
        } catch (Throwable e) {
        }
        return map;
    }

    public static String parseUriByFileProviderRoot(Uri uri) {
        // Drops the first path segment, decodes the rest and resolves it against the filesystem
        // root: "/r/x/a%20b.txt" gives "/x/a b.txt". Any error gives null.
        final String path;
        try{
            String encodedPath = uri.getEncodedPath();
            final int splitIndex = encodedPath.indexOf('/', 1);
            encodedPath = encodedPath.substring(splitIndex + 1);

            final File root = new File("/");
            if (root == null) {
                throw new IllegalArgumentException("Unable to find configured root for " + uri);
            }

            File file = new File(root, Uri.decode(encodedPath));
            try {
                file = file.getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
            }

            if (!file.getPath().startsWith(root.getPath())) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
            path = file.getAbsolutePath();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return path;
    }

    /**
     * Ignores a null cursor; any Throwable from close is printed, not thrown. The two stream
     * overloads below follow the same rule.
     */
    public static void close(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            }catch (Throwable th){
                th.printStackTrace();
            }
        }
    }

    public static void close(InputStream closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }catch (Throwable th){
                th.printStackTrace();
            }
        }
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }catch (Throwable th){
                th.printStackTrace();
            }
        }
    }

    // 返回minList中id不在maxList里的元素
    public static List<IdeaBase> getDifferent(List<IdeaBase> maxList, List<IdeaBase> minList) {
        // An empty maxList returns minList itself, and an empty minList returns maxList itself,
        // not copies. Otherwise the result keeps the items of minList in their order, and
        // duplicate ids are all kept.
        if (maxList == null || maxList.size() == 0) {
            return minList;
        }
        if (minList == null || minList.size() == 0) {
            return maxList;
        }
        List<IdeaBase> returnList = new ArrayList<>();
        Map<String, Integer> idMap = new HashMap<>();
        Map<String, Integer> map = new HashMap<>(maxList.size());
        for (IdeaBase item : maxList) {
            map.put(item.getId(), 1);
        }
        for (IdeaBase item : minList) {
            if (map.get(item.getId()) == null) {
                idMap.put(item.getId(), 1);
            }
        }
        for (int i = 0; i < minList.size(); i++) {
            if (idMap.get(minList.get(i).getId()) != null) {
                returnList.add(minList.get(i));
            }
        }
        return returnList;
    }

    public static void sortServerIdeaBeanList(ArrayList<ServerIdea> arrayList) {
        // Empty topic_id sorts first, then numeric topic_id in descending order: "", "3", "10"
        // becomes "", "10", "3". A non-numeric id throws NumberFormatException out of the sort.
        Collections.sort(arrayList, new Comparator<ServerIdea>() {
            @Override
            public int compare(ServerIdea lhs, ServerIdea rhs) {
                boolean lhsEmpty = TextUtils.isEmpty(lhs.topic_id);
                boolean rhsEmpty = TextUtils.isEmpty(rhs.topic_id);
                if (lhsEmpty || rhsEmpty) {
                    return lhsEmpty == rhsEmpty ? 0 : (lhsEmpty ? -1 : 1);
                }
                int l = Integer.parseInt(lhs.topic_id);
                int r = Integer.parseInt(rhs.topic_id);
                return l < r ? 1 : (l == r ? 0 : -1);
            }
        });
    }

    /**
     * Skips setText when nothing would change. equals compares against the current CharSequence,
     * so styled text with the same characters still counts as different.
     */
    public static void setText(TextView textView, String text) {
        if (text == null) {
            if (!TextUtils.isEmpty(textView.getText())) {
                textView.setText(text);
            }
        } else if (!text.equals(textView.getText())) {
            textView.setText(text);
        }
    }

    /**
     * Copies the asset only when the target file is missing, so an existing file is never
     * replaced. mkdir creates just the last directory level.
     */
    public static void copy(Context myContext, String ASSETS_NAME, String savePath, String saveName) {
        String filename = savePath + saveName;
        File dir = new File(savePath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        try {
            if (!new File(filename).exists()) {
                InputStream is = myContext.getResources().getAssets().open(ASSETS_NAME);
                FileOutputStream fos = new FileOutputStream(filename);
                byte[] buffer = new byte[7168];
                int count;
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the checked drawable's colour filter in place, which affects anything else sharing
     * that instance. By state order, checked wins, then enabled, and a disabled unchecked state
     * matches no entry.
     */
    public static StateListDrawable getThemeListDrawable(Drawable checkOnDrawable, Drawable checkOffDrawable) {
        checkOnDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2),
                PorterDuff.Mode.SRC_ATOP);
        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[]{android.R.attr.state_checked}, checkOnDrawable);
        listDrawable.addState(new int[]{android.R.attr.state_enabled}, checkOffDrawable);
        return listDrawable;
    }

    /**
     * Reads hidden TextView fields to tint the cursor drawable with SRC_IN and place it into both
     * editor slots. If any field is absent, the exception is ignored and the cursor is left as is.
     */
    public static void setCursorColor(EditText view, @ColorInt int color) {
        try {
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(view);
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(view);
            Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableResId);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Drawable[] drawables = {drawable, drawable};
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);
        } catch (Exception e) {
        }
    }

    /**
     * The application-info lookup acts as a filter. A process whose name is not an installed
     * package, such as a secondary process, throws and is skipped, so the result is null.
     */
    public static final String getPackageNameByPid(Context ctx, int pid) {
        String processName = null;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
        PackageManager pm = ctx.getPackageManager();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = iterator.next();
            try {
                if (info.pid == pid) {
                    pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
                    processName = info.processName;
                }
            } catch (Exception e) {
            }
        }
        return processName;
    }

    /**
     * Among the packages sharing uid, returns the first one ending in "zy"; otherwise the last
     * non-empty name, or null.
     */
    public static final String getPackageNameByUidForZyGame(Context ctx, int uid) {
        String result = null;
        String[] packageNames = ctx.getPackageManager().getPackagesForUid(uid);
        if (packageNames != null) {
            for (String name : packageNames) {
                if (!TextUtils.isEmpty(name)) {
                    result = name;
                    if (name.endsWith("zy")) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the MD5 of the first signing certificate, or null when the package is not installed.
     */
    public static final String getPackageSignatureByPackageName(Context ctx, String packageName) {
        PackageManager packageManager = ctx.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return MD5.getMD5(info.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns package info including signatures, or null when the package is not installed.
     */
    public static final PackageInfo getPackageInfoByPackageName(Context ctx, String packageName) {
        PackageManager packageManager = ctx.getPackageManager();
        try {
            return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps the last six characters as the colour and prefixes alpha: ("#FF123456", "80") and
     * ("123456", "80") both give "80123456". No '#' is added.
     */
    public static String colorChangeAlpha(String color, String alpha) {
        if (TextUtils.isEmpty(color)) {
            return null;
        }
        if (color.length() > 6) {
            return alpha + color.substring(color.length() - 6, color.length());
        }
        return alpha + color;
    }

    /**
     * Order matters: pressed-and-enabled is checked first, then enabled, and the empty set catches
     * everything else, including disabled.
     */
    public static ColorStateList createColorStateList(int normal, int pressed, int unable) {
        int[] colors = new int[]{pressed, normal, unable};
        int[][] states = new int[3][];
        states[0] = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
        states[1] = new int[]{android.R.attr.state_enabled};
        states[2] = new int[]{};
        return new ColorStateList(states, colors);
    }

    /**
     * Pressed entry first, with the empty state set last as the catch-all.
     */
    public static StateListDrawable getStateDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, pressed);
        bg.addState(new int[]{}, normal);
        return bg;
    }

    public static void printStackTraceOnDebug() {
    }

    /**
     * From API 24, returns a content URI through the manifest FileProvider, because file URIs
     * passed to other apps are rejected there. Below that, returns a plain file URI.
     */
    public static Uri getFileUrl(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, "com.vellelor.xincao.kuaidiankanshu.provider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Builds the diagnostic string "testWriteFile=" plus FILE.writeFileReturnError's result. If
     * the external cache dir is unavailable, the Throwable from the null path switches to a fixed
     * external path.
     */
    public static String testWriteFile() {
        String dir;
        try {
            dir = APP.getAppContext().getExternalCacheDir().getAbsolutePath() + File.separator + "download/";
        } catch (Throwable e) {
            dir = "/sdcard/Android/data/" + APP.getAppContext().getPackageName() + "/cache/download/";
        }
        FILE.createDir(dir);
        String testPath = dir + "testWriteFile";
        return "testWriteFile=" + FILE.writeFileReturnError("test".getBytes(), testPath);
    }

    /**
     * Replaces the view's layout params with FrameLayout params; the left dimen is used for both
     * sides.
     */
    public static void applyAlertDialogCenterMargin(View view) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginTop = APP.getResources().getDimensionPixelSize(R.dimen.alert_center_padding_top);
        int marginLeft = APP.getResources().getDimensionPixelSize(R.dimen.alert_center_padding_left);
        int marginBottom = APP.getResources().getDimensionPixelSize(R.dimen.alert_center_padding_bottom);
        params.setMargins(marginLeft, marginTop, marginLeft, marginBottom);
        view.setLayoutParams(params);
    }

    /**
     * Applies only while night mode is on, keeping alpha and truncating each channel: 200 ×
     * 0.39999998 = 79.99, which gives 79.
     */
    public static int getNightColor(int color) {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            float rate = 0.39999998f;
            int alpha = Color.alpha(color);
            int red = (int) (Color.red(color) * rate);
            int green = (int) (Color.green(color) * rate);
            int blue = (int) (Color.blue(color) * rate);
            color = Color.argb(alpha, red, green, blue);
        }
        return color;
    }

    /**
     * Black with alpha 153 out of 255, i.e. 60% opacity.
     */
    @VersionCode(750)
    public static int getNightShadowColor() {
        return Color.argb(Math.round(153.0f), 0, 0, 0);
    }

    /**
     * Uses only a Map with a lowercase "date" key. The deprecated Date(String) parser reads HTTP
     * date text, and any parse failure is logged.
     */
    public static void setServerTimeFromHeader(Object data) {
        if (data != null && data instanceof Map) {
            Map<String, String> header = (Map<String, String>) data;
            if (!header.isEmpty()) {
                String date = header.get("date");
                if (!StringUtil.isEmpty(date)) {
                    try {
                        Date tmp = new Date(date);
                        long time = tmp.getTime();
                        setServerTime(time);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Stores the server time together with the elapsedRealtime at which it was seen. Elapsed time
     * keeps counting during sleep and ignores clock changes, but restarts at boot.
     */
    public static void setServerTime(long time) {
        SPHelperTemp.getInstance().setLong("server_time", time);
        SPHelperTemp.getInstance().setLong("server_time_elapsed", SystemClock.elapsedRealtime());
    }

    // 根据记录的服务器时间和开机时长推算当前服务器时间，无效时返回-1
    public static long getServerTime() {
        // Example: a record of 1,000,000 made at elapsed 5,000, read at elapsed 65,000, gives
        // 1,060,000. After a reboot the elapsed value is smaller, so the estimate falls below the
        // record and -1 is returned.
        long recordServerTime = SPHelperTemp.getInstance().getLong("server_time", 0L);
        long recordServerTimeElapsed = SPHelperTemp.getInstance().getLong("server_time_elapsed", 0L);
        long curElapsed = SystemClock.elapsedRealtime();
        long elapsed = curElapsed - recordServerTimeElapsed;
        long nowServerTime = recordServerTime + elapsed;
        if (recordServerTime <= 0 || recordServerTimeElapsed <= 0 || nowServerTime <= 0
                || nowServerTime < recordServerTime) {
            return -1;
        }
        return nowServerTime;
    }

    /**
     * Falls back to the device clock whenever getServerTime reports -1.
     */
    public static long getServerTimeOrPhoneTime() {
        long time = getServerTime();
        if (time == -1) {
            time = System.currentTimeMillis();
        }
        return time;
    }

    public static long convertTimeStampSecToMsec(long second) {
        return second * 1000;
    }

    /**
     * Returns 1.0 unless the attribute resolves to a fraction. A base of 1 for both % and %p means
     * the raw fraction comes back.
     */
    public static float getFractionFromAttribute(Context themeCtx, int attrId) {
        float fraction = 1.0f;
        TypedValue typedValue = new TypedValue();
        if (themeCtx != null) {
            Resources.Theme theme = themeCtx.getTheme();
            if (theme != null) {
                theme.resolveAttribute(attrId, typedValue, true);
            }
            if (typedValue.type == TypedValue.TYPE_FRACTION) {
                fraction = typedValue.getFraction(1.0f, 1.0f);
            }
        }
        return fraction;
    }

    public static String getFormatDuration(long second) {
        // Minutes include the hours: 3725 s gives hour 1, minute 2 and sec 5, and prints "62′5″".
        // Under an hour, only minutes and seconds are printed; under a minute, only seconds.
        int hour = (int) (second / 3600);
        int minute = (int) ((second - hour * 3600) / 60);
        int sec = (int) ((second - hour * 3600) % 60);
        if (hour > 0) {
            return (hour * 60 + minute) + "\u2032" + sec + "\u2033";
        } else if (minute > 0) {
            return minute + "\u2032" + sec + "\u2033";
        }
        return sec + "\u2033";
    }

    /**
     * Uses binary units. Values above 100 drop the decimals and use the longer labels "MB"/"KB";
     * otherwise two decimals with "M"/"K". For example, 1536 gives "1.50 K" and 204800 gives "200
     * KB". Decimal separators follow the default locale.
     */
    public static String fileSizeToM(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        if (size >= gb) {
            return String.format("%.2f G", (float) size / gb);
        } else if (size >= mb) {
            float f = (float) size / mb;
            return String.format(f > 100 ? "%.0f MB" : "%.2f M", f);
        } else if (size >= kb) {
            float f = (float) size / kb;
            return String.format(f > 100 ? "%.0f KB" : "%.2f K", f);
        }
        return String.format("%d B", size);
    }

    public static String fastFileSizeToM(long size) {
        return StorageUtil.fastFormatFileSize(size);
    }

    /**
     * The view's tag holds the cache key of the cover it should show. Callbacks apply a bitmap or
     * the default only when their key still equals the tag, so a late response for a previous URL
     * is dropped.
     */
    public static void setCover(final CoverView view, String picUrl) {
        if (view == null) {
            return;
        }
        view.clearCover();
        if (TextUtils.isEmpty(picUrl)) {
            view.setTag("");
            view.setCoverDefault();
            return;
        }
        String coverFilePath = PluginRely.getDownloadFullIconPathHashCode(picUrl);
        view.setTag(coverFilePath);
        Bitmap coverBitmap = VolleyLoader.getInstance().getCachedBitmap(coverFilePath);
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            // On a cache hit the bitmap is shown immediately with the second argument false,
            // whereas the network callback passes true.
            view.setImageBitmap(coverBitmap, false);
        } else {
            ImageListener imageListener = new ImageListener() {
                @Override
                public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof String) {
                        String filePath = (String) tag;
                        if (imageContainer.mBitmap != null && !imageContainer.mBitmap.isRecycled()
                                && imageContainer.mCacheKey.equals(filePath)) {
                            view.setImageBitmap(imageContainer.mBitmap, true);
                        }
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley errorVolley) {
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof String) {
                        String filePath = (String) tag;
                        if (errorVolley != null && errorVolley.mCacheKey.equals(filePath)) {
                            view.setCoverDefault();
                        }
                    }
                }
            };
            PluginRely.volleyGetWh(imageListener, picUrl, coverFilePath, 0, 0);
        }
    }

    // 按字符异或
    public static String encrypt(String content) {
        // XORs each char with the constant. The compound assignment narrows to 16 bits, so only
        // the constant's low 16 bits matter, and applying it twice restores the text.
        char[] array = content.toCharArray();
        for (int i = 0; i < array.length; i++) {
            array[i] ^= 0x133c654;
        }
        return new String(array);
    }

    /**
     * From API 24, uses a separate notification drawable instead of the app icon.
     */
    public static int getNotificationIconId() {
        if (Build.VERSION.SDK_INT >= 24) {
            return R.drawable.ic_notification;
        }
        return R.mipmap.icon;
    }

    /**
     * Combines a case-insensitive brand match with an API level below 21.
     */
    public static boolean isBrandAndLowerAndroid50(String brand) {
        boolean isBrand = Build.BRAND.equalsIgnoreCase(brand);
        boolean isLower = Build.VERSION.SDK_INT < 21;
        return isBrand && isLower;
    }

    /**
     * Follows superclasses only and never compares interfaces, so an interface target always gives
     * false.
     */
    public static boolean instanceOfClass(Class source, Class target) {
        for (Class classA = source; classA != null; classA = classA.getSuperclass()) {
            if (classA.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the deprecated ClipboardManager.setText. Any failure is logged and reported as false.
     */
    public static boolean copyText(CharSequence text) {
        try {
            ClipboardManager cmb = (ClipboardManager) APP.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(text);
            return true;
        } catch (Throwable e) {
            LOG.e(e);
        }
        return false;
    }

    /**
     * Depth-first search through nested groups; the container itself is not counted.
     */
    public static boolean containView(ViewGroup container, View child) {
        int size = container.getChildCount();
        for (int i = 0; i < size; i++) {
            View view = container.getChildAt(i);
            if (view == child || (view instanceof ViewGroup && containView((ViewGroup) view, child))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounded rectangle with a fill and a stroke; radius and stroke width are in pixels.
     */
    public static Drawable getShapeRoundBg(int strokeWidth, int strokeColor, float radius, int backgroundColor) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(radius);
        background.setColor(backgroundColor);
        background.setStroke(strokeWidth, strokeColor);
        return background;
    }

    /**
     * Returns 0 unless hasNavBar says a bar exists and the framework dimen is present.
     */
    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        if (hasNavBar(context)) {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = res.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * The framework flag can be overridden by qemu.hw.mainkeys. Without the flag, the absence of a
     * permanent menu key is taken to mean there is a navigation bar.
     */
    @TargetApi(14)
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            // qemu.hw.mainkeys为1表示有实体按键，0表示使用虚拟导航栏
            String sNavBarOverride = getNavBarOverride();
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /**
     * Reads the property through the hidden SystemProperties.get; returns null below API 19 or on
     * any failure.
     */
    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return sNavBarOverride;
    }

    /**
     * Seconds since the epoch, truncated.
     */
    public static long currentTimeSecond() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * fastjson turns the bean into a JSONObject, which becomes the event's parameter data; the
     * cast assumes the bean serializes as an object. showEvent follows the same path.
     */
    public static void clickEvent(EventMapData data) {
        if (data == null) {
            return;
        }
        com.alibaba.fastjson.JSONObject json = (com.alibaba.fastjson.JSONObject) JSON.toJSON(data);
        EventConfig config = new EventConfig.Builder().setParamData(json).build();
        BEvent.clickEvent(null, true, config);
    }

    public static void showEvent(EventMapData data) {
        if (data == null) {
            return;
        }
        com.alibaba.fastjson.JSONObject json = (com.alibaba.fastjson.JSONObject) JSON.toJSON(data);
        EventConfig config = new EventConfig.Builder().setParamData(json).build();
        BEvent.showEvent(null, true, config);
    }

    /**
     * Sends the serialized bean straight to the user-shown topic instead of going through
     * EventConfig.
     */
    public static void exposeEvent(EventMapData data) {
        if (data == null) {
            return;
        }
        com.alibaba.fastjson.JSONObject json = (com.alibaba.fastjson.JSONObject) JSON.toJSON(data);
        if (json != null) {
            BEvent.event(TopicNames.USER_SHOWN_TOPIC, json.toString(), null);
        }
    }

    /**
     * Removes three named JavaScript interfaces and turns off password saving.
     */
    public static void fixWebView(WebView view) {
        view.removeJavascriptInterface("searchBoxJavaBridge_");
        view.removeJavascriptInterface("accessibility");
        view.removeJavascriptInterface("accessibilityTraversal");
        view.getSettings().setSavePassword(false);
    }

    /**
     * Compares this app's package name with a fixed one, ignoring case.
     */
    public static boolean isIreaderMarket() {
        return "com.vellelor.iReaderFree".equalsIgnoreCase(APP.getPackageName());
    }

    /**
     * Returns false when the brand is unknown; otherwise does a case-insensitive match.
     */
    public static boolean isVivoPhone() {
        String mBrand = DeviceInfor.mBrand;
        if (!TextUtils.isEmpty(mBrand)) {
            return mBrand.equalsIgnoreCase("vivo");
        }
        return false;
    }

    public static boolean isScreenPortrait() {
        return APP.isScreenPortrait;
    }

    /**
     * Creates a new formatter per call; uses local time, with the date and time joined by a dash.
     */
    public static String getCurFormatTime() {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        return dateFormatter.format(new Date());
    }

    /**
     * Today's accumulated reading time for the current user, on the date string from
     * DATE.getFixedDateYMD.
     */
    public static int getTodayReadingTime() {
        String account = Account.getInstance().getUserName();
        return getTodayReadingTime(account, DATE.getFixedDateYMD());
    }

    public static int getTodayReadingTime(String account, String dateString) {
        return ReadTaskManager.getInstance().getTodayAccumulateTotal(account, dateString);
    }

    public static long getLocalAllReadingTime() {
        return getLocalAllReadingTime(Account.getInstance().getUserName());
    }

    /**
     * History total plus today's total, added as ints and then widened to long.
     */
    public static long getLocalAllReadingTime(String account) {
        int histroyReadTime = ReadTaskManager.getInstance().getHistoryDurationTotal(account);
        int readTaskTime = ReadTaskManager.getInstance().getTodayDurationTotal(account);
        return histroyReadTime + readTaskTime;
    }

    /**
     * The file name is the MD5 of url with no extension. mkdir creates only the last directory
     * level.
     */
    public static String getCapturedHtmlImagePath(String url) {
        String rootDir = PATH.getExternalCacheDir();
        File appDir = new File(rootDir, sharedImageDir);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String name = MD5.getMD5(url);
        return appDir + "/" + name;
    }

    /**
     * Writes JPEG at quality 100 and returns path whether or not the write succeeded. Returns ""
     * only for a null context or bitmap.
     */
    public static String saveImageToTmp(Context context, String path, Bitmap bmp) {
        if (context == null || bmp == null) {
            return "";
        }
        File file = new File(path);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Copies into the work-dir image folder and asks the media scanner to index the copy, but
     * returns the source path, not the copy's path.
     */
    public static String copyImageToGallery(Context context, String fromPath) {
        if (context == null) {
            return "";
        }
        String toPath = getGalleryImagePath(fromPath);
        FILE.copy(fromPath, toPath);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + toPath)));
        return fromPath;
    }

    /**
     * The name is the MD5 of the source path plus ".jpg", so the same source always maps to, and
     * overwrites, the same file.
     */
    public static String getGalleryImagePath(String path) {
        String rootDir = PluginRely.getWorkDir();
        File appDir = new File(rootDir, sharedImageDir);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String name = MD5.getMD5(path) + ".jpg";
        return appDir + "/" + name;
    }

    // 截取View当前显示内容
    private static Bitmap getViewBitmap(View v) {
        // Re-measures the view and lays it out at its current size and position before copying the
        // drawing cache. It then copies out of the cache so the cache can be destroyed right
        // after.
        if (v == null) {
            return null;
        }
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout((int) v.getX(), (int) v.getY(), (int) v.getX() + v.getMeasuredWidth(),
                (int) v.getY() + v.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache(), 0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.setDrawingCacheEnabled(false);
        v.destroyDrawingCache();
        return bitmap;
    }

    // 逐屏滚动WebView并拼接成整页长图
    public static Bitmap getWebViewBitmap(Context context, WebView view) {
        // Captures one screen per scroll and stacks them. With view height 1000, no padding and
        // content 2500, the first step scrolls 1000 and grows the image to 2000; the second
        // scrolls the remaining 500 to reach 2500. The view is scrolled back to the top
        // afterwards.
        if (view == null) {
            return null;
        }
        view.scrollTo(0, 0);
        view.buildDrawingCache(true);
        view.setDrawingCacheEnabled(true);
        view.setVerticalScrollBarEnabled(false);
        Bitmap b = getViewBitmap(view);
        int vh = view.getHeight();
        // getContentHeight is in CSS pixels, so it is multiplied by the scale before being
        // compared with the view height.
        int th = (int) (view.getContentHeight() * view.getScale());
        if (th > vh) {
            int w = PluginRely.getDisplayWidth();
            int absVh = vh - view.getPaddingTop() - view.getPaddingBottom();
            do {
                int restHeight = th - vh;
                Bitmap temp;
                if (restHeight <= absVh) {
                    view.scrollBy(0, restHeight);
                    vh += restHeight;
                    temp = getViewBitmap(view);
                } else {
                    view.scrollBy(0, absVh);
                    vh += absVh;
                    temp = getViewBitmap(view);
                }
                // Draws the new frame at its scroll offset and the earlier image over it from the
                // top. The canvas is as tall as the content captured so far and as wide as the
                // display.
                b = mergeBitmap(vh, w, temp, 0, view.getScrollY(), b, 0, 0);
            } while (vh < th);
        }
        view.scrollTo(0, 0);
        view.setVerticalScrollBarEnabled(true);
        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();
        return b;
    }

    /**
     * Draws the background first and the foreground on top. Pixels outside newImageW by newImageH
     * are clipped, and a null input gives null.
     */
    private static Bitmap mergeBitmap(int newImageH, int newImageW, Bitmap background, float backX, float backY,
                                      Bitmap foreground, float foreX, float foreY) {
        if (background == null || foreground == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(newImageW, newImageH, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bitmap);
        cv.drawBitmap(background, backX, backY, null);
        cv.drawBitmap(foreground, foreX, foreY, null);
        return bitmap;
    }

    /**
     * Returns the text after the last '.', or "jpg" for empty paths and paths without a dot. A dot
     * only in a directory name returns the rest of the path after it.
     */
    public static String getImageSuffix(String path) {
        String suffix = "jpg";
        if (!TextUtils.isEmpty(path)) {
            int dotIndex = path.lastIndexOf(".");
            if (dotIndex != -1) {
                suffix = path.substring(dotIndex + 1);
            }
        }
        return suffix;
    }

    /**
     * API 21+ only: applies the theme's action-bar item background. If the attribute resolves to
     * an inline value, resourceId is 0 and the background is cleared.
     */
    public static void setActionBarBackground(View view, Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                TypedValue tv = new TypedValue();
                if (context != null) {
                    Resources.Theme theme = context.getTheme();
                    if (theme != null) {
                        theme.resolveAttribute(android.R.attr.actionBarItemBackground, tv, true);
                        view.setBackgroundResource(tv.resourceId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            if (e != null) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps only the last path component: "../x/y.txt" gives "y.txt". Empty or null gives "".
     */
    public static String getLegalFileName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return new File(name).getName();
    }

}
