/*
 * Receives notices of the start, the percent done and the end of page division.
 */
package com.torbedor.iReader.JNI.engine;

/** Told when the engine starts dividing the book into pages, how far it got, and when it ends. */
public interface JNIDividePageCallback {
	void onStart();

	void onChange(int percent);

	void onEnd();
}
