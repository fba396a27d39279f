/*
 * Plain holder of two public ints for message payloads.
 */
package com.torbedor.iReader.JNI.ui;

/** Two more ints of an engine message, beyond arg1 and arg2. */
public class JNIMessageInts {
	public int x;
	public int y;
}
