/*
 * Stand-in for the pass SDK's AuthEncryptUtil: encrypts a token before it is stored, with DES
 * (DesEncrypt) under a key made from the app's package name.
 */
package cm.pass.sdk.utils;

import android.content.Context;

public class AuthEncryptUtil {
    private static AuthEncryptUtil instance;
    private final String key;

    private AuthEncryptUtil(Context context) {
        String pkg = context.getPackageName() + "00000000";
        key = pkg.substring(0, 8);
    }

    public static synchronized AuthEncryptUtil getInstance(Context context) {
        if (instance == null) {
            instance = new AuthEncryptUtil(context);
        }
        return instance;
    }

    public String doEncrypt(String text) {
        return text == null ? null : DesEncrypt.encryptDes(key, text);
    }
}
