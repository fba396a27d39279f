/*
 * Stand-in for the Alipay security SDK's ExceptionLogger: writes the exception to the log.
 */
package com.alipay.apmobilesecuritysdk.logging;

import android.util.Log;

public class ExceptionLogger {
    public static void log(Throwable t) {
        Log.e("apsecurity", "exception", t);
    }
}
