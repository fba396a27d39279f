/*
 * Static fields hold the request values. The version and channel are set when the class loads,
 * from AppSettings, whose static block has run reload by then. The device id is set by init, which
 * needs the application context, and the notch fields by initNotch, which needs an attached
 * window. P2, p2 and channelId copy CHANNEL_ID at load time. Every net-type method ends in
 * DeviceInfor.getNetType.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.util.HashMap;
import java.util.Map;

/**
 * The device and build as the requests report them: ids, channel, version, network type and the
 * screen's notch. DeviceInfor reads the hardware; this class keeps the values the app sends.
 */
public class Device {

    /**
     * Inner version of this build (p3), a number: the newest version the code checks for
     * (16020003, barcode orders), unless the debug settings saved another one.
     */
    public static String APP_UPDATE_VERSION = TextUtils.isEmpty(AppSettings.innerVersion) ? "16020003" : AppSettings.innerVersion;
    /**
     * Distribution channel of this build (p2), unless the debug settings saved another one.
     */
    public static String CHANNEL_ID = TextUtils.isEmpty(AppSettings.channel) ? "100000" : AppSettings.channel;
    /**
     * These are copies taken at class load; assigning CHANNEL_ID later leaves them unchanged.
     */
    public static String P2 = CHANNEL_ID;
    public static String p2 = CHANNEL_ID;
    public static String channelId = CHANNEL_ID;
    public static String platformId = "501603";

    /**
     * Extra request parameters appended after the device parameters.
     */
    public static Map<String, String> EXTRA_PARAMS = new HashMap<String, String>();

    /**
     * Stays "" until init runs, so getDeviceId returns "" before that.
     */
    public static String ID = "";
    public static String deviceId = "";

    public static boolean isNotchScreen = false;
    /**
     * Height of the notch (the cut-out's top inset) in pixels; 0 without a notch.
     */
    public static int padding_top = 0;

    private static final int PUSH_PORT = 8082;

    public static void init() {
        Context context = APP.getAppContext();
        DeviceInfor.init(context);
        String id = DeviceInfor.getDeviceId();
        // A null id becomes "", so the id can be joined into strings without producing "null".
        ID = id == null ? "" : id;
        deviceId = ID;
    }

    /**
     * Reads the display cut-out of an attached activity window.
     */
    public static void initNotch(Activity activity) {
        // DisplayCutout exists from API level 28. On older systems, or without a window, the notch
        // fields keep their values.
        if (Build.VERSION.SDK_INT < 28 || activity == null || activity.getWindow() == null) {
            return;
        }
        // Root insets are null before the view is attached. The cut-out is then null, and the
        // fields are reset to no notch, 0.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        isNotchScreen = cutout != null && cutout.getSafeInsetTop() > 0;
        // cutout is non-null here whenever isNotchScreen is true, because the line above requires
        // it.
        padding_top = isNotchScreen ? cutout.getSafeInsetTop() : 0;
    }

    public static String getDeviceId() {
        return ID;
    }

    public static String getChannelId() {
        return CHANNEL_ID;
    }

    public static String getDistChannel() {
        return CHANNEL_ID;
    }

    public static String getVersionId() {
        return APP_UPDATE_VERSION;
    }

    public static String getP3() {
        return APP_UPDATE_VERSION;
    }

    public static String getPackageParam() {
        return APP.getPackageName();
    }

    /**
     * Connection type: -1 without a network, 3 on Wi-Fi, else the mobile access point's code.
     */
    public static int getNetType() {
        return DeviceInfor.getNetType(APP.getAppContext());
    }

    public static int getNetType(Context context) {
        return DeviceInfor.getNetType(context);
    }

    /**
     * Like getNetworkType and getDeviceState below, an alias of getNetType with the same codes.
     */
    public static int getCurrentNetType() {
        return getNetType();
    }

    public static int getNetworkType() {
        return getNetType();
    }

    /**
     * -1 while the device is offline.
     */
    public static int getDeviceState() {
        return getNetType();
    }

    /**
     * 1 phone, 2 pad, 4 TV, from the screen's size.
     */
    public static int getDeviceType(Context context) {
        // Calls DeviceInfor.init with the given context before reading the screen type, so
        // mScreenType is filled in even if Device.init never ran.
        DeviceInfor.init(context);
        if (DeviceInfor.mScreenType == DeviceInfor.ScreenType.PAD) {
            return 2;
        }
        return DeviceInfor.mScreenType == DeviceInfor.ScreenType.TV ? 4 : 1;
    }

    public static String getDeviceInfo() {
        // String.valueOf turns a null field into the text "null" before it is encoded. Uri.encode
        // then escapes each value, so a model "A B" is sent as "A%20B".
        return "brand=" + Uri.encode(String.valueOf(DeviceInfor.mBrand)) + "&model=" + Uri.encode(String.valueOf(DeviceInfor.mModelNumber))
                + "&os=" + Uri.encode(String.valueOf(DeviceInfor.mAndroidVersion));
    }

    /**
     * The push server runs on the host of the server setting (AppSettings.host).
     */
    public static String getServerAddress() {
        String host = Uri.parse(AppSettings.host).getHost();
        return host == null ? "127.0.0.1" : host;
    }

    public static int getPort() {
        // A fixed port; the port in the host setting is not used here.
        return PUSH_PORT;
    }
}
