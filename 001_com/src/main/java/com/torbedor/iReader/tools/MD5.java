/*
 * Computes MD5 digests of text, bytes, streams and files and converts between digest bytes and
 * lower-case hex. Stream and file digests go through digest, which always closes its stream;
 * failures give "" for hex results and null for byte results.
 */
package com.torbedor.iReader.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex text or as bytes.
 */
public class MD5 {

	/**
	 * Index 0–15 maps a nibble to its hex digit.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String getMD5(String text) {
		if (text == null) {
			return "";
		}
		try {
			// Text is hashed as UTF-8 bytes.
			return getMD5(text.getBytes("UTF-8"));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMD5(byte[] data) {
		try {
			return getString(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			return "";
		}
	}

	/** The hex digest of the stream, which is read to its end and closed; "" on failure. */
	public static String fileMD5(InputStream in) {
		byte[] digest = digest(in);
		return digest == null ? "" : getString(digest);
	}

	/** The digest of the file, null when it can't be read. */
	public static byte[] md5(File file) {
		try {
			// digest closes the stream opened here.
			return digest(new FileInputStream(file));
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] digest(InputStream in) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			// The stream is hashed in 8 KB chunks, so large files never load whole.
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			return md.digest();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}

	/** Bytes as lower-case hex text; "" for null. */
	public static String getString(byte[] data) {
		if (data == null) {
			return "";
		}
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Masking keeps the high nibble of a negative byte positive: 0xab (-85) gives 'a' then
			// 'b'.
			out[i * 2] = HEX[(data[i] >> 4) & 0xf];
			out[i * 2 + 1] = HEX[data[i] & 0xf];
		}
		return new String(out);
	}

	/** Hex text back to bytes; null when it is not hex. */
	public static byte[] getByte(String hex) {
		// Odd-length text cannot form whole bytes and gives null.
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Character.digit also accepts upper-case digits, so "AB" and "ab" decode alike.
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			// "ab" gives 10 << 4 | 11 = 171, stored as byte -85.
			out[i] = (byte) (hi << 4 | lo);
		}
		return out;
	}
}
