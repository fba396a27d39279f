/*
 * Forwards tagged info and error messages to Android's Log at matching levels.
 */
package app.util2;

import android.util.Log;

public class LogUtils {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
