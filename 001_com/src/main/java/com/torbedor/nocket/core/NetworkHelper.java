/*
 * Tracks the device's current connection in a process-wide singleton: the connected flag, wifi or
 * mobile, the APN and the system proxy. init does the first refresh and onConnChange repeats it.
 * refreshConnStatus prefers a connected wifi network, then a connected mobile one, and otherwise
 * decides whether the saved state must be cleared. After init, a change in the connected flag,
 * connType or type name is reported to SocketThreadManager.onConnectionChanged.
 */
package com.torbedor.nocket.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import util.Logger;

/**
 * 记录联网后相关信息
 * 
 * 
 */
public class NetworkHelper
{

	public final static String TYPE_WIFI = "wifi";

	public final static String TYPE_MOBILE = "mobile";

	public final static int NETWORK_TYPE_WIFI = 1;

	private final static String TAG = "NetworkHelper";

	private static NetworkHelper instance = null;

	private boolean connected = false;

	private boolean wifiAvailable = false;

	private String apn = null;

	private boolean proxyEnabled = false;

	private String proxyHost = null;

	private int proxyPort = 0;

	private int connType = NETWORK_TYPE_WIFI;
	
	private String networkTypeName;

	/**
	 * Still false during the refresh that init runs, so that first refresh never notifies
	 * SocketThreadManager.
	 */
	boolean initialized = false;

	private ConnectivityManager connectivityManager = null;

	public static synchronized NetworkHelper getInstance()
	{
		if (instance == null)
			instance = new NetworkHelper();
		return instance;
	}

	private NetworkHelper()
	{
	}

	public void init()
	{
		Logger.log("init");
		if (!initialized)
		{
			refreshConnStatus();
			initialized = true;
		}
	}

