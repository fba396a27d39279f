/*
 * Answers the engine's font lookups: support checks for system and Hy fonts, a Hy font's path, and
 * a Typeface by name and style.
 */
package com.torbedor.iReader.JNI.graphics;

import android.graphics.Typeface;

/** Fonts the engine may ask for while it lays out text. */
public interface ITypefaceManager {
	boolean isSystemFontSupport(String fontName);

	boolean isHyFontSupport(String fontName);

	String getHyFontPath(String fontName);

	Typeface getTypeFace(String name, int style);
}
