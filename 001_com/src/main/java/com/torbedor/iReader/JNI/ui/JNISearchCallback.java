/*
 * Callbacks arrive in order: onSearchStart once, onFind for each hit with positions as strings,
 * then onSearchEnd, whose flag marks a cancelled search.
 */
package com.torbedor.iReader.JNI.ui;

/** Told by the engine when a text search starts, each hit (start, end, summary) and its end. */
public interface JNISearchCallback {
	void onSearchStart();

	void onFind(String posStart, String posEnd, String summary);

	void onSearchEnd(boolean isCancel);
}
