/*
 * Routes push-connection messages and errors to Android's log under one fixed tag. Info, error and
 * debug levels are used as the method names suggest.
 */
package util;

import android.util.Log;

/**
 * Log of the push connection (nocket): messages and errors under one tag.
 */
public class Logger {

    private static final String TAG = "nocket";

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.i(TAG, String.valueOf(msg));
    }

    public static void log(Throwable e) {
        Log.e(TAG, "", e);
    }

    public static void log(String msg, Throwable e) {
        Log.e(TAG, String.valueOf(msg), e);
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
