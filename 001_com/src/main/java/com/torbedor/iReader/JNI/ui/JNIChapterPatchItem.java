/*
 * Plain data record that the app fills and the native engine reads, one per extra page. The
 * constructor sets id, path and data, and leaves forbidSelfPage false.
 */
package com.torbedor.iReader.JNI.ui;

/**
 * A page the engine inserts after a chapter (votes, gifts, adverts): its id, a resource path and
 * the HTML data. forbidSelfPage keeps it from taking a page of its own.
 */
public class JNIChapterPatchItem {
	public String id;
	public String path;
	public byte[] data;
	public boolean forbidSelfPage;

	public JNIChapterPatchItem(String id, String path, byte[] data) {
		this.id = id;
		this.path = path;
		this.data = data;
	}
}
