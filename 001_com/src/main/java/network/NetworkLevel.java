/*
 * Rates the active connection as 3, 2 or 1 by asking ConnectivityManager for its type and mobile
 * subtype, and treats any failure to get that information as no connection.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The speed class of the current connection: 3 Wi-Fi (or another fixed link), 2 a 4G/5G mobile
 * link, 1 a slower mobile link or no connection.
 */
public class NetworkLevel {

    public static int getLevel(Context context) {
        NetworkInfo info = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            // A failed lookup leaves info null, which yields 1 below.
            e.printStackTrace();
        }
        if (info == null || !info.isConnected()) {
            return 1;
        }
        // Every connected type other than mobile, such as Wi-Fi or Ethernet, counts as 3.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 3;
        }
        int subType = info.getSubtype();
        // Only LTE and NR subtypes give 2. For example, an HSPA link falls through to 1.
        if (subType == TelephonyManager.NETWORK_TYPE_LTE || subType == TelephonyManager.NETWORK_TYPE_NR) {
            return 2;
        }
        return 1;
    }
}
