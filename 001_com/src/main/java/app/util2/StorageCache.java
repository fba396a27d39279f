/*
 * Finds the app's ad cache and download directories on external storage and remembers whether
 * storage is mounted. init builds both directories from a Context, preferring the Context's
 * external directories and falling back to a path made from the storage root and package name.
 * getAdCacheDir returns null until init has produced an existing folder.
 */
package app.util2;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 存储系统工具类。
 * 获取存储路径
 */
public class StorageCache {

    /**
     * ad cache dir. e.g. Android/data/&lt;package&gt;/cache/.ad/
     */
    private static File adCacheDir;

    /**
     * download dir. e.g. Android/data/&lt;package&gt;/files/Download/.zyad/
     */
    private static File downloadDir;

    /**
     * 用来记录之前存储状态 0:没有 1:有
     */
    private static int storageState = -1;

    /**
     * sdcard
     *
     * @return true：已挂载；false:未挂载
     */
    public static boolean isStorageAvailable() {
        // Uses the cached result, so Environment is queried only on the first call or when the
        // uncached overload runs.
        return isStorageAvailable(true);
    }

    /**
     * 检测是否挂载卡
     *
     * @param isGetCache 是否考虑以前的卡状态，true:是。
     * @return 卡是否可用
     */
    public static boolean isStorageAvailable(boolean isGetCache) {
        boolean isCan;
        // 判断之前是否已经检测过，如果是，则根据上次检测结果返回
        if (isGetCache) {
            // A value of -1 means not yet checked; once 0 is stored, a card mounted later still
            // reads as unavailable until isStorageAvailable(false) runs.
            if (0 == storageState) {
                return false;
            }
            if (1 == storageState) {
                return true;
            }
            // 没有取值,则执行第一次判读
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                storageState = 1;
                isCan = true;
            } else {
                storageState = 0;
                isCan = false;
            }
        } else {
            // 不查询缓存,则重新判断,并记录结果
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                // Also refreshes storageState, so later cached calls return this result.
                storageState = 1;
                isCan = true;
            } else {
                storageState = 0;
                isCan = false;
            }
        }
        return isCan;
    }

    /**
     * 得到SDcard的根目录
     *
     * @return 根目录路径
     */
    private static String getSdCardRoot() {
        String mSDCardDir = "";
        if (isStorageAvailable()) {
            mSDCardDir = Environment.getExternalStorageDirectory().toString();
        }
        // When storage is not mounted only the separator is returned, so fallback paths start at
        // the filesystem root.
        return mSDCardDir + "/";
    }

    public static void init(Context ctx) {
        adCacheDir = buildAdCacheDir(ctx);
        downloadDir = buildDownloadDir(ctx);
    }


    private static File buildAdCacheDir(Context ctx) {
        // A null Context leaves the field null, which getAdCacheDir treats as no cache.
        if (ctx == null) return null;

        File rootCacheDir = ctx.getExternalCacheDir();
        // getExternalCacheDir gives null when external storage is unavailable, hence the
        // hand-built path.
        if (rootCacheDir == null) {
            rootCacheDir = new File(getSdCardRoot() + "Android/data/" + ctx.getPackageName() + "/cache/");
        }
        File cacheDir = new File(rootCacheDir, ".ad");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    private static File buildDownloadDir(Context ctx) {
        if (ctx == null) return null;

        File rootFilesDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (rootFilesDir == null) {
            rootFilesDir = new File(getSdCardRoot() + "Android/data/" + ctx.getPackageName() + "/files/Download/");
        }
        if (rootFilesDir == null) return null;

        File dir = new File(rootFilesDir, ".zyad");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getAdCacheDir() {
        // Hands out the .v subfolder of .ad, creating it on demand.
        if (adCacheDir != null && adCacheDir.exists()) {
            File adCacheVDir = new File(adCacheDir, ".v");
            if (!adCacheVDir.exists()) {
                adCacheVDir.mkdirs();
            }
            return adCacheVDir;
        }
        return null;
    }

    /**
     * Info File.
     *
     * @param url url
     * @return info file
     */
    public static File getInfoFile(String url) {
        // If getAdCacheDir returns null, the File constructor ignores the parent and the name
        // becomes a relative path.
        String fileName = UrlKeys.toKey(url) + "_info"; // e.g .ad/.v/url_key_info
        return new File(getAdCacheDir(), fileName);
    }
}
