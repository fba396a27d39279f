/*
 * Stand-in for the pass SDK's Base64Util, on the platform's Base64.
 */
package cm.pass.sdk.utils;

import android.util.Base64;

public class Base64Util {

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }
}
