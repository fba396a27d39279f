package com.torbedor.iReader.JNI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the native comic decoder behind JNI.JNICartCore (its library and file format are not
 * available). A comic chapter file is taken as a plain zip: "header.json" holds the chapter header
 * (the JSON CartoonUtil parses) and the other entries, in name order, are the page images
 * (index 1 is the first). Page data is not encrypted here, so decoding leaves it as it is.
 */
public class JNICartCore {
	private static final Map<Long, ZipFile> sOpen = new HashMap<Long, ZipFile>();
	private static long sNext = 1;

	protected static synchronized long Init() {
		return sNext++;
	}

	protected static synchronized int Open(long ptr, String path) {
		try {
			Close(ptr);
			sOpen.put(ptr, new ZipFile(path));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	protected static synchronized void Close(long ptr) {
		ZipFile zip = sOpen.remove(ptr);
		try {
			if (zip != null) {
				zip.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected static void SetToken(long ptr, String token) {
	}

	protected static synchronized String GetHeader(long ptr) {
		ZipFile zip = sOpen.get(ptr);
		return zip == null ? null : header(zip);
	}

	protected static String GetEpubHeader(String path) {
		try {
			ZipFile zip = new ZipFile(path);
			try {
				return header(zip);
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** A header file downloaded on its own is plain JSON text here. */
	protected static String DecodeHeader(String path) {
		try {
			return new String(read(new FileInputStream(new File(path))), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** 0, the engine's answer for page data that needs no token; the data stays as it is. */
	protected static int DecodeData(long ptr, int bookId, int chapId, byte[] data, int len) {
		return 0;
	}

	protected static synchronized int GetImageData(long ptr, int index, byte[] buf, int len) {
		ZipFile zip = sOpen.get(ptr);
		if (zip == null) {
			return 0;
		}
		try {
			List<String> names = new ArrayList<String>();
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
				ZipEntry entry = e.nextElement();
				if (!entry.isDirectory() && !entry.getName().equals("header.json")) {
					names.add(entry.getName());
				}
			}
			Collections.sort(names);
			if (index < 1 || index > names.size()) {
				return 0;
			}
			byte[] data = read(zip.getInputStream(zip.getEntry(names.get(index - 1))));
			int n = Math.min(len, data.length);
			System.arraycopy(data, 0, buf, 0, n);
			return n;
		} catch (Exception e) {
			return 0;
		}
	}

	private static String header(ZipFile zip) {
		try {
			ZipEntry entry = zip.getEntry("header.json");
			return entry == null ? null : new String(read(zip.getInputStream(entry)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] read(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
