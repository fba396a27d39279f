/*
 * Keeps one string response per URL in a single disk cache shared by the whole process, keyed by
 * the decimal hashCode of the constructor's url. The first construction opens the shared cache
 * under the class lock, capped at 30 MB in a ".proto" directory. write stores the text prefixed by
 * its own hashCode and a separator; read splits the two apart and drops the entry when the hash no
 * longer matches, so exists can be true while read returns null. When the cache failed to open,
 * every method returns null, false or 0.
 */
package com.torbedor.net;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;

// Disk-backed cache for http responses.
public class FileResponseCache implements ResponseCache {
    private long storedHash = 0;
    private String cacheKey = null;
    private final String SEPARATOR = "##_#_##";
    private final long MAX_SIZE = 30 * 1024 * 1024;
    private final int APP_VERSION = 6000;
    /**
     * One cache object serves all FileResponseCache instances and is opened at most once per
     * process, unless opening fails.
     */
    private static com.torbedor.iReader.cache.DiskCache diskCache = null;

    public FileResponseCache(String url) {
        // Only the url's hashCode becomes the key, so distinct urls with equal hashes share one
        // entry.
        this.cacheKey = String.valueOf(url.hashCode());
        initCache();
    }

    private void initCache() {
        try {
            // The class lock makes concurrent constructors open the cache only once; if opening
            // throws, diskCache stays null and the next constructor tries again.
            synchronized (FileResponseCache.class) {
                if (diskCache == null) {
                    File cacheDir = getDiskCacheDir(APP.getAppContext(), ".proto");
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    diskCache = com.torbedor.iReader.cache.DiskCache.open(cacheDir, APP_VERSION, 1, MAX_SIZE);
                }
            }
        } catch (Throwable th) {
            if (th != null) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Uses the external app cache dir when external storage is mounted or not removable,
     * rebuilding that path from the sdcard root if the call throws, and the internal cache dir
     * otherwise; uniqueName becomes a subdirectory.
     */
    public File getDiskCacheDir(Context context, String uniqueName) {
        File cachedir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            try {
                cachedir = context.getExternalCacheDir();
            } catch (Throwable e) {
                // getExternalCacheDir may not exist.
                cachedir = new File(StorageUtil.getSdcardPath() + "Android/data/" + context.getPackageName() + "/cache/");
            }
        } else {
            cachedir = context.getCacheDir();
        }
        return new File(cachedir, uniqueName);
    }

    @Override
    public String read() {
        String strJson = "";
        // A missing entry gives null, while a stored value without the separator gives an empty
        // string.
        if (!exists()) {
            strJson = null;
        } else {
            try {
                com.torbedor.iReader.cache.DiskCache.Snapshot snapShot = diskCache.get(cacheKey);
                if (snapShot != null) {
                    String str = snapShot.getString(0);
                    String[] arrs = str.split(SEPARATOR);
                    if (arrs != null && arrs.length >= 2) {
                        // String.hashCode always fits an int, so parseInt accepts every prefix
                        // write stores; a stored hash of 0 skips the integrity check.
                        storedHash = Integer.parseInt(arrs[0]);
                        strJson = arrs[1];
                        //check hash
                        if (storedHash != 0 && storedHash != strJson.hashCode()) {
                            diskCache.remove(cacheKey);
                            strJson = null;
                        }
                    }
                }
            } catch (Throwable th) {
                if (th != null) {
                    th.printStackTrace();
                }
                // Any failure, including an unparsable hash prefix, deletes the entry so the next
                // read starts clean.
                remove();
            }
        }
        return strJson;
    }

    @Override
    public boolean write(String data) {
        boolean succ = false;
        // Null or empty data and an unopened cache are refused with false.
        if (diskCache != null && !TextUtils.isEmpty(data)) {
            try {
                succ = true;
                com.torbedor.iReader.cache.DiskCache.Editor editor = diskCache.edit(cacheKey);
                if (editor != null) {
                    // The value is the data's hashCode, SEPARATOR, then the data, the format read
                    // splits apart. Example: "abc" is stored as "96354##_#_##abc".
                    editor.set(0, String.valueOf(data.hashCode()) + SEPARATOR + data);
                    editor.commit();
                    diskCache.flush();
                }
            } catch (Throwable th) {
                if (th != null) {
                    th.printStackTrace();
                }
            } finally {
                flush();
            }
        }
        return succ;
    }

    @Override
    public boolean exists() {
        boolean succ = false;
        if (diskCache != null) {
            try {
                com.torbedor.iReader.cache.DiskCache.Snapshot snapShot = diskCache.get(cacheKey);
                if (snapShot != null) {
                    succ = true;
                }
            } catch (Throwable th) {
                if (th != null) {
                    th.printStackTrace();
                }
            }
        }
        return succ;
    }

    @Override
    public void flush() {

    }

    @Override
    public long size() {
        // Both size and getTime ask the shared cache about this key and give 0 when it never
        // opened.
        return diskCache != null ? diskCache.getSize(cacheKey) : 0L;
    }

    @Override
    public long getTime() {
        return diskCache != null ? diskCache.getTime(cacheKey) : 0L;
    }

    @Override
    public boolean remove() {
        if (diskCache != null) {
            try {
                return diskCache.remove(cacheKey);
            } catch (Throwable th) {
                if (th != null) {
                    th.printStackTrace();
                }
            }
        }
        return false;
    }
}
