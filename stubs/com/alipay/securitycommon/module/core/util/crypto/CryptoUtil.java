/*
 * Stand-in for Alipay securitycommon's CryptoUtil: encrypts stored values with AES under a random
 * key made for this run of the app (not kept), so stored values can be read back only until the
 * app stops; values are Base64 text.
 */
package com.alipay.securitycommon.module.core.util.crypto;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private static String key;

    public static synchronized String getKey() {
        if (key == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        return key;
    }

    private static byte[] run(int mode, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"));
        return cipher.doFinal(data);
    }

    public static String encrypt(String key, String value) {
        try {
            return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, key, value.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the text was not made with this key.
     */
    public static String decrypt(String key, String value) {
        try {
            return new String(run(Cipher.DECRYPT_MODE, key, Base64.decode(value, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
