/*
 * Collects device, screen, SIM and network facts into static fields and turns them into the common
 * request parameters the app sends, both as a cached query string and as a key/value map. init
 * fills the fields in a fixed order: build info, display and telephony data, app name and version,
 * the ROM channel property, the current connection code, and last the query string, which setURL
 * builds from the fields set before it. Network state is kept as small integer codes:
 * getNetAndApnType packs a telephony class, a telephony network type and a connection code into
 * one number with base-100 digits, and parserNetType unpacks that number into the NET_ constants.
 * The remaining methods are helpers for screen size, navigation bar, immersive mode, memory, URL
 * encoding and the local hardware address.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

public class DeviceInfor
{
    /**
     * Settings.Secure android_id read in initDeviceInfo; getDeviceId returns it only when deviceId
     * is null.
     */
    private static String androidId = null;
    /**获取手机IMEI*/
    private static String deviceId = null;
    /**获取SIM卡iccid*/
    private static String simSerialNumber;

    /**
     * mBrand, mModelNumber and mAndroidVersion are copied from Build by initBuildInfo and stay
     * null until init runs.
     */
    public static String mBrand;

    public static String mModelNumber;

    public static String mAndroidVersion;

    /**
     * Stays 0 until initBuildInfo runs; setURL and getBaseParams send it as p26.
     */
    public static int mSDKVersion = 0;

    /**
     * Set by initDisplayMetrics from the rounded screen diagonal through ScreenType.getScreenType.
     */
    public static ScreenType mScreenType;

    /**
     * Cached query string; getCachedUrl rebuilds it only while it is empty, while a direct setURL
     * call always replaces it.
     */
    private static String baseUrl = null;

    private static String apkPackageName;

    /**
     * Build.DISPLAY cut to at most 32 characters by initBuildInfo.
     */
    private static String buildDisplay;

    /**
     * init skips its work only when this is true and both screen dimensions are non-zero, so a run
     * that left a dimension at 0 is repeated on the next call.
     */
    private static boolean initialized = false;

    /**
     * After initDisplayMetrics this holds the longer side of the screen and screenWidth the
     * shorter, whatever the orientation.
     */
    private static int screenHeight = 0;

    private static int screenWidth = 0;

    /**
     * Diagonal in inches rounded to the nearest whole number; screenInch below keeps the unrounded
     * value.
     */
    private static int screenInches = 0;

    private static float screenInch = 0;

    /**
     * Vertical dpi used for the diagonal; either the reported ydpi or densityDpi, as chosen in
     * initDisplayMetrics.
     */
    private static float densityDpiY = 0;

    private static String subscriberId;

    /**
     * "2" by default, "0", "1" or "3" for the operator codes matched in initDeviceInfo, otherwise
     * the raw operator code string.
     */
    private static String simType;

    /**
     * Value of the ro.ireader.channel system property, or "" when it cannot be read.
     */
    private static String romId = "";

    /**
     * Resolution bucket string ("10", "12", "16" or "19") computed once by getLCDType and reused
     * afterwards.
     */
    private static String lcdType;

    private static String appName;

    private static int appVersionCode;

    /**
     * Raw TelephonyManager network type recorded when initDeviceInfo completes.
     */
    private static int networkType;

    /**
     * NET_ values are what parserNetType returns; they differ from the connection codes of
     * getNetTypeImmediately, where Wi-Fi is 3 and a plain mobile link is 1.
     */
    public static final int NET_UNKNOW = -1;
    public static final int NET_2G = 2;
    public static final int NET_3G = 3;
    public static final int NET_4G = 4;
    public static final int NET_WIFI = 1;
    /**
     * SIM_ values are stored as strings in simType.
     */
    public static final int SIM_MOBILE = 0;
    public static final int SIM_UNICOM = 1;
    public static final int SIM_INVALID = 2;
    public static final int SIM_TELECOM = 3;
    
    /**
     * lastNetType is -1 until setNetType stores a connection code; init stores the code measured
     * during startup.
     */
    private static int reserved = 0, lastNetType = -1;
    
    /**
     * Fills every static field in an order where later steps depend on earlier ones; the method is
     * synchronized so concurrent callers run it one after another.
     */
    public static synchronized void init(Context context)
    {

        try
        {
            // A second call is skipped only after a run that produced usable screen dimensions.
            if (initialized && screenWidth != 0 && screenHeight != 0)
            {
                return;
            }
            // TextUtils.isEmpty covers null, so the package name is never null after this step.
            apkPackageName = context.getPackageName();
            if (TextUtils.isEmpty(apkPackageName))
            {
                apkPackageName = "";
            }
            // Build info first, then display and telephony, because getAPPName and setURL read
            // values these steps set.
            initBuildInfo();
            initDeviceInfo(context);
            getAPPName(context);
            getAppVersionCode(context);
            // The ROM channel must be read before getCachedUrl, since setURL writes romId into
            // p12.
            readRomChannel();
            // The connection code measured here is stored as lastNetType and is the value
            // getLastNetType returns until setNetType is called again.
            int initNetworkType = getNetTypeImmediately(context);
            setNetType(initNetworkType);
            // Built last because setURL reads lcdType, deviceId, simType, simSerialNumber and
            // romId filled above.
            getCachedUrl(context);
        }
        catch (Exception e)
        {
            // Any exception ends the remaining steps, yet initialized is still set below; a later
            // init repeats the work only if a screen dimension is still 0.
            e.printStackTrace();
        }
        initialized = true;
    }

    /**
     * Returns the cached query string, building it on first use from whatever fields are set at
     * that moment.
     */
    public static synchronized String getURL(Context context)
    {
        return getCachedUrl(context);
    }

    /**
     * Lazy: computes the metrics from the application resources on first call; the value is the
     * shorter screen side, not the current window width.
     */
    public static int DisplayWidth()
    {
        if (screenWidth == 0)
            initDisplayMetrics();
        return screenWidth;
    }

    /**
     * Reads the default display each call, so the result follows the current orientation and is
     * not cached.
     */
    public static int DisplayWidth(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Like DisplayWidth(Context), uncached and orientation-dependent.
     */
    public static int DisplayHeight(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;

    }

    /**
     * Returns the longer screen side, computing the metrics once if they are missing.
     */
    public static int DisplayHeight()
    {
        if (screenHeight == 0)
            initDisplayMetrics();
        return screenHeight;
    }

    /**
     * Buckets the diagonal: for example screenInches 5 with screenInch 5.5 fails the first two
     * tests and 5.5 < 6 gives FIVE; anything at 8 inches or more gives TEN.
     */
    public static ScreenInch getScreenInch()
    {
        return screenInches < 4 ? ScreenInch.THREE : screenInches < 5 ? ScreenInch.FOUR
                : screenInch < 6 ? ScreenInch.FIVE : screenInch < 7 ? ScreenInch.SIX : screenInch < 8 ? ScreenInch.SEVEN
                        : ScreenInch.TEN;
    }

    public static float getScreenInchF()
    {
        return screenInch;
    }

    public static float getDensityDpiY()
    {
        return densityDpiY;
    }

    /**
     * 获取网络
     * 
     * @param context
     * @return
     */
    public static int getNetType(Context context)
    {
        // -1 for a null context, otherwise the live connection code of getNetTypeImmediately.
        return context == null ? -1 : getNetTypeImmediately(context);
    }

    /**
     * 99 marks a connection code that could not be read; 0 marks a telephony network type that is
     * absent; 100 is the base used to pack several codes into one number.
     */
    private static final int DEFAULT_NET_CODE = 99; // 获取失败情况下，默认值
    private static final int NO_VALUE = 0;  // 无效值
    private static final int NET_TYPE_MULTIPLIER = 100;
    
    /**
     * Packs the telephony code and the connection code with two decimal digits each, e.g. network
     * class 3 and type 13 give 313, and a Wi-Fi code 3 makes 313*100+3 = 31303. Without telephony
     * data the result is just the connection code, such as 3; any Throwable leaves the default 99.
     */
    public static int getNetAndApnType(Context context)
    {
        int netAndApnType = DEFAULT_NET_CODE;
        try {
            netAndApnType = getNetworkTypeCode(context) * NET_TYPE_MULTIPLIER + getNetTypeOrDefault(context);
        } catch (Throwable e) {

        }

        return netAndApnType;
    }
    
    /**
     * Replaces both a null context and the "no network" code -1 with 99, so the low two digits of
     * the packed value are never negative.
     */
    private static int getNetTypeOrDefault(Context context)
    {
        int NetType = DEFAULT_NET_CODE;
        if (context == null) {
            NetType = DEFAULT_NET_CODE;
        } else {
            NetType = getNetTypeImmediately(context);
            if (NetType == -1) {
                NetType = DEFAULT_NET_CODE;
            }
        }

        return NetType;
    }
    
    /**
     * Returns 0 when there is no context, no TelephonyManager or no network type; otherwise
     * class*100+type, where the class comes from the hidden getNetworkClass method.
     */
    private static int getNetworkTypeCode(Context context)
    {
        int netIntCode = NO_VALUE;
        TelephonyManager tm;
        if(context != null) {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                int nt = tm.getNetworkType();
                if (nt != NO_VALUE) {
                    int nut = NO_VALUE;
                    Class<?> c = tm.getClass();
                    try {
                        // If the reflective lookup or call fails, nut stays 0 and the result is
                        // the bare network type, e.g. 13 instead of 313.
                        Method m = c.getDeclaredMethod("getNetworkClass",
                                int.class);
                        nut = (Integer) m.invoke(tm, nt);
                    } catch (Exception e) {
                    }
                    netIntCode = nut * NET_TYPE_MULTIPLIER + nt;
                }
            }
        }
        return netIntCode;
    }

    /**
     * 获取最近一次网络
     * 
     * @param context
     * @return
     */
    public static int getLastNetType(Context context)
    {
        return context == null ? -1 : lastNetType;
    }

    public static void setNetType(int netType)
    {
        lastNetType = netType;
    }

    /**
     * Passing null makes the overload ask ConnectivityManager for the active network.
     */
    public static int getNetTypeImmediately(Context context)
    {
        return getNetTypeImmediately(context, null);
    }

    /**
     * Turns a NetworkInfo into a connection code: -1 for no network, 3 for Wi-Fi, 1 for other
     * connected types or an unmatched mobile APN, and 0, 2, 4, 5, 8, 9, 10 or 11 for the mobile
     * extra-info strings listed below. A caller may pass the NetworkInfo it already has, for
     * example from a connectivity broadcast.
     */
    public static int getNetTypeImmediately(Context context, NetworkInfo networkInfo)
    {
        if (context == null)
            return -1;

        int netType = -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = null;
        if (networkInfo != null)
            activeNetInfo = networkInfo;
        else
        {
            try
            {
                activeNetInfo = connectivityManager.getActiveNetworkInfo();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                // A failure to read the active network returns 1, the same code as a plain mobile
                // link.
                return 1;
            }
        }
        if (activeNetInfo != null)
        {
            if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED)
            {
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) // wifi网络
                    netType = 3;
                else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) // 手机网络
                {
                    // On a mobile link the extra info carries the APN name; it is lowercased so
                    // matching ignores case, and an empty or unlisted name falls back to 1.
                    String extraInfo = activeNetInfo.getExtraInfo();
                    if (TextUtils.isEmpty(extraInfo))
                    {
                        netType = 1;
                    }
                    else
                    {
                        String extraInfoLc = extraInfo.toLowerCase();
                        netType = extraInfoLc.equals("cmwap") ? 0
                                : extraInfoLc.equals("cmnet") ? 1
                                        : extraInfoLc.equals("3gwap") ? 4
                                                : extraInfoLc.equals("3gnet") ? 5
                                                        : extraInfoLc.equals("uniwap") ? 2
                                                                : extraInfoLc.equals("uninet") ? 8
                                                                        : extraInfoLc.equals("ctwap") ? 9
                                                                                : extraInfoLc.equals("ctnet")
                                                                                        || extraInfoLc
                                                                                                .equals("#777") ? 10
                                                                                        : extraInfoLc
                                                                                                .equals("ctlte") ? 11
                                                                                                : 1;
                    }
                }
                else
                    netType = 1;
            }
            else // 判断是否有其他网络可用
            {
                // The active network exists but is not connected: the loop stops at the first
                // connected mobile network and picks the code with the same string table, without
                // the ctlte entry; if none is found the code stays -1.
                NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
                int i = 0;
                if (infos != null)
                {
                    int n = infos.length;
                    for (; i < n; i++)
                    {
                        if (infos[i].getState() == NetworkInfo.State.CONNECTED && infos[i].getType() == ConnectivityManager.TYPE_MOBILE)
                        {
                            String extraInfo = activeNetInfo.getExtraInfo();
                            if (TextUtils.isEmpty(extraInfo))
                                netType = 1;
                            else
                            {
                                String extraInfoLc = extraInfo.toLowerCase();
                                netType = extraInfoLc.equals("cmwap") ? 0
                                        : extraInfoLc.equals("cmnet") ? 1
                                                : extraInfoLc.equals("3gwap") ? 4
                                                        : extraInfoLc.equals("3gnet") ? 5
                                                                : extraInfoLc.equals("uniwap") ? 2
                                                                        : extraInfoLc.equals("uninet") ? 8
                                                                                : extraInfoLc.equals("ctwap") ? 9
                                                                                        : extraInfoLc.equals("ctnet")
                                                                                                || extraInfoLc
                                                                                                        .equals("#777") ? 10
                                                                                                : 1;
                            }
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            // No active network at all gives -1, which getNetTypeOrDefault turns into 99 when
            // packing.
            netType = -1;
        }
        return netType;
    }

    /**
     * 获取手机IMEI
     **/
    public static String getIMEI()
    {
        // Uses only the cached deviceId without querying telephony, so before init or
        // getOriginIMEI it passes null to ImeiUtil.convert.
        return ImeiUtil.convert(deviceId);
    }

    /**
     * 获取原始IMEI 如果IMEI没取到,返回null
     */
    public static String getOriginIMEI()
    {
        // Queries telephony only while the cached value is empty, then keeps the result in
        // deviceId, so getIMEI and later URL builds see it too; this path does not trim the value
        // the way initDeviceInfo does.
        if (TextUtils.isEmpty(deviceId))
        {
            try
            {
                TelephonyManager tm = (TelephonyManager) IreaderApplication.getInstance().getSystemService(
                        Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
                try
                {
                    if (TextUtils.isEmpty(deviceId))
                    {
                        // Second query with slot index 1 for dual-SIM devices; a Throwable here,
                        // for example on systems without that overload, is ignored.
                        deviceId = tm.getDeviceId(1);
                    }
                }
                catch (Throwable e)
                {
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return deviceId;
    }

    /**
     * 获取apk包名
     **/
    public static String getApkPackageName()
    {
        // Null until init has run; init stores "" when the package name is empty.
        return apkPackageName;
    }

    /**
     * 获取apk的名字
     **/
    public static String getAPPName(Context context)
    {
        // Once a non-empty name is stored it is returned for every context; init calls this twice
        // but only the first call builds the name.
        if (!TextUtils.isEmpty(appName))
            return appName;

        appName = ("ireader") + "_" + ApkInstallUtil.getAppNameSuffix(context);
        return appName;
    }

    /**
     * 获取apk的版本号
     **/
    public static int getAppVersionCode(Context context)
    {
        // Only a positive version code is cached, so a failed lookup returning 0 is retried on the
        // next call.
        if (appVersionCode > 0)
            return appVersionCode;

        appVersionCode = ApkInstallUtil.getVersionCode(context, ApkInstallUtil.getPackageName(context));
        return appVersionCode;
    }

    private static void initBuildInfo()
    {
        mBrand = Build.BRAND;
        mModelNumber = Build.MODEL;
        mAndroidVersion = Build.VERSION.RELEASE;
        buildDisplay = Build.DISPLAY;
        // Keeps at most the first 32 characters of the build display string.
        if (buildDisplay != null && buildDisplay.length() > 32)
            buildDisplay = buildDisplay.substring(0, 32);
        mSDKVersion = Build.VERSION.SDK_INT;
    }

    /**
     * With a null context nothing is set. A missing TelephonyManager returns early, leaving
     * simType at "2" and androidId, deviceId, subscriberId and simSerialNumber unset.
     */
    private static void initDeviceInfo(Context context)
    {
        if (context != null)
        {
            appName = getAPPName(context);
            WindowManager mWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mWM != null && mWM.getDefaultDisplay() != null)
            {
                // Raw display size first; initDisplayMetrics then overwrites both values with the
                // shorter and longer side.
                screenWidth = mWM.getDefaultDisplay().getWidth();
                screenHeight = mWM.getDefaultDisplay().getHeight();
            }
            initDisplayMetrics();

            simType = "2";// 默认未知卡
            TelephonyManager tm;
            try
            {
                tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null)
                {
                    return;
                }
            }
            catch (Exception e)
            {
                return;
            }
            // The operator code is examined only while the SIM is ready; otherwise simType keeps
            // the default "2".
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY)
            {
                String code = tm.getSimOperator();
                if (code.length() > 0)
                {
                    // Listed operator codes map to the SIM_ constants as strings; any other
                    // non-empty code is stored raw, so simType can be longer than one character.
                    if (code.equals("46000") || code.equals("46002") || code.equals("46007"))
                    {
                        simType = String.valueOf(SIM_MOBILE);
                    }
                    else if (code.equals("46001"))
                    {
                        simType = String.valueOf(SIM_UNICOM);
                    }
                    else if (code.equals("46003") || code.equals("46005") || code.equals("46011"))
                    {
                        simType = String.valueOf(SIM_TELECOM);
                    }
                    else
                    {
                        simType = code;
                    }
                }
            }
            try
            {
                // The android_id lookup is wrapped separately so a failure there does not stop the
                // IMEI and SIM reads below.
                androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            }
            catch (Throwable e)
            {
            }
            deviceId = tm.getDeviceId();
            try
            {
                if (TextUtils.isEmpty(deviceId))
                {
                    // Falls back to the second SIM slot when the first gives nothing; a Throwable
                    // is ignored.
                    deviceId = tm.getDeviceId(1);
                }
            }
            catch (Throwable e)
            {
            }
            subscriberId = tm.getSubscriberId();
            simSerialNumber = tm.getSimSerialNumber();

            // 去掉首尾的空格
            deviceId = deviceId == null ? deviceId : deviceId.trim();
            // trim runs only on non-null values, so a missing serial stays null and shiftDigits
            // later maps it to "".
            simSerialNumber = simSerialNumber == null ? simSerialNumber : simSerialNumber.trim();

            networkType = tm.getNetworkType();
        }
    }

    /**
     * Reads metrics from the application resources, so it works without a Context argument but
     * needs IreaderApplication to be set up.
     */
    private static void initDisplayMetrics()
    {
        DisplayMetrics display = IreaderApplication.getInstance().getResources().getDisplayMetrics();
        screenWidth = display.widthPixels < display.heightPixels ? display.widthPixels : display.heightPixels;
        screenHeight = display.widthPixels > display.heightPixels ? display.widthPixels : display.heightPixels;
        // ydpi is trusted only within 80% to 120% of densityDpi, e.g. densityDpi 480 allows 385 to
        // 575 (the bounds 384 and 576 are excluded), so ydpi 403 is kept and ydpi 160 falls back
        // to 480.
        if (display.ydpi > display.densityDpi * 4 / 5 && display.ydpi < display.densityDpi * 6 / 5)
            densityDpiY = display.ydpi;
        else
            densityDpiY = display.densityDpi;
        // Diagonal pixels over dpi: 1080x1920 at 480 gives sqrt(1166400+3686400) ≈ 2202.9 / 480 ≈
        // 4.59 inches, rounded to 5, which getScreenType maps to PHONE.
        screenInch = (float) (Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2)) / (densityDpiY));
        screenInches = Math.round(screenInch);
        LOG.E("LOG", "initDisplayMetrics ScreenInch:" + screenInches + "," + (screenInch) + " mScreenWidth:" + screenWidth
                + " mScreenHeight:" + screenHeight);
        mScreenType = ScreenType.getScreenType(screenInches);
        // lcdType is still null on the first pass, so the bucket is computed from the sides just
        // measured; later passes keep the stored bucket.
        lcdType = getLCDType();
    }

    /**
     * 读取设备内置的渠道号
     */
    private static void readRomChannel()
    {
        try
        {
            @SuppressWarnings("rawtypes")
            Class clazz = Class.forName("android.os.SystemProperties");
            @SuppressWarnings("unchecked")
            Method method = clazz.getDeclaredMethod("get", String.class);
            romId = (String) (method.invoke(clazz, "ro.ireader.channel"));
        }
        catch (Exception e)
        {
            // Any failure, including a missing class or method, leaves an empty channel in p12.
            romId = "";
        }
    }

    /**
     * Builds the string only while the field is empty, so after the first build later field
     * changes are not reflected until setURL runs again.
     */
    private static String getCachedUrl(Context context)
    {
        if (TextUtils.isEmpty(baseUrl))
        {
            setURL(context);
        }
        return baseUrl;
    }

    /**
     * Writes parameters in a fixed order starting with pc=10, then appends every
     * Device.EXTRA_PARAMS pair unencoded in the map's key order. The string is built in a local
     * builder and stored at the end, so an exception midway leaves the previous value in place.
     */
    public static void setURL(Context context)
    {
        StringBuilder baseUrl = new StringBuilder();
        baseUrl.append("pc=10");
        baseUrl.append("&p2=" + Device.CHANNEL_ID);
        baseUrl.append("&p3=" + Device.APP_UPDATE_VERSION);
        baseUrl.append("&p4=501603");
        // Computes the resolution bucket on demand when initDisplayMetrics has not stored one yet.
        baseUrl.append("&p5=" + (TextUtils.isEmpty(lcdType) ? getLCDType() : lcdType));
        // The SIM serial goes out with each digit shifted to a letter; the device id goes through
        // ImeiUtil.convert.
        baseUrl.append("&p6=" + shiftDigits(simSerialNumber));
        baseUrl.append("&p7=" + ImeiUtil.convert(deviceId));
        baseUrl.append("&p9=" + simType);
        baseUrl.append("&p12=" + romId);
        baseUrl.append("&p16=" + urlEncode(mModelNumber));
        // p21 is the packed number from getNetAndApnType, measured fresh each time the string is
        // rebuilt.
        baseUrl.append("&p21=" + (getNetAndApnType(context)));//经过修改的网络任务类型和apn类型两合一参数
        baseUrl.append("&p22=" + urlEncode(mAndroidVersion));
        baseUrl.append("&p25=" + (getAppVersionCode(context)));
        baseUrl.append("&p26=" + (mSDKVersion));//start action sdk version

        if (Device.EXTRA_PARAMS != null && Device.EXTRA_PARAMS.size() > 0)
        {
            Set<String> s = Device.EXTRA_PARAMS.keySet();
            if (s != null)
            {
                for (String key : s)
                {
                    String value = Device.EXTRA_PARAMS.get(key);
                    baseUrl.append("&" + key + "=" + value);
                }
            }
        }
        DeviceInfor.baseUrl = baseUrl.toString();
    }

    /**
     * Returns the same parameters as setURL except pc, as a new map on each call without caching;
     * extra params are put last, so one with the same key as a base parameter replaces it.
     */
    public static ArrayMap<String, String> getBaseParams(Context context)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("p2", Device.CHANNEL_ID);
        params.put("p3", Device.APP_UPDATE_VERSION);
        params.put("p4", "501603");
        params.put("p5", TextUtils.isEmpty(lcdType) ? getLCDType() : lcdType);
        params.put("p6", shiftDigits(simSerialNumber));
        params.put("p7", ImeiUtil.convert(deviceId));
        params.put("p9", simType);
        params.put("p12", romId);
        params.put("p16", urlEncode(mModelNumber));
        params.put("p21", String.valueOf(DeviceInfor.getNetAndApnType(context)));
        params.put("p22", DeviceInfor.urlEncode(DeviceInfor.mAndroidVersion));
        params.put("p25", String.valueOf(DeviceInfor.getAppVersionCode(context)));
        params.put("p26", mSDKVersion + "");
        if (Device.EXTRA_PARAMS != null && Device.EXTRA_PARAMS.size() > 0) {
            Set<String> s = Device.EXTRA_PARAMS.keySet();
            if (s != null) {
                for (String key : s) {
                    String value = Device.EXTRA_PARAMS.get(key);
                    params.put(key, value);
                }
            }
        }

        return params;
    }

    /**
     * Buckets the pixel count: 480x800 = 384000 is above 307200 and at most 518400, giving "12";
     * 720x1280 = 921600 gives "16"; 1080x1920 = 2073600 exceeds 1024000 and gives "19". The bucket
     * is computed once and kept.
     */
    public static String getLCDType()
    {
        if (lcdType == null)
        {
            // Fills the sides when called before initDisplayMetrics, using the same shorter/longer
            // rule.
            if (screenWidth == 0 || screenHeight == 0)
            {
                DisplayMetrics display = IreaderApplication.getInstance().getResources().getDisplayMetrics();
                screenWidth = display.widthPixels < display.heightPixels ? display.widthPixels : display.heightPixels;
                screenHeight = display.widthPixels > display.heightPixels ? display.widthPixels : display.heightPixels;
            }
            final int LEVEL1 = 640 * 480;
            final int LEVEL2 = 720 * 720;
            final int LEVEL3 = 1280 * 800;

            int lcdpx = screenWidth * screenHeight;
            if (lcdpx <= LEVEL1)
                lcdType = "10";
            else if (lcdpx <= LEVEL2)
                lcdType = "12";
            else if (lcdpx <= LEVEL3)
                lcdType = "16";
            else
                lcdType = "19";
        }
        return lcdType;
    }

    public static String getRomId()
    {
        return romId;
    }

    /**
     * Prefers the IMEI stored by init or getOriginIMEI and falls back to android_id; both can be
     * null before init.
     */
    public static String getDeviceId()
    {
        return deviceId != null ? deviceId : androidId;
    }

    public static String getSimType()
    {
        return simType;
    }

    /**
     * Diagonal buckets returned by getScreenInch; TEN covers every size of 8 inches or more.
     */
    public enum ScreenInch
    {
        THREE, FOUR, FIVE, SIX, SEVEN, TEN
    }

    public enum ScreenType
    {
        PHONE, PAD, TV;

        /**
         * 1 to 6 inches is PHONE, 7 to 14 is PAD, and everything else, including 0, is TV.
         */
        public static ScreenType getScreenType(int inch)
        {
            return (inch > 0 && inch <= 6) ? PHONE : (inch > 6 && inch < 15) ? PAD : TV;
        }
    }
    
    /**
     * 判断运行内存是否足够
     * 
     * @param ctx isLowMemory [是否运行内存不足]
     */
    public static boolean isLowMemory(Context ctx)
    {
        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory();
        WindowManager wManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        int width = wManager.getDefaultDisplay().getWidth();
        int hight = wManager.getDefaultDisplay().getHeight();
        long fullSize = width * hight * 7 * 4;// 全屏需要的内存七倍
        return fullSize > maxMemory / 2;// 如果全屏需要的内存大于一半的应用大小，则报运行内存不足
    }

    /**
     * 判断是否插卡
     * 
     * @param ctx
     * @return
     */
    public static boolean isSimReady(Context ctx)
    {
        // True only when a TelephonyManager exists and reports SIM_STATE_READY.
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            return TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState();
        return false;
    }

    /**
     * 对一段字符串进行URL编码
     * 
     * @param url
     * @return
     */
    public static String urlEncode(String url)
    {
        try
        {
            url = URLEncoder.encode(url, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }
        catch (NullPointerException e)
        {
        }
        return url;
    }

    /**
     * 字符串中的数字移位加密
     * 
     * @param str
     * @return
     */
    private static String shiftDigits(String str)
    {
        StringBuilder sb = new StringBuilder();
        if (str == null)
        {
            str = "";
        }
        else
        {
            int len = str.length();
            sb.ensureCapacity(len);
            for (int i = 0; i < len; i++)
            {
                char c = str.charAt(i);
                int i2 = c;
                if (i2 >= 0x30 && i2 <= 0x39)
                {
                    c += 17;
                }
                sb.append(c);
            }
            str = sb.toString();
        }
        return str;
    }
    
    /*******************手机虚拟按键栏 相关API*****************************************/
    public static boolean hasNavigationBar(Context context)
    {
        boolean hasNavigation = false;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            // 获取真实尺寸失败时默认认为有虚拟按键栏
            hasNavigation = true;
            int display_heigh = display.getHeight();
            int display_width = display.getWidth();
            
            try
            {
                Method mt = Display.class.getMethod("getRealSize", Point.class);
                Point point = new Point();
                mt.setAccessible(true);
                mt.invoke(display, point);
                
                int raw_height = point.y;
                int raw_width = point.x;
                
                if(display_heigh > display_width)
                {
                    hasNavigation =  raw_height == display_heigh ? false : true;
                }
                else
                    hasNavigation =  (raw_width == display_width && raw_height == display_heigh) ? false : true;
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return hasNavigation;
    }
    
    /**
     * 返回屏幕密度，context为null时返回0
     */
    public final static float displayDensity(Context ctx)
    {
        // getResources() is reached only for a non-null context.
        return ctx == null ? 0 :ctx.getResources().getDisplayMetrics().density;
    }
    
    /**
     * Reads the framework dimension navigation_bar_height in portrait and navigation_bar_width in
     * landscape, so the value does not depend on what the window currently shows.
     */
    public static int getNavigationBarHeightNew(Activity mActivity)
    {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int display_heigh = display.getHeight();
        int display_width = display.getWidth();

        if (display_heigh > display_width)
        {
            return  mActivity.getResources().getDimensionPixelSize(mActivity.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        }
        else
        {
           return mActivity.getResources().getDimensionPixelSize(mActivity.getResources().getIdentifier("navigation_bar_width", "dimen", "android"));
        }
    }

    /**
     * In multi-window mode it uses the framework dimension; otherwise it subtracts the usable size
     * from the real size along the long axis, e.g. 1920 - 1794 = 126 in portrait. Returns 0 for a
     * null display or a reflection failure.
     */
    public static int getNavigationBarHeight(Activity mActivity)
    {
        int navigationBarHeight = 0;

        if (APP.isInMultiWindowMode)
        {
            navigationBarHeight = getNavigationBarHeightNew(mActivity);
            return navigationBarHeight;
        }

        Display display = mActivity.getWindowManager().getDefaultDisplay();
        if (display != null)
        {
            int display_heigh = display.getHeight();
            int display_width = display.getWidth();
            DisplayMetrics dm = new DisplayMetrics();
            try
            {
                // 调用getRealMetrics()方法，此时得到dm里面包含的是包含虚拟导航键的真实屏幕大小
                Class<?> c = Class.forName("android.view.Display");
                // getRealMetrics is looked up by reflection; a lookup failure leaves the height at
                // 0.
                Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, dm);
                if (display_heigh > display_width)
                {
                    navigationBarHeight = dm.heightPixels - display_heigh;
                }
                else
                {
                    navigationBarHeight = dm.widthPixels - display_width;
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return navigationBarHeight;
    }

    /**
     * False below API 19 and in landscape. In portrait it is true when the real height differs
     * from the usable height or a navigation bar background view has been seen; a missing display
     * or a reflection failure keeps the default true.
     */
    public static boolean isCanImmersive(Context context)
    {
        boolean isCan = true;
        if (Build.VERSION.SDK_INT < 19)
        {
            return false;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display == null)
        {
            return isCan;
        }
        int display_heigh = display.getHeight();
        int display_width = display.getWidth();
        try
        {
            Method mt = Display.class.getMethod("getRealSize", Point.class);
            Point point = new Point();
            mt.setAccessible(true);
            mt.invoke(display, point);
            int raw_height = point.y;
            int raw_width = point.x;
            boolean hasNavigationstatus = false;

            if (display_heigh > display_width)
            {
                try
                {
                    // A positive view check is stored in SPHelperTemp, so later calls skip the
                    // view lookup; a negative result is not stored and is checked again each time.
                    hasNavigationstatus = SPHelperTemp.getInstance().getBoolean("HAS_NAVIGATIONBAR", false);

                    if (!hasNavigationstatus)
                    {
                        hasNavigationstatus = (APP.getCurrActivity().getWindow().getDecorView().findViewById(android.R.id.navigationBarBackground) != null);
                        if (hasNavigationstatus)
                        {
                            SPHelperTemp.getInstance().setBoolean("HAS_NAVIGATIONBAR", true);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (raw_height != display_heigh || hasNavigationstatus == true)
                {
                	isCan = true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
            	// 横屏时不支持沉浸式
            	isCan = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return isCan;
    }
    
    /**
     * Unpacks the number from getNetAndApnType: low two digits are the connection code, the next
     * two the telephony network type, the next the network class. For example 31301 gives code 1,
     * type 13 and class 3, so NET_4G.
     */
    public static int parserNetType() {
    	
    	int netType =  DeviceInfor.NET_UNKNOW;//网络类型
        int p21 = DeviceInfor.getNetAndApnType(APP.getAppContext());
        int netApnType = p21;
        int apnType = netApnType % NET_TYPE_MULTIPLIER;

        netApnType = netApnType / NET_TYPE_MULTIPLIER;
        int networkType = netApnType % NET_TYPE_MULTIPLIER;

        netApnType = netApnType / NET_TYPE_MULTIPLIER;
        int wapType = netApnType % NET_TYPE_MULTIPLIER;

        // A code of 99 means the connection could not be read and returns NET_UNKNOW.
        if (apnType != DEFAULT_NET_CODE) {
            // Wi-Fi code 3 wins before any telephony data is considered.
            if (apnType == 3) {
                netType = DeviceInfor.NET_WIFI;
            }
            else if (wapType == 3) {
                netType = DeviceInfor.NET_4G;
            }
            else if(wapType == 2){
                netType = DeviceInfor.NET_3G;
            }
            else if(wapType == 1){
                netType = DeviceInfor.NET_2G;
            }
            else{
                // Used when the class is 0 or unknown: the cases group TelephonyManager
                // network-type values, and 13 alone maps to NET_4G.
                switch (networkType) {
                    case 1:
                    case 2:
                    case 4:
                    case 7:
                    case 11:
                        netType = DeviceInfor.NET_2G;
                        break;
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14:
                    case 15:
                        netType = DeviceInfor.NET_3G;
                        break;
                    case 13:
                        netType = DeviceInfor.NET_4G;
                        break;
                    default:
                        // With no usable network type, the APN-based connection code decides; 4
                        // and 5 give NET_3G, the other listed codes NET_2G.
                        switch(apnType){
                            case 4:
                            case 5:
                                netType = DeviceInfor.NET_3G;
                                break;
                            case 0:
                            case 1:
                            case 2:
                            case 8:
                            case 9:
                            case 10:
                                netType = DeviceInfor.NET_2G;
                                break;
                            default:
                                // Other combinations, such as the ctlte code 11 with class and
                                // type both 0, stay NET_UNKNOW.
                                if(wapType != 0 && networkType != 0) {
                                    netType = DeviceInfor.NET_3G;
                                }
                                break;
                        }
                        break;

                }
            }
        }

        return netType;
    }
    
    public static boolean isTabletDevice() {
		// True for the large and xlarge screen-layout size classes.
		return (APP.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
    
    /**
     * True only when /system/build.prop can be read and defines ro.build.hw_emui_api_level; any
     * read failure returns false.
     */
    public static boolean isEMUI()
    {
    	boolean result = false;
    	File fileBuild = new File(Environment.getRootDirectory(), "build.prop");
        FileInputStream fis;
        try {
        	Properties prop = new Properties();
            fis = new FileInputStream(fileBuild);
            prop.load(fis);
            if((prop.getProperty("ro.build.hw_emui_api_level", null)) != null){
            	return true; 
            }else{
            	return false;
            }
        } catch (Exception e) {
    	}
		return result;
    }
    
    /**
     * Formats the hardware address of the interface that owns the first non-loopback IPv4 address
     * as uppercase colon-separated hex, e.g. byte 0x0a becomes "0A". A non-empty result is saved
     * in SPHelper; when none can be read, the last saved value or "" is returned.
     */
    public static String getLocalMacAddress()
    {
        String strMacAddr = "";

        try
        {
			InetAddress ip = getLocalInetAddress();
			byte[] b = NetworkInterface.getByInetAddress(ip).getHardwareAddress();
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < b.length; i++)
			{
				if (i != 0)
				{
					buffer.append(':');
				}
				String str = Integer.toHexString(b[i] & 0xFF);
				// 0 + str is string concatenation, padding single hex digits to two characters.
				buffer.append(str.length() == 1 ? 0 + str : str);
			}
            strMacAddr = buffer.toString().toUpperCase();

            if (!TextUtils.isEmpty(strMacAddr)) {
                // 保存这个有效的Mac地址
                SPHelper.getInstance().setString("wlan_mac_address", strMacAddr);
            }
        }
        catch (Throwable e)
        {
        }

        if (TextUtils.isEmpty(strMacAddr)) {
            // 有可能Failed to obtain local MAC address, 则取上次保存的一个有效的Mac地址
            strMacAddr = SPHelper.getInstance().getString("wlan_mac_address", "");
        }

        return strMacAddr;
    }
    
    /**
     * Returns the first address that is not loopback and has no ':' in its text form, which skips
     * IPv6; the inner loop resets ip to null so a rejected address is never returned, giving null
     * when none matches.
     */
    public static InetAddress getLocalInetAddress() 
    {
    	InetAddress ip = null;
        try
        {
            Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
            while (en_netInterface.hasMoreElements())
            {
                NetworkInterface ni = en_netInterface.nextElement();
                Enumeration<InetAddress> en_ip = ni.getInetAddresses();
                while (en_ip.hasMoreElements())
                {
                    ip = en_ip.nextElement();
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1)
                        break;
                    else
                    	ip = null;
                }
                if (ip != null)
                    break;
            }
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }
        return ip;
	}
}
