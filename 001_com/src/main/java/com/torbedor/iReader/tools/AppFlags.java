package com.torbedor.iReader.tools;

/**
 * Switches of the app's behaviour.
 */
public class AppFlags {

	/** On a configuration change the reading popups are dismissed instead of hidden for relayout. */
	public static boolean sClosePopupOnConfigChange = false;
}
