/*
 * md5 encodes the text as UTF-8 and leaves the digest to hashBytes.
 */
package app.util;

import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex; empty for empty or missing input.
 */
public class HashUtils {

    public static String md5(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        try {
            return hashBytes(text.getBytes("UTF-8"));
        } catch (Exception e) {
            return "";
        }
    }

    public static String hashBytes(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first, leading zero kept, so the
                // 16-byte digest gives 32 characters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // A digest failure also yields the empty string, so callers cannot tell it from empty
            // input.
            return "";
        }
    }
}
