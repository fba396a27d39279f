/*
 * Plain rectangle of four public floats, all set together by the constructor.
 */
package com.torbedor.iReader.JNI.ui;

/** A float rectangle carried by an engine message. */
public class JNIMessageFloats {
	public float left;
	public float top;
	public float right;
	public float bottom;

	public JNIMessageFloats(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
