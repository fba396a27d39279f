/*
 * Resolves and creates the app's hidden cache and download-area directories on external storage,
 * and hands out paths beneath them. init builds both base directories from a Context and keeps
 * them in static fields. Every getter reads those fields and returns null until init has run with
 * a non-null Context, or when the base directory no longer exists. The external-storage mount
 * state is cached in static state that all callers share.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheDirs {

	/**
	 * Cached mount result: -1 not yet checked, 0 not mounted, 1 mounted.
	 */
	private static int mountState = -1;
	private static File cacheDir;
	private static File filesDir;
	
	public static boolean isExternalStorageAvailable() {
		return isExternalStorageAvailable(true);
	}

	/**
	 * With isGetCache true the storage state is queried only while mountState is -1, and after
	 * that the cached 0 or 1 is answered. With false it is always queried and the cache is
	 * overwritten, so later cached calls see the fresh value.
	 */
	public static boolean isExternalStorageAvailable(boolean isGetCache) {
		boolean isAvailable = false;

		if (isGetCache) {
			if (mountState <= 0) {
				if (mountState == -1) {
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						mountState = 1;
						isAvailable = true;
					} else {
						mountState = 0;
					}
				} else {
					isAvailable = false;
				}
			} else {
				isAvailable = true;
			}
		} else {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				mountState = 1;
				isAvailable = true;
			} else {
				mountState = 0;
				isAvailable = false;
			}
		}
		return isAvailable;
	}

	// ///////////////////////////////缓存工具类////////////////////////////////
	private static String getSdcardRootPath() {
		String mSDCardDir = "";
		if (isExternalStorageAvailable()) {
			mSDCardDir = Environment.getExternalStorageDirectory().toString();
		}
		// When storage is unavailable the result is just "/", so fallback paths built from it
		// start at the filesystem root.
		mSDCardDir = mSDCardDir + "/";
		return mSDCardDir;
	}
	
	/**
	 * Must run before any getter; a null ctx leaves both fields null.
	 */
	public static void init(Context ctx){
		cacheDir = buildCacheDir(ctx);
		filesDir = buildFilesDir(ctx);
	}

	private static File buildCacheDir(Context ctx) {
		File cacheDir = null;
		if (ctx == null) {
			return null;
		}
		File cacheParentDir = null;
		// A failure from the platform call is ignored and handled like a null result, which falls
		// back to the Android/data/<package>/cache path under the storage root.
		try {
			cacheParentDir = ctx.getExternalCacheDir();
		} catch (Throwable e) {
		}
		if (cacheParentDir == null) {
			cacheParentDir = new File(getSdcardRootPath() + "Android/data/" + ctx.getPackageName() + "/cache/");
		}
		cacheDir = new File(cacheParentDir, ".ad");
		if (!cacheDir.exists() && !cacheDir.isDirectory()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	private static File buildFilesDir(Context ctx) {
		if (ctx == null) {
			return null;
		}
		File filesParentDir = null;
		try {
			filesParentDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (filesParentDir == null) {
				filesParentDir = new File(getSdcardRootPath() + "Android/data/" + ctx.getPackageName() + "/files/Download/");
			}
		} catch (Throwable e) {
			if (e != null) {
				e.printStackTrace();
			}
		}
		// Still null when anything in the try block threw, so no directory is created and the
		// field stays null.
		if (filesParentDir == null) {
			return null;
		}

		File filesDir = null;
		filesDir = new File(filesParentDir, ".zyad");
		if (!filesDir.exists() && !filesDir.isDirectory()) {
			filesDir.mkdirs();
		}
		return filesDir;
	}
	
	public static String getHistoryDbPath() {
		String historyDbPath = null;
		if (filesDir != null && filesDir.exists()) {
			File historyDbFile = new File(filesDir, "history.db");
			historyDbPath = historyDbFile.getAbsolutePath();
		}
		return historyDbPath;
	}
	
	/**
	 * The files directory, not cacheDir.
	 */
	public static String getFilesDirPath() {
		String cacheDirPath = null;
		if (filesDir != null && filesDir.exists()) {
			cacheDirPath = filesDir.getAbsolutePath();
		}
		return cacheDirPath;
	}

	public static String getResDirPath() {
		String resDirPath = null;
		if (filesDir != null && filesDir.exists()) {
			File resDir = new File(filesDir, ".r");
			if (!resDir.exists() && !resDir.isDirectory()) {
				resDir.mkdirs();
			}
			resDirPath = resDir.getAbsolutePath();
		}
		return resDirPath;
	}

    public static File getResDir() {
        File resDir = null;
        if (filesDir != null && filesDir.exists()) {
            resDir = new File(filesDir, ".r");
            if (!resDir.exists() && !resDir.isDirectory()) {
                resDir.mkdirs();
            }
        }
        return resDir;
    }

	public static File getVersionDir() {
		File versionDir = null;
		if (cacheDir != null && cacheDir.exists()) {
			versionDir = new File(cacheDir, ".v");
			if (!versionDir.exists() && !versionDir.isDirectory()) {
				versionDir.mkdirs();
			}
		}
		return versionDir;
	}
	
	/**
	 * If getVersionDir returns null, the File constructor treats the name as a relative path with
	 * no parent.
	 */
	public static File getInfoFile(String versionAllUrl) {
		String infoFileName = HashUtils.md5(versionAllUrl) + "_info";
		return new File(getVersionDir(), infoFileName);
	}
}
