/*
 * Two public ints, both 0 until set.
 */
package com.torbedor.iReader.JNI.parser;

/** A reading position split into its chapter index and the offset inside that chapter. */
public class Positon {
	public int mChapIndex;
	public int mOffset;
}
