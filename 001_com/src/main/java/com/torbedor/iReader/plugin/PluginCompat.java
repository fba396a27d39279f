/*
 * Reports plugin support; isEnabled() returns true unconditionally.
 */
package com.torbedor.iReader.plugin;

public class PluginCompat {

	public static boolean isEnabled(){
		return true;
	}
}
