/*
 * Empties the app's internal cache folder while keeping the folder itself; a null context does
 * nothing.
 */
package com.torbedor.iReader.tools;

import android.content.Context;

/**
 * Clears data that may be left broken by a crash before the process ends.
 */
public class CrashDataCleaner {

	/** Empties the app's internal cache folder, so no half-written cache file is read next time. */
	public static void clean(Context context) {
		if (context != null) {
			// Subfolders in the cache folder are removed with everything in them.
			FILE.deleteFilesInDirectory(context.getCacheDir().getAbsolutePath());
		}
	}
}
