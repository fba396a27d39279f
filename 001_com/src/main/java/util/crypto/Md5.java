/*
 * Computes the MD5 digest of a string and renders it as 32 hex characters, lowercase from md5 and
 * uppercase from md5Upper.
 */
package util.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
    /**
     * 获取md5
     */
    public static final String md5(String info) {
        String result = null;
        try {
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // under other charsets. A null info throws.
            byte[] bs = MessageDigest.getInstance("MD5").digest(
                    info.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bs.length; i++) {
                // A byte below 0x10 gives one hex digit and gets a leading zero, so 0x0a becomes
                // "0a" and each byte keeps two characters.
                if (Integer.toHexString(bs[i] & 0xFF).length() == 1)
                    sb.append("0").append(Integer.toHexString(bs[i] & 0xFF));
                else
                    sb.append(Integer.toHexString(bs[i] & 0xFF));
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public static final String md5Upper(String info){
        return md5(info).toUpperCase();
    }

}
