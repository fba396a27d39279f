/*
 * Encrypts text and files with AES in ECB mode with PKCS5 padding. The cipher is built fresh on
 * each call from a key string whose UTF-8 bytes are the key. generateKey gives 16 ASCII
 * characters, so 16 bytes, which selects AES-128. getKey gives the first 16 characters of
 * MD5.getMD5(seed), so the same seed always yields the same key. Text results go through BASE64,
 * and the text methods log failures and return null.
 */
package com.torbedor.iReader.tools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (ECB, PKCS5 padding) with a 16-character key whose UTF-8 bytes are the key; ciphertext
 * text is Base64.
 */
public class AesCipher {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final String KEY_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** A new random key. */
	public static String generateKey() {
		SecureRandom random = new SecureRandom();
		StringBuilder key = new StringBuilder(16);
		for (int i = 0; i < 16; i++) {
			// Each of the 16 characters is drawn uniformly from the 62 in KEY_CHARS.
			key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
		}
		return key.toString();
	}

	/** The key that always follows from the seed (the start of its MD5). */
	public static String getKey(String seed) {
		return MD5.getMD5(seed).substring(0, 16);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The key's byte length picks the AES key size. A length other than 16, 24 or 32 makes
		// init throw, which the text methods turn into null.
		cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return cipher;
	}

	/** The UTF-8 text encrypted, as Base64; null when it fails. */
	public static String encrypt(String text, String key) {
		try {
			return BASE64.encode(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			LOG.e(e);
			return null;
		}
	}

	/** Reverses encrypt; null when it fails. */
	public static String decrypt(String base64, String key) {
		try {
			// Input that is not Base64 makes BASE64.decode return null, so doFinal throws and null
			// comes back. A wrong key or bad padding ends the same way.
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(BASE64.decode(base64)), "UTF-8");
		} catch (Exception e) {
			LOG.e(e);
			return null;
		}
	}

	/** Writes the file at src encrypted to dst. */
	public static boolean encryptFile(String key, String src, String dst) throws Exception {
		InputStream in = new FileInputStream(src);
		// Closing the CipherOutputStream in finally writes the last padded block, so the file is
		// complete only once that close has run.
		OutputStream out = new CipherOutputStream(new FileOutputStream(FILE.createDirWithFile(dst)),
				cipher(Cipher.ENCRYPT_MODE, key));
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			FILE.close(in);
			FILE.close(out);
		}
		// Returns true only on the normal path; any failure throws instead of returning false.
		return true;
	}
}
