/*
 * Reads the SIM's line number through TelephonyManager, turning a missing service, a null answer
 * or a thrown error into an empty string.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The SIM card's facts.
 */
public class SimUtil {

	/** The SIM's phone number as the network reports it, "" when unknown or not allowed. */
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm == null ? null : tm.getLine1Number();
			return number == null ? "" : number;
		} catch (Exception e) {
			return "";
		}
	}
}
