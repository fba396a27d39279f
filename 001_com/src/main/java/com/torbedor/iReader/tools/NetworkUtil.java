/*
 * Answers connection questions from DeviceInfor's numeric net type, and names the active
 * connection from ConnectivityManager's NetworkInfo. isNetworkAvailable uses the application
 * context; the others use the caller's context.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;

/**
 * Whether and how the device is connected (DeviceInfor's net type: -1 none, 3 Wi-Fi, else mobile).
 */
public class NetworkUtil {

	public static boolean isNetworkAvailable() {
		return DeviceInfor.getNetType(APP.getAppContext()) != -1;
	}

	public static boolean isWifiAvailable(Context context) {
		return DeviceInfor.getNetType(context) == 3;
	}

	public static boolean isMobileAvailable(Context context) {
		int type = DeviceInfor.getNetType(context);
		// Every type other than none and Wi-Fi counts as mobile, so any further type DeviceInfor
		// reports also lands here.
		return type != -1 && type != 3;
	}

	/** The connection's type name, e.g. "WIFI" or "MOBILE LTE"; "" without a connection. */
	public static String getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "";
		}
		String sub = info.getSubtypeName();
		// A null or empty subtype leaves the type name alone; otherwise the two names are joined
		// with a space.
		return sub == null || sub.length() == 0 ? info.getTypeName() : info.getTypeName() + " " + sub;
	}
}