	/**
	 * Rebuilds the state from ConnectivityManager and compares it with the values held before the
	 * call to detect a change.
	 */
	private void refreshConnStatus()
	{
		// The manager stays null, and nothing is refreshed, until NocketConfig has a context.
		if (connectivityManager == null)
		{
			if (NocketConfig.getInstance().getContext() != null)
			{
				connectivityManager = (ConnectivityManager) NocketConfig.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			}
		}

		if (connectivityManager != null)
		{
			// The snapshot is taken before any update, so the comparison at the end sees the
			// previous values.
			boolean oldIsConnected = connected;
			int oldConnType = connType;
			String oldTypeName = networkTypeName;
			// try to get wifi info first.
			NetworkInfo wifiNetInfo = null;
			try
			{
				wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			if (wifiNetInfo != null)
			{
				Logger.log("wifiNetInfo.getState()" + wifiNetInfo.getState());
			}
			else
			{
				Logger.log("wifiNetInfo is NULL");
			}
			// A connected wifi network wins; mobile networks are examined only when wifi is absent
			// or not connected.
			if (wifiNetInfo != null && wifiNetInfo.getState() == NetworkInfo.State.CONNECTED)
			{
				updateConnStatus(wifiNetInfo);
			}
			else
			{
				// wifi is disconnected.
				NetworkInfo[] netInfos = null;
				try
				{
					netInfos = connectivityManager.getAllNetworkInfo();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				if (netInfos != null)
				{
					boolean hasConnected = false;
					// Only a connected network whose type name is mobile counts, and the first
					// such one is used.
					for (int i = 0; i < netInfos.length; i++)
					{
						Logger.log("state:" + netInfos[i].getState() + " type name:" + netInfos[i].getTypeName() + " apn:" + netInfos[i].getExtraInfo());
						if (netInfos[i].getState() == NetworkInfo.State.CONNECTED)
						{
							if (TYPE_MOBILE.equalsIgnoreCase(netInfos[i].getTypeName()))
							{
								updateConnStatus(netInfos[i]);
								hasConnected = true;
								break;
							}
						}
					}
					// With nothing connected, the state is cleared only if it was connected
					// before. It is cleared when wifi was the link and now reads DISCONNECTED,
					// when the saved APN is empty, when no network carries the saved APN, or when
					// the matching one is DISCONNECTED. A matching APN in another state, such as
					// CONNECTING, keeps the old values.
					if (!hasConnected)
					{
						if (oldIsConnected)
						{
							if (wifiAvailable && wifiNetInfo != null && wifiNetInfo.getState() == NetworkInfo.State.DISCONNECTED)
							{
								resetState();
							}
							else
							{
								if (!TextUtils.isEmpty(apn))
								{
									boolean resetState = true;
									for (int i = 0; i < netInfos.length; i++)
									{
										if (apn.equalsIgnoreCase(netInfos[i].getExtraInfo()))
										{
											resetState = false;
											if (netInfos[i].getState() == NetworkInfo.State.DISCONNECTED)
											{
												resetState();
											}
											break;
										}
									}
									if (resetState)
									{
										resetState();
									}
								}
								else
								{
									resetState();
								}
							}
						}
					}
				}

			}
			Logger.log("[[refreshConnStatus]] oldIsConnected = " + oldIsConnected + " isConnected = " + connected);
			// A null type name on either side counts as a change. resetState never clears
			// networkTypeName, so once set it stays until a different network type replaces it.
			if (initialized && ((oldIsConnected != connected || oldConnType != connType || oldTypeName == null || networkTypeName == null || !oldTypeName.equals(networkTypeName))))
			{
				SocketThreadManager.getInstance().onConnectionChanged(isConnected());
			}
			dumpLog();
		}
	}

	/**
	 * Clears everything except networkTypeName; connType returns to NETWORK_TYPE_WIFI, so
	 * isWifiType reads true even while disconnected.
	 */
	private void resetState()
	{
		connected = false;
		wifiAvailable = false;
		apn = null;
		proxyEnabled = false;
		proxyHost = null;
		proxyPort = 0;
		connType = NETWORK_TYPE_WIFI;
	}

	private void dumpLog()
	{
		Logger.log("[[dumpLog]] isConnected: " + connected + " connType:" + connType + " wifiAvailable:" + wifiAvailable + " apn:" + apn + " proxyHost:" + proxyHost + " proxyPort:" + proxyPort);
	}

	public void onConnChange(Intent intent)
	{
		Logger.log("onConnChage");
		refreshConnStatus();
	}

	/**
	 * 更新联网状态
	 * 
	 * @param netInfo
	 */
	private void updateConnStatus(NetworkInfo netInfo)
	{
		Logger.log("updateConnStatus");
		if (netInfo != null)
		{

			// A state other than CONNECTED or DISCONNECTED leaves connected as it was.
			if (netInfo.getState() == NetworkInfo.State.CONNECTED)
			{
				connected = true;
			}
			else if (netInfo.getState() == NetworkInfo.State.DISCONNECTED)
			{
				connected = false;
			}

			if (connected)
			{
				String netTypeName = netInfo.getTypeName();
				if (netTypeName != null)
				{
					if (netTypeName.equalsIgnoreCase("wifi"))
					{
						// resetState also clears connected, which is why connected is set again
						// right after it.
						resetState();
						wifiAvailable = true;
						connected = true;
						networkTypeName = TYPE_WIFI;
					}
					else if (netTypeName.equalsIgnoreCase("mobile"))
					{
						resetState();
						connected = true;
						apn = netInfo.getExtraInfo();
						proxyHost = Proxy.getDefaultHost();
						proxyPort = Proxy.getDefaultPort();
						// proxyEnabled only reflects whether the system default proxy host is
						// non-null.
						proxyEnabled = (proxyHost == null ? false : true);
						networkTypeName = TYPE_MOBILE;
					}
				}
				// This runs after the fields above are set, since the result depends on
				// wifiAvailable and apn.
				connType = computeConnType();
			}
			else
			{
				resetState();
			}
		}
	}

	public boolean isConnected()
	{
		return connected;
	}

	public String getApn()
	{
		return apn;
	}

	public boolean isProxyEnabled()
	{
		return proxyEnabled;
	}

	/**
	 * Wifi gives NETWORK_TYPE_WIFI, and so does a mobile link with a non-empty APN. Mobile with a
	 * null or empty APN gives -1.
	 */
	public int computeConnType()
	{
		if (wifiAvailable || (apn != null && apn.length() > 0))
			return NETWORK_TYPE_WIFI;
		else
			return -1;
	}

	public boolean isWifiType()
	{
		return connType == NETWORK_TYPE_WIFI;
	}

	public boolean isWifiAvailable()
	{
		return wifiAvailable;
	}

	public String getProxyHost()
	{
		return proxyHost;
	}

	public int getProxyPort()
	{
		return proxyPort;
	}
}
