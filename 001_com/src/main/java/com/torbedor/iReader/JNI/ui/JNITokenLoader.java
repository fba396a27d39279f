/*
 * Implemented by the app and called with a book id and a chapter id; the returned bytes go back to
 * the engine.
 */
package com.torbedor.iReader.JNI.ui;

/** Gives the engine the DRM token of a chapter, or null when there is none. */
public interface JNITokenLoader {
	byte[] loadToken(int bookId, int chapterId);
}
