/*
 * Plain holder of two public strings for message payloads.
 */
package com.torbedor.iReader.JNI.ui;

/** Two strings carried by an engine message (for example an xpath and a text). */
public class JNIMessageStrs {
	public String str1;
	public String str2;
}
