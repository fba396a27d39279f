/*
 * Implemented by the app; it is called once per completed navigation and is given no details.
 */
package com.torbedor.iReader.JNI.ui;

/** Told when a page turn or jump has been made. */
public interface JNINavigationCallback {
	void onNavigationSuccess();
}
