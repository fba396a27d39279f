/*
 * Static, read-only settings backed by one Bundle seeded with defaults in the static initializer;
 * absent keys return Bundle defaults: false, 0 or null.
 */
package com.torbedor.iReader.app;

import android.os.Bundle;

import java.io.Serializable;

public class Switchs {

	private static Bundle settings = new Bundle();

	static {
		//默认值
		settings.putBoolean("enable_my_e_book", true);
		settings.putInt("api_version", 750);
	}


	public static boolean getBoolean(String key) {
		return settings.getBoolean(key);
	}

	public static String getString(String key) {
		return settings.getString(key);
	}

	public static int getInt(String key) {
		return settings.getInt(key);
	}

	public static Serializable getSerializable(String key) {
		return settings.getSerializable(key);
	}
}
