/*
 * Maps download URLs to cache files in two directories, one on external storage and one under the
 * app's private data directory. Each directory is tracked by an LruCache that deletes a file from
 * disk when it is evicted. init must run before anything else: it builds both caches and seeds
 * them with the files already on disk, oldest first, so the newest files survive. get picks a
 * directory by the configured mode, probing external storage for writability in the mixed mode,
 * and registers the path it returns. The other methods remove entries from one or both caches, or
 * wipe both directories.
 */
package com.torbedor.aac.net;

import android.util.LruCache;

import app.filelog.FileLogger;

import com.torbedor.aac.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;

public class AacCache {
    /**
     * Prefix for file names created without a token; clearNoToken keeps only paths that contain
     * it.
     */
    private static final String NO_TOEKN = "NON_";


    private static AacCache sInstance;

    /**
     * Lazily creates the single shared instance with double-checked locking. The instance is
     * unusable until init has been called on it.
     */
    public static AacCache instance() {
        if (sInstance == null) {
            synchronized (AacCache.class) {
                if (sInstance == null) {
                    sInstance = new AacCache();
                }
            }
        }
        return sInstance;
    }

    /**
     * Holds files in the private directory, keyed by absolute path; its capacity is a single file.
     */
    private LruCache<String, File> mPrivateLruCache;
    /**
     * Holds files in the external directory, keyed by absolute path; its capacity is
     * mConfig.mCacheSize files, since entries are counted one each.
     */
    private LruCache<String, File> mLruCache;

    private Config mConfig;

    public void init(Config config) {
        mConfig = config;
        // Capacity is an entry count. With the default size of 5, the sixth put evicts the least
        // recently used file.
        mLruCache = new LruCache<String, File>(mConfig.mCacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, File oldValue, File newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // Only true evictions delete the file. Explicit remove calls report evicted as
                // false, so callers delete those files themselves.
                if (evicted && oldValue != null && oldValue.exists()) {
                    FileUtil.deleteFile(oldValue);
                }
            }
        };
        // listFiles returns null when the directory does not exist yet; binarySort and the loop
        // below both tolerate that.
        File[] caches = new File(mConfig.mCacheDir).listFiles();
        // Oldest files are inserted first so they become least recently used. With 7 files and
        // capacity 5, the two oldest are evicted and deleted while seeding.
        binarySort(caches);
        if (caches != null) {
            for (int i = 0; i < caches.length; i++) {
                mLruCache.put(caches[i].getAbsolutePath(), caches[i]);
            }
        }

