/*
 * Collects device, app and SIM details and turns them into request material for the
 * behavior-upload code. The details include identifiers such as the utdid, IMEI and SIM operator,
 * plus package and version data and screen size. buildClientDataParams pulls all of these from
 * BEvent's app context into one ArrayMap, and records in SPHelperTemp whether the IMEI could be
 * read and how often it could not. generateSessionId stores its result in SPHelperTemp under
 * "session_id", where SessionEvent reads it back. buildQueryString and buildSignature turn a
 * parameter map into a URL-encoded query string or an MD5 signature over its sorted entries.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.vellelor.iReader.ui.activity.NetWarnDialog;
import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import logupload.TopicNames;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class DeviceInfoHelper {
    /**
     * The class holds only static helpers; the constructor throws so that even a reflective
     * instantiation fails.
     */
    private DeviceInfoHelper() {
        throw new AssertionError();
    }

    /**
     * Formats the local date as yyyyMMdd and parses it, so the result equals year*10000 +
     * month*100 + day and compares in calendar order as a plain int; -1 means the current time.
     */
    public static int getDateNumber(long time) {
        Date date;
        if (time == -1) {
            date = new Date();
        } else {
            date = new Date(time);
        }
        return Integer.parseInt(DateFormat.format("yyyyMMdd", date).toString());
    }

    /**
     * Returns false until NetWarnDialog.isNetWarnShown() is true. After that, "-1" in
     * RepairConfig.allowNetworkType allows any network. Otherwise the setting is a comma list of
     * Device.getNetType() codes matched case-insensitively as strings, so "1,2" with current type
     * 2 returns true at the second entry.
     */
    public static boolean isDeviceTypeEnabled() {
        boolean enable = false;
        if (NetWarnDialog.isNetWarnShown()) {
            if (RepairConfig.allowNetworkType.equals("-1")) {
                enable = true;
            } else {
                int currentType = Device.getNetType();
                String currentTypeStr = String.valueOf(currentType);
                String[] allowTypes = RepairConfig.allowNetworkType.split(",");
                int length = allowTypes == null ? 0 : allowTypes.length;
                if (length != 0) {
                    for (int i = 0; i < length; i++) {
                        if (allowTypes[i].equalsIgnoreCase(currentTypeStr)) {
                            return true;
                        }
                    }
                } else {
                    enable = RepairConfig.allowNetworkType.equalsIgnoreCase(currentTypeStr);
                }
            }
        }
        return enable;
    }

    public static final int NET_TYPE_NONE = 0;
    public static final int NET_TYPE_WIFI = 1;
    public static final int NET_TYPE_MOBILE = 2;
    public static final int NET_TYPE_OTHER = 3;

    /**
     * 生成session_id并保存：
     * md5(user_id + "_" + 年份末两位 + 月 + 日 + 时 + 分 + 秒 + 六位随机数)
     */
    @SuppressLint("DefaultLocale")
    public static String generateSessionId(Context context) {
        String sessionId = null;
        try {
            sessionId = "";

            Calendar currTime = Calendar.getInstance();
            int currYear = currTime.get(Calendar.YEAR);
            int currMonth = currTime.get(Calendar.MONTH) + 1;
            int currDay = currTime.get(Calendar.DAY_OF_MONTH);
            int currHour = currTime.get(Calendar.HOUR_OF_DAY);
            int currMinute = currTime.get(Calendar.MINUTE);
            int currSecond = currTime.get(Calendar.SECOND);
            Random random = new Random(System.currentTimeMillis());
            // Keeps the last six decimal digits (0 to 999999) to fill the %06d slot below.
            int r = Math.abs(random.nextInt()) % 1000000;

            // Every time field is zero-padded to two digits and r to six, so month 4 becomes "04"
            // and r 42 becomes "000042", for an 18-character string.
            sessionId = String.format("%02d%02d%02d%02d%02d%02d%06d", currYear % 100, currMonth, currDay, currHour, currMinute, currSecond, r);
            String user_id = Account.getInstance().getUserName();
            // The user name prefix keeps ids of different accounts apart even within the same
            // second; the stored id is the MD5 string of "user_name" + "_" + that timestamp text.
            sessionId = MD5.getMD5(user_id + "_" + sessionId);
            LOG.d("sessionId::" + sessionId);
        } catch (Exception e) {
            // On any failure the id becomes "unknown"; the finally block then saves whatever
            // sessionId holds, so "session_id" is always rewritten by a call.
            sessionId = "unknown";
            LOG.e("generateSession::" + e);
        } finally {
            SPHelperTemp.getInstance().setString("session_id", sessionId);
        }
        return sessionId;
    }

    /**
     * Returns the UTDevice utdid passed through Util.urlEncode, or an empty string if either call
     * throws.
     */
    public static String getUtdid(Context appContext) {
        String utdid;
        try {
            utdid = Util.urlEncode(UTDevice.getUtdid(appContext));
        } catch (Exception e) {
            utdid = "";
            LOG.e("Could not get device id");
        }
        return utdid;
    }

    public static String getPackageName(Context appContext) {
        return appContext.getPackageName();
    }


    /**
     * Reads the label PackageManager reports for this app's own ApplicationInfo; a
     * NameNotFoundException yields an empty string.
     */
    public static String getAppName(Context appContext) {
        String appName;
        try {
            PackageManager packageManager = appContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appContext.getPackageName(), 0);
            appName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            appName = "";
            LOG.e("Could not get app name");
        }
        return appName;
    }

    /**
     * 得到当前应用的verson Code
     *
     * @return 获取的时候没做处理，可能返回-1
     */
    public static Integer getVersionCode(Context appContext) {
        // Boxed Integer starting at -1, returned unchanged if the package lookup throws.
        Integer versionCode = -1;
        try {
            PackageManager packageManager = appContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            LOG.e("Could not get versionCode:", e);
        }
        return versionCode;
    }

    /**
     * 得到当前应用的verson name
     *
     * @return 获取的时候没做处理，可能返回空字符串
     */
    public static String getVersionName(Context appContext) {
        String versionName;
        try {
            PackageManager packageManager = appContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            LOG.e("Could not get versionName:", e);
            versionName = "";
        }
        return versionName;
    }

    /**
     * Returns the size as "long x short", so a 1080-by-1920 portrait screen gives "1920x1080" in
     * either orientation; Locale.US keeps the digits ASCII.
     */
    public static String getScreenResolution(Context appContext) {
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics is called by reflection to get the full display size; if lookup or
            // invocation throws, the getMetrics values filled above are used instead.
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            return String.format(Locale.US, "%dx%d", Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels));
        } catch (Exception e) {
            // 反射失败时使用getMetrics的结果
        }
        return String.format(Locale.US, "%dx%d", Math.max(metrics.widthPixels, metrics.heightPixels), Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * 获取设备的IMEI。获取不到时返回值为空字符串
     */
    public static String getImei(Context appContext) {
        String imei;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can return null without throwing, so callers may get null as well as the
            // empty string set when an exception such as a missing permission occurs.
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            imei = "";
            LOG.e("Could not get IMEI:", e);
        }
        return imei;
    }

    /**
     * 获取设备的SimSerialNumber
     * 会出现获取不到SimSerialNumber 的情况，返回值为空字符串
     */
    public static String getSimSerialNumber(Context appContext) {
        String simnum = "";
        try {
            TelephonyManager tm = (TelephonyManager) appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);//获取系统服务
            // As with the IMEI, the result can be null; buildClientDataParams maps a null serial
            // to an empty string.
            simnum = tm.getSimSerialNumber();
        } catch (Exception e) {
            simnum = "";
            LOG.e("Could not get Sim netCode:", e);
        }
        return simnum;
    }

    /**
     * 功能简述: 获取SIM卡运营商
     * 移动 ---- 0
     * 联通 ---- 1
     * 电信 ---- 3
     * 未插卡或获取失败 ---- 2
     * 其他运营商 ---- 运营商代码
     */
    public static String getSimOperatorCode(Context appContext) {
        // Stays "2" when the SIM is not ready, the operator string is null or empty, or any call
        // throws.
        String simOperatorCode = "2";
        try {
            TelephonyManager iPhoneManager = (TelephonyManager) appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (iPhoneManager != null && iPhoneManager.getSimState() == TelephonyManager.SIM_STATE_READY) { //SIM_STATE_READY = 5
                // getSimOperator gives the MCC+MNC string, e.g. "46001" maps to "1"; any code not
                // listed below is returned unchanged.
                String simOperatorMNC = iPhoneManager.getSimOperator();
                if (simOperatorMNC != null && simOperatorMNC.length() > 0) {
                    if (simOperatorMNC.equals("46000")
                            || simOperatorMNC.equals("46002")
                            || simOperatorMNC.equals("46007")) {
                        // 中国移动
                        simOperatorCode = "0";
                    } else if (simOperatorMNC.equals("46001")) {
                        // 中国联通
                        simOperatorCode = "1";
                    } else if (simOperatorMNC.equals("46003")
                            || simOperatorMNC.equals("46005")
                            || simOperatorMNC.equals("46011")) {
                        // 中国电信
                        simOperatorCode = "3";
                    } else {
                        // 其他运营商直接返回运营商代码
                        simOperatorCode = simOperatorMNC;
                    }
                }
            }
        } catch (Exception e) {
            LOG.e("Could not get Sim netCode:", e);
        }
        return simOperatorCode;
    }

    /**
     * Hashes app version, channel id, version code and user name joined with no separator, so
     * "7.1", "ch", 100 and "u" hash "7.1ch100u". An empty Account user name falls back to the
     * "UserName" value in SPHelper; any exception gives an empty sign.
     */
    public static String getClientDataSign(Context appContext) {
        String sign;
        try {
            String app_version = Device.APP_UPDATE_VERSION;
            String channel_id = Device.CHANNEL_ID;
            int version_code = getVersionCode(appContext);
            String user_id = Account.getInstance().getUserName();
            if (TextUtils.isEmpty(user_id)) {
                user_id = SPHelper.getInstance().getString("UserName", "");
            }
            sign = app_version + channel_id + version_code + user_id;
            sign = MD5.getMD5(sign);
        } catch (Exception e) {
            sign = "";
            LOG.e("Could not get clientdata sign");
        }
        return sign;
    }

    /**
     * Appends key=value& for each entry with a non-empty key and non-null value, in the map's
     * iteration order; only values are URL-encoded, so {a:"x y", b:null} gives "a=x+y".
     */
    public static String buildQueryString(Map<String, String> param) {
        StringBuilder temp = new StringBuilder(10);
        temp.setLength(0);

        for (Map.Entry<String, String> entry : param.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextUtils.isEmpty(key) || value == null) {
                continue;
            }
            temp.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
        }

        String result = temp.toString();
        // Drops the trailing "&"; an empty map, or one where every entry was skipped, yields "".
        return result.length() < 1 ? "" : result.substring(0, result.length() - 1);
    }

    /**
     * Sorts keys in natural String order and skips empty keys and null values, so the signature
     * does not depend on map order. It then takes the MD5 of "k1=v1&k2=v2...", with the reverseKey
     * value reversed first: {topic:"abc", a:"1"} with reverseKey "topic" hashes "a=1&topic=cba".
     */
    public static String buildSignature(Map<String, String> params, String reverseKey) {
        List<String> keyList = new ArrayList<String>(params.keySet());
        Collections.sort(keyList);

        StringBuilder data = new StringBuilder();
        String key;
        String value;
        for (int i = 0, n = keyList.size(); i < n; i++) {
            key = keyList.get(i);
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            value = params.get(key);
            if (value == null) {
                continue;
            }
            // The "&" goes before every pair but the first, so skipped entries leave no stray
            // separators.
            if (data.length() > 0) {
                data.append("&");
            }
            data.append(key).append("=");
            data.append(key.equals(reverseKey) ? new StringBuffer(value).reverse() : value);
        }

        return MD5.getMD5(data.toString());
    }

    /**
     * Builds the "clientData" parameter set from BEvent's app context; ints such as version code
     * and network are sent as strings, and fields with no source are sent as empty strings.
     */
    public static ArrayMap<String, String> buildClientDataParams() {
        String packageName = getPackageName(BEvent.getAppContext());
        int versionCode = getVersionCode(BEvent.getAppContext());
        String versionName = getVersionName(BEvent.getAppContext());
        String resolution = getScreenResolution(BEvent.getAppContext());

        String imei = getImei(BEvent.getAppContext());
        // Each call without an IMEI adds one to "imei_count_key" and sets "imei_key" false; a
        // later successful read sets the flag true but leaves the count as it was.
        if (TextUtils.isEmpty(imei)) {
            //获取不到imei计数加1
            int record_count = SPHelperTemp.getInstance().getInt("imei_count_key", 0);
            SPHelperTemp.getInstance().setInt("imei_count_key", ++record_count);
            //IMEI获取失败标志位
            SPHelperTemp.getInstance().setBoolean("imei_key", false);
        } else {
            //IMEI获取成功标志位
            SPHelperTemp.getInstance().setBoolean("imei_key", true);
        }

        String deviceId = getUtdid(BEvent.getAppContext());
        String simType = getSimOperatorCode(BEvent.getAppContext());
        String simNum = getSimSerialNumber(BEvent.getAppContext());
        int network = DeviceInfor.getNetAndApnType(BEvent.getAppContext());
        ArrayMap<String, String> paramMap = new ArrayMap<>();

        paramMap.put("type", "clientData");
        paramMap.put("package_name", packageName);
        paramMap.put("app_version", Device.APP_UPDATE_VERSION);
        paramMap.put("device_id", deviceId);
        paramMap.put("user_id", Account.getInstance().getUserName());
        paramMap.put("rgt", "7");
        paramMap.put("channel_id", Device.CHANNEL_ID);
        paramMap.put("channel_id2", "");
        paramMap.put("channel_inner", "");
        paramMap.put("os_version", Build.VERSION.RELEASE);
        paramMap.put("app_platform", "501603");
        paramMap.put("resolution", resolution);
        paramMap.put("network", network + "");
        paramMap.put("version_code", versionCode + "");
        paramMap.put("version_name", versionName);
        paramMap.put("device_manufacturer", Build.MANUFACTURER);
        paramMap.put("device_brand", Build.BRAND);
        paramMap.put("device_model", Build.MODEL);
        paramMap.put("imei", imei);
        paramMap.put("phone_apn", simType);
        // The SIM serial may be null and is replaced by ""; imei is put as read, so its entry can
        // be null.
        paramMap.put("sim_num", simNum == null ? "" : simNum);
        paramMap.put("phone_num", "");
        paramMap.put("topic", TopicNames.USER_CLIENTDATA_TOPIC);
        return paramMap;
    }

}
