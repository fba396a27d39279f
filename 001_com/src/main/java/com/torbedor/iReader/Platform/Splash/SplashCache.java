/*
 * Static, class-locked map from a key to a SplashInfor. The first value stored for a key is kept
 * until remove, so contains tells whether a key is currently held.
 */
package com.torbedor.iReader.Platform.Splash;

import java.util.HashMap;

class SplashCache {
	private static HashMap<String, SplashInfor> cache = new HashMap<>();

	public static synchronized void addIfAbsent(String key,
			SplashInfor data) {
		if (!cache.containsKey(key))
			cache.put(key, data);
	}

	public static synchronized void remove(String key) {
		if (!cache.containsKey(key))
			return;
		cache.remove(key);
	}

	public static synchronized boolean contains(String key) {
		return cache.containsKey(key);
	}

}
