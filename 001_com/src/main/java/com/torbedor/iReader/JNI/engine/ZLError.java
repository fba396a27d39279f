/*
 * Holds an engine error; toString prints it in the form code=3,msg=text.
 */
package com.torbedor.iReader.JNI.engine;

/** Error code (0 for none) and message left by the last failed engine call. */
public class ZLError {
	public int code;
	public String msg;

	@Override
	public String toString() {
		return "code=" + code + ",msg=" + msg;
	}
}
