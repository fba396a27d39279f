/*
 * Wraps android.util.Log with tagged and default-tag methods, a timer that reports milliseconds
 * between calls, a tagged realtime-statistics log, and an appending text file log. The timer and
 * the file log are synchronized because they share sLastTime and the log file.
 */
package com.torbedor.iReader.tools;

import android.os.SystemClock;
import android.util.Log;

import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;

import java.io.File;
import java.io.FileWriter;

/**
 * App-wide logging: upper-case methods take a tag, lower-case ones log under the default tag.
 */
public class LOG {

	public static final String TAG = "iReader";

	/**
	 * Time of the previous call to time(), in elapsedRealtime milliseconds; 0 before the first
	 * call.
	 */
	private static long sLastTime;

	public static void E(String tag, String msg) {
		// String.valueOf makes a null message print as "null".
		Log.e(tag, String.valueOf(msg));
	}

	public static void E(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	public static void I(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void D(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void W(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		D(tag, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void v(String msg) {
		Log.v(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(Throwable tr) {
		Log.e(TAG, "", tr);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, String.valueOf(msg), tr);
	}

	/**
	 * Logs the message with the milliseconds passed since the previous call.
	 */
	public static synchronized void time(String msg) {
		// elapsedRealtime is not affected by changes to the wall clock, so the gaps stay correct.
		long now = SystemClock.elapsedRealtime();
		// The first call reports +0ms.
		long cost = sLastTime == 0 ? 0 : now - sLastTime;
		sLastTime = now;
		Log.d("time", msg + " +" + cost + "ms");
	}

	/**
	 * Realtime-statistics log; the config names the event stream it belongs to.
	 */
	public static void dRealtime(EventConfig config, String msg) {
		Log.d("realtime", (config == null ? "" : config.toString() + " ") + msg);
	}

	/**
	 * Appends the parts as one line to log2file.txt in the temp directory (the app's cache on
	 * Android).
	 */
	public static synchronized void log2File(Object... parts) {
		StringBuilder line = new StringBuilder();
		for (Object p : parts) {
			// Every part is followed by a space, so the line ends with one.
			line.append(p).append(' ');
		}
		// The line is also sent to logcat under the default tag.
		d(line.toString());
		FileWriter writer = null;
		try {
			// true opens the file in append mode, so earlier lines are kept.
			writer = new FileWriter(new File(System.getProperty("java.io.tmpdir"), "log2file.txt"), true);
			writer.write(line.append('\n').toString());
		} catch (Exception e) {
			// A write failure is logged, not thrown.
			e(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					// nothing to do
				}
			}
		}
	}
}
