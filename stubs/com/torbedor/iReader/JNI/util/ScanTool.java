package com.torbedor.iReader.JNI.util;

import java.io.File;
import java.util.Locale;

/**
 * Stand-in for the native directory scanner JNI.util.ScanTool: it walks the given folders in Java,
 * reports each file whose extension is asked for (with its book type, change time in seconds and
 * size), and counts or deletes the files of a folder.
 */
public class ScanTool {
	private final JNIScanDirCallback mCallback;

	public ScanTool(JNIScanDirCallback callback, int threads, int batchSize) {
		mCallback = callback;
	}

	public void scanPath(String[] paths, String[] exts, int[] types, int flags) {
		mCallback.onScanStart();
		for (String path : paths) {
			scan(new File(path), exts, types, 0);
		}
		mCallback.onScanEnd();
	}

	private void scan(File dir, String[] exts, int[] types, int depth) {
		File[] files = dir.listFiles();
		if (files == null || depth > 16) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				if (!f.getName().startsWith(".")) {
					scan(f, exts, types, depth + 1);
				}
				continue;
			}
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
			for (int i = 0; i < exts.length; i++) {
				if (exts[i].replace(".", "").toLowerCase(Locale.US).equals(ext)) {
					String title = dot < 0 ? name : name.substring(0, dot);
					mCallback.onFind(f.getAbsolutePath(), title, title.toLowerCase(Locale.US), types[i], f.lastModified() / 1000, f.length());
					break;
				}
			}
		}
	}

	public static int getFileCountInDir(String path) {
		String[] names = new File(path).list();
		return names == null ? 0 : names.length;
	}

	public static void delFilesInDir(String path) {
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					f.delete();
				}
			}
		}
	}
}
