/*
 * The key is MD5.getMD5 of the URL, so equal URLs share one cache file.
 */
package app.util2;

import com.torbedor.iReader.tools.MD5;

/**
 * url 转为缓存文件名
 */
public class UrlKeys {

    public static String toKey(String url) {
        return MD5.getMD5(url);
    }
}
