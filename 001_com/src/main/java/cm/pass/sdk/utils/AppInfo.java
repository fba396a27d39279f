/*
 * Singleton wrapper around PackageManager for this app's own package. getInstance stores the first
 * context and fetches the PackageManager once. The getters read the package name, version code,
 * version name, and an MD5 hex fingerprint of the signing certificate. Later getInstance calls
 * ignore their context argument.
 */
package cm.pass.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

/**
 * 获取应用信息
 */
public class AppInfo {
    private Context context;
    private PackageManager packageManager;

    private static AppInfo instance;

    private AppInfo(Context c) {
        context = c;
    }

    public static AppInfo getInstance(Context c) {
        if (instance == null)
        {
            instance = new AppInfo(c);
            // getPackageManager must run here because getPackageInfo2 reads the packageManager
            // field directly and would otherwise find it null.
            instance.getPackageManager();
        }
        return instance;
    }

    public PackageManager getPackageManager() {
        if (packageManager == null)
            packageManager = context.getPackageManager();
        return packageManager;
    }

    /**
     * Returns null if the package lookup fails.
     */
    public PackageInfo getPackageInfo2() {
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    public String getPackageName() {
        PackageInfo info = getPackageInfo2();
        return info.packageName;
    }

    public int getVersionCode() {
        PackageInfo info = getPackageInfo2();
        return info.versionCode;
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo2();
        return info.versionName;
    }

    public final String getAppId() {
        return "8888";
    }

    public final String getChannelCode() {
        return "5";
    }

    /**
     * 获取签名信息
     */
    public String getSignatureMd5() {

        PackageInfo packageInfo;
        String strMd5 = null;
        try {
            // Only the first signature is hashed; any failure, such as an empty signature array,
            // returns null.
            packageInfo = getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            android.content.pm.Signature[] signatures = packageInfo.signatures;
            strMd5 = md5Hex(signatures[0].toByteArray());
        } catch (Exception e1) {

            e1.printStackTrace();
        }
        return strMd5;
    }

    /**
     * Hashes the bytes with MD5 and writes each digest byte as two lowercase hex digits, high
     * nibble first, so the 16-byte digest becomes 32 characters. Returns null if MD5 is
     * unavailable.
     */
    public String md5Hex(byte[] bt) {
        String md5str = null;
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bt);
            byte[] btRrviceBytes = md.digest();
            char str[] = new char[2 * btRrviceBytes.length];
            int k = 0;
            for (int i = 0; i < btRrviceBytes.length; i++) {
                byte byte0 = btRrviceBytes[i];
                // The byte is sign-extended to int, but masking with 0xf after the shift keeps
                // only the high nibble. Byte 0xA5 (-91) gives index 10, 'a', and the next line
                // adds '5', giving "a5".
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            md5str = new String(str);
        } catch (Exception exception) {

        }
        return md5str;
    }
}
