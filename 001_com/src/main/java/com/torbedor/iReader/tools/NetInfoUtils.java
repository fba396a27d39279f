/*
 * Reports the device's network facts so callers can put them into requests and error reports.
 * Whether any connection exists comes from DeviceInfor's numeric net type. The local IPv4 address
 * comes from walking NetworkInterface. The Wi-Fi address and gateway come from WifiManager's int
 * form and are turned into dotted text by toIp. DNS servers are read from system properties. Every
 * lookup answers "" rather than null when nothing is found, so results can be concatenated
 * straight into a report.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's network state and addresses, for requests and error reports.
 */
public class NetInfoUtils {

	/** True when there is no network connection. */
	public static boolean isNetInvalid() {
		// -1 is DeviceInfor's value for no connection; NetworkUtil.isNetworkAvailable is the same
		// test negated.
		return DeviceInfor.getNetType(APP.getAppContext()) == -1;
	}

	/** The IPv4 address of the first interface that is up and not loopback, "" when none. */
	public static String getLocalIpAddress() {
		try {
			// Any exception thrown while listing interfaces is caught below, and the method then
			// falls through to "".
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					// IPv6 addresses on the same interface are skipped, and the first IPv4 address
					// in enumeration order wins.
					if (addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		return "";
	}

	public static String getWifiIpAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi == null || wifi.getConnectionInfo() == null ? "" : toIp(wifi.getConnectionInfo().getIpAddress());
	}

	public static String getWifiGateway(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi == null || wifi.getDhcpInfo() == null ? "" : toIp(wifi.getDhcpInfo().gateway);
	}

	/** The system's DNS server of the name ("dns1", "dns2"). */
	public static String getDns(String name) {
		// For example, "dns1" reads the property "net.dns1".
		return Util.getSystemProperty("net." + name);
	}

	/** An IPv4 address as WifiManager gives it (low byte first) in dotted form. */
	private static String toIp(int ip) {
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}
}