        // With a capacity of 1, registering any second private path evicts and deletes the
        // previous private file.
        mPrivateLruCache = new LruCache<String, File>(1) {
            @Override
            protected void entryRemoved(boolean evicted, String key, File oldValue, File newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                FileLogger.logInfo("Chw", "entryRemoved\t" + oldValue.getAbsolutePath() + "\t" + evicted);
                if (evicted && oldValue != null && oldValue.exists()) {
                    FileUtil.deleteFile(oldValue);
                }
            }
        };
        File[] innerCache = new File(mConfig.mPrivateCacheDir).listFiles();
        binarySort(innerCache);
        if (innerCache != null) {
            for (int i = 0; i < innerCache.length; i++) {
                mPrivateLruCache.put(innerCache[i].getAbsolutePath(), innerCache[i]);
                FileLogger.logInfo("Chw", innerCache[i].lastModified() + "\t" + innerCache[i].getAbsolutePath());
            }
        }
    }

    /**
     * The key must be the absolute path as built by url2PrivatePath, because the cache is keyed
     * that way.
     */
    public void removePrivate(String dir) {
        File innerDir = mPrivateLruCache.remove(dir);
        if (innerDir != null && innerDir.exists())
            FileUtil.deleteFile(innerDir);
    }

    /**
     * Values for Config.mCacheMode, which get uses to choose a directory.
     */
    public static final int CACHE_SDCARD_ONLY = 0;
    public static final int CACHE_SDCARD_THEN_PRIVATE = 1;
    public static final int CACHE_PRIVATE_ONLY = 2;

    /**
     * Only whether token is null affects the path; its contents are never read. Registering a new
     * path may evict, and delete, an older file.
     */
    public File get(String url, byte[] token) {
        String path;
        File cacheFile;
        switch (mConfig.mCacheMode) {
            // Any unknown mode falls through to the private directory.
            default:
            case CACHE_PRIVATE_ONLY:
                path = url2PrivatePath(url, token);
                cacheFile = getCacheFile(path, mPrivateLruCache);
                break;
            case CACHE_SDCARD_ONLY:
                path = url2Path(url, token);
                cacheFile = getCacheFile(path, mLruCache);
                break;
            case CACHE_SDCARD_THEN_PRIVATE:
                path = url2Path(url, token);
                // Probes for a writable directory, creating it if needed. If writing fails, for
                // example because external storage is unavailable, the private directory is used
                // instead.
                boolean sdPathOk = checkFile(path);
                if (sdPathOk) {
                    path = url2Path(url, token);
                    cacheFile = getCacheFile(path, mLruCache);
                } else {
                    path = url2PrivatePath(url, token);
                    cacheFile = getCacheFile(path, mPrivateLruCache);
                }
                break;
        }
        return cacheFile;
    }

    /**
     * Clears the entry in both caches, since either mode could have created one for this URL and
     * token.
     */
    public void remove(String url, byte[] token) {
        FileUtil.deleteFile(mPrivateLruCache.remove(url2PrivatePath(url, token)));
        FileUtil.deleteFile(mLruCache.remove(url2Path(url, token)));
    }

    public void clearNoToken() {
        clearNoToken(mLruCache);
        clearNoToken(mPrivateLruCache);
    }

    /**
     * Iterates over a snapshot copy so entries can be removed from the live cache during the loop.
     */
    public void clearNoToken(LruCache lruCache) {
        Map<String, File> snapshot = lruCache.snapshot();
        Iterator<String> iterator = snapshot.keySet().iterator();
        while (iterator.hasNext()) {
            String path = iterator.next();
            if (!path.contains(NO_TOEKN)) {
                // The file is deleted here because removing the entry below does not count as an
                // eviction and so does not delete it.
                FileUtil.deleteFile(snapshot.get(path));
                iterator.remove();
                lruCache.remove(path);
            }
        }
    }

    /**
     * Deletes both directories on disk only; the entries already registered in the caches are left
     * as they are.
     */
    public void clear() {
        FileUtil.deleteDirectory(new File(mConfig.mCacheDir));
        FileUtil.deleteDirectory(new File(mConfig.mPrivateCacheDir));
    }

    /**
     * The file name is the URL's hashCode, prefixed with NON_ when there is no token. A hash of
     * 12345 with a null token gives "NON_12345" inside mCacheDir.
     */
    private String url2Path(String url, byte[] token) {
        return new File(mConfig.mCacheDir, (token == null ? NO_TOEKN : "") + url.hashCode()).getAbsolutePath();
    }

    private String url2PrivatePath(String url, byte[] token) {
        return new File(mConfig.mPrivateCacheDir, (token == null ? NO_TOEKN : "") + url.hashCode()).getAbsolutePath();
    }


    // Binary insertion sort by last-modified time, oldest first.
    private static void binarySort(File[] array) {
        // Null or single-element arrays are already sorted.
        if (array == null || array.length <= 1) {
            return;
        }
        int lo = 0;
        int hi = array.length;
        // lo is always 0, so insertion starts at the second element.
        for (int start = (lo == 0 ? lo + 1 : lo); start < hi; start++) {
            File pivot = array[start];

            int left = lo;
            int right = start;

            // Binary search for the insertion point. Equal timestamps move left rightward, so
            // files with the same time keep their listing order.
            while (left < right) {
                int mid = (left + right) >>> 1;
                if (pivot.lastModified() < array[mid].lastModified())
                    right = mid;
                else
                    left = mid + 1;
            }

            // n is how many elements sit between the insertion point and the pivot and must shift
            // right by one.
            int n = start - left;

            // Shifts of one or two elements are done by hand, with case 2 falling into case 1.
            // Larger shifts use arraycopy, which handles overlapping ranges.
            switch (n) {
                case 2:
                    array[left + 2] = array[left + 1];
                case 1:
                    array[left + 1] = array[left];
                    break;
                default:
                    System.arraycopy(array, left, array, left + 1, n);
            }
            array[left] = pivot;
        }
    }


    /**
     * Returns true only if a file named "tmp" can be created in the target's directory and opened
     * for writing.
     */
    private boolean checkFile(String path) {
        // The probe file is created beside the cache file, in the cache directory, and removed
        // again after a successful check.
        File file = new File(new File(path).getParentFile(), "tmp");
        boolean sdPathOk = false;
        try {
            file.getParentFile().mkdirs();
            if (!file.exists())
                file.createNewFile();
            // Mode "rws" needs write access, so a read-only location throws here and the catch
            // returns false.
            RandomAccessFile writer = new RandomAccessFile(file, "rws");
            // This is true whenever the constructor returned, because failure throws instead.
            sdPathOk = writer != null;
            FileLogger.logInfo("Chw", "checkFile " + path + " " + sdPathOk);
            writer.close();
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            sdPathOk = false;
        }
        return sdPathOk;
    }

    /**
     * Returns the registered File, or registers a new File object for the path without creating
     * anything on disk. The lookup also marks the entry as most recently used.
     */
    private File getCacheFile(String path, LruCache<String, File> lruCache) {
        File file = lruCache.get(path);
        if (file == null) {
            file = new File(path);
            lruCache.put(path, file);
        }
        return file;
    }

    /**
     * Built only through Builder, which derives both directory paths.
     */
    public static class Config {
        private Config() {
        }


        public static class Builder {

            /**
             * Default values used when a setter is not called.
             */
            private String mPackageName = "com.example.audiobook";
            private String mCacheDir = "/mnt/sdcard/iReader/";
            private int mCacheSize = 5;
            private int mCacheMode = CACHE_SDCARD_THEN_PRIVATE;

            public Builder setPackageName(String packageName) {
                mPackageName = packageName;
                return this;
            }

            public Builder setCacheDir(String cacheDir) {
                mCacheDir = cacheDir;
                return this;
            }

            public Builder setCacheSize(int cacheSize) {
                mCacheSize = cacheSize;
                return this;
            }

            public Builder setCacheMode(int cacheMode) {
                mCacheMode = cacheMode;
                return this;
            }

            public Config build() {
                Config config = new Config();
                // The cache directory is the given directory plus a "voiceCache" subdirectory.
                // File normalizes the doubled separator produced by the default's trailing slash.
                config.mCacheDir = this.mCacheDir + "/voiceCache/";
                // The private directory always sits under /data/data/<package>/voiceCache/.
                config.mPrivateCacheDir = "/data/data/" + this.mPackageName + "/voiceCache/";
                config.mCacheSize = this.mCacheSize;
                config.mCacheMode = this.mCacheMode;
                return config;
            }
        }

        private String mCacheDir;
        private String mPrivateCacheDir;
        private int mCacheSize = 5;
        private int mCacheMode;
    }
}
