/*
 * Filled by the app, for example as the result of JNIEventCallback.onLoadFeeHtml.
 */
package com.torbedor.iReader.JNI.ui;

/** An HTML page handed to the engine, either as a file path or as its bytes. */
public class JNIHtmlItem {
	public String htmlPath;
	public byte[] htmlData;
}
