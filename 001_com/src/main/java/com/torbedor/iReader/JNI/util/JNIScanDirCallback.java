/*
 * Callbacks arrive in order: onScanStart, then onFind for each file with its path, name, pinyin,
 * type, creation time and size, then onScanEnd.
 */
package com.torbedor.iReader.JNI.util;

/** Told by ScanTool when a scan starts, for each book file found, and when it ends. */
public interface JNIScanDirCallback {
	void onScanStart();

	void onFind(String file, String fileName, String pinyin, int type, long createTime, long size);

	void onScanEnd();
}
