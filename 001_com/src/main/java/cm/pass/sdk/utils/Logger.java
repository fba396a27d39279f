/*
 * Thin switch over android.util.Log. The static enabled flag gates error, debug and info output
 * for every caller at once, and setEnabled on the shared instance changes that same flag.
 */
package cm.pass.sdk.utils;

import android.util.Log;

public class Logger {

    public static final Logger INSTANCE = new Logger();
    public static boolean enabled = true;

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean switchFlag) {
        enabled = switchFlag;
    }

    public static final void logError(String tag, String body) {
        if (enabled) {
            Log.e(tag, body);
        }
    }

    public static final void logDebug(String tag, String body) {
        if (enabled) {
            Log.d(tag, body);
        }
    }

    public static final void logInfo(String tag, String body) {
        if (enabled) {
            Log.i(tag, body);
        }
    }
}
