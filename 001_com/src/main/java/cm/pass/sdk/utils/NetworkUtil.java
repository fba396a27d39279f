/*
 * Classifies the active connection and checks the SIM card for the login flow. getNetworkType
 * returns the codes in the class comment, reading the mobile APN name to tell net from wap.
 * hasValidSim requires airplane mode off, a ready SIM and one of three listed operator codes.
 */
package cm.pass.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络类型工具类 标准为 0. net接入, 1. wap接入, 2. wifi或其他接入, 3. 未知接入
 */
@SuppressLint("DefaultLocale")
public class NetworkUtil {

	/**
	 * 获取网络类型
	 * 
	 * @param context
	 *            上下文
	 * @return 0. net接入, 1. wap接入, 2. wifi或其他接入, 3. 未知接入
	 */
	public static int getNetworkType(Context context) {
		// Starts at 3, so no network, an unavailable network, an unlisted type or an exception all
		// report unknown.
		int type = 3;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo ni = cm.getActiveNetworkInfo();
			if ((ni != null) && (ni.isAvailable())) {
				// Type 1 is ConnectivityManager.TYPE_WIFI, giving 2; type 0 is TYPE_MOBILE.
				if (ni.getType() == 1) {
					type = 2;
				} else if (ni.getType() == 0) {

					String t = ni.getExtraInfo();
					// APN names compare case-insensitively: "CMNET" gives 0, "cmwap" gives 1 and
					// anything else 2, while a null extra info leaves 3.
					if (t != null) {
						t = t.toLowerCase();
						return t.equals("cmnet") ? 0 : t.equals("cmwap") ? 1 : 2;
					}
				} else {
					type = 3;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}

	/**
	 * 判断是否有就绪的指定运营商sim卡
	 * 
	 * @param context
	 *            上下文
	 * @return true:有正常sim卡 false:异常
	 */
	public static boolean hasValidSim(Context context) {
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		boolean valid = false;
		if (android.provider.Settings.System.getInt(context.getContentResolver(),
                                                    android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
			// 飞行模式
			valid = false;
		} else {
			// 获取当前运营商，sim卡未就绪或运营商不符时返回false
			String serialNumber = telManager.getSimOperator(); // 获取运营商代码
			// Because of &&, the operator comparison runs only when the SIM state is ready.
			valid = ((telManager.getSimState() == TelephonyManager.SIM_STATE_READY)
					&& (serialNumber.equals("46000") || serialNumber.equals("46002") || serialNumber.equals("46007")));
		}
		return valid;
	}

}
