/*
 * Decides whether cached server data is read before asking the server: yes exactly when no network
 * is available.
 */
package com.torbedor.iReader.tools;

/**
 * When cached server data is used before asking the server.
 */
public class CacheUtil {

	/** Cached data is preferred while there is no network to fetch fresh data. */
	public static boolean preferCache() {
		return !NetworkUtil.isNetworkAvailable();
	}
}
