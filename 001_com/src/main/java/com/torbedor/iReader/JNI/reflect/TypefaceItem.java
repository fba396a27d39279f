/*
 * Pairs a File with a Typeface in two public, mutable fields; it has no behaviour.
 */
package com.torbedor.iReader.JNI.reflect;

import android.graphics.Typeface;

import java.io.File;

class TypefaceItem {
	public File file;
	public Typeface tf;
}
