/*
 * Answers storage questions for the app. CacheDirs and Environment give the availability and
 * writability of shared external storage, and PATH gives the app's work folder. Free space there
 * is measured by the inherited getAvailableSize and compared or converted to MB.
 * fastFormatFileSize turns byte counts into short text.
 */
package com.torbedor.iReader.tools;

import android.os.Environment;

import com.torbedor.iReader.app.PATH;

import app.util.CacheDirs;

/**
 * The device's shared storage (the "sd card") and the free space where the app keeps its files.
 * getAvailableSize(String) comes from the voice player's StorageUtil.
 */
public class StorageUtil extends com.torbedor.iReader.voice.util.StorageUtil {

	/** Below this many bytes free, downloads are refused. */
	private static final long MIN_FREE_SPACE = 10L * 1024 * 1024;

	public static boolean isSdcardAvailable() {
		return CacheDirs.isExternalStorageAvailable();
	}

	/** With cached set, the mount state read first is reused; otherwise it is read again. */
	public static boolean isSdcardAvailable(boolean cached) {
		return CacheDirs.isExternalStorageAvailable(cached);
	}

	public static boolean isSdcardWritable() {
		// Only the storage root's write permission is checked.
		return Environment.getExternalStorageDirectory().canWrite();
	}

	/** Root of the shared storage, ending with "/". */
	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	/** The folder the app stores its books, downloads and caches under, ending with "/". */
	public static String getStorageDir() {
		return PATH.getWorkDir();
	}

	public static boolean hasEnoughFreeSpace() {
		// 10 MB is 10,485,760 bytes, and exactly that many free bytes still pass because the test
		// is >=.
		return getAvailableSize(getStorageDir()) >= MIN_FREE_SPACE;
	}

	/** Free space of the app's storage in MB. */
	public static double getAvailableSpace() {
		// Divides bytes by 1024 * 1024; for example, 15,728,640 bytes gives 15.0.
		return getAvailableSize(getStorageDir()) / (1024.0 * 1024.0);
	}

	/** Whether more than sizeMb MB are free. */
	public static boolean isSpaceEnough(double sizeMb) {
		// A strict comparison, unlike hasEnoughFreeSpace's >=; exactly sizeMb free answers false.
		return getAvailableSpace() > sizeMb;
	}

	/** A byte count with one decimal in the largest fitting unit, e.g. "1.5M". */
	public static String fastFormatFileSize(long size) {
		// Thresholds are binary units: 1536 gives "1.5K" and 1023 gives "1023B". String.format
		// uses the default locale, so the decimal mark may print as a comma.
		if (size >= 1024L * 1024 * 1024) {
			return String.format("%.1fG", size / (1024f * 1024 * 1024));
		} else if (size >= 1024L * 1024) {
			return String.format("%.1fM", size / (1024f * 1024));
		} else if (size >= 1024) {
			return String.format("%.1fK", size / 1024f);
		}
		return size + "B";
	}
}
