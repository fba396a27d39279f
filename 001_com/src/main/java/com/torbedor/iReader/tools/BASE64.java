/*
 * Converts bytes to Base64 text and back with Android's Base64. Encoding writes no line breaks,
 * and decoding with DEFAULT also accepts wrapped text. null comes through as null.
 */
package com.torbedor.iReader.tools;

import android.util.Base64;

/**
 * Base64 text of bytes (one line, no wrapping) and back.
 */
public class BASE64 {

	public static String encode(byte[] data) {
		return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** The bytes of the Base64 text; null when it is null or not Base64. */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
