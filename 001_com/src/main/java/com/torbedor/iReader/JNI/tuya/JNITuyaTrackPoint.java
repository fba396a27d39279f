/*
 * Public mutable fields for one stroke point; pressure is an int, while the other fields are
 * floats.
 */
package com.torbedor.iReader.JNI.tuya;

/** One point of a handwritten stroke: its position, pen pressure and size. */
public class JNITuyaTrackPoint {
	public float x;
	public float y;
	public int pressure;
	public float size;
}
