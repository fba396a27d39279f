/*
 * Stand-in for the payeco plugin's PayecoPluginPayIn. The payeco plugin is not part of this build:
 * a payment is not made and is reported back unpaid.
 */
package com.payeco.android.plugin;

import android.app.Activity;

import java.util.Map;

public class PayecoPluginPayIn {

    public static final String ERR_UNAVAILABLE = "9999";

    public static void doPay(Activity activity, Map<String, Object> params, PayecoPluginPayCallBack callBack) {
        if (callBack != null) {
            callBack.callBack(null, ERR_UNAVAILABLE, "payeco plugin is not available");
        }
    }
}
