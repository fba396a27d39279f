/*
 * Decodes Base64 text with Android's DEFAULT flags; malformed input throws
 * IllegalArgumentException.
 */
package util;

import android.util.Base64;

/**
 * Text form of the binary push payloads (Base64).
 */
public class StringCodec {

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
