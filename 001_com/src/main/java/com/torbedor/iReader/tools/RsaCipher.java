/*
 * Wraps JCA RSA operations around a public key delivered as Base64 X.509 text. publicKey parses
 * that text on every call, and run cuts the input into chunks that each fit one RSA block,
 * concatenating the per-chunk results. encrypt and verify catch errors and answer null or false,
 * while both decryptByPublicKey methods throw to the caller.
 */
package com.torbedor.iReader.tools;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with a public key given as Base64 X.509 text: encrypting for the server, checking the
 * server's signatures and opening what the server encrypted with its private key.
 */
public class RsaCipher {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private static PublicKey publicKey(String key) throws Exception {
		// The key is parsed anew on each call; nothing is cached.
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(BASE64.decode(key)));
	}

	/** The UTF-8 text encrypted with the public key, as Base64; null when it fails. */
	public static String encrypt(String text, String key) {
		try {
			PublicKey pub = publicKey(key);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, pub);
			// PKCS#1 padding takes 11 bytes of each block. A 1024-bit key therefore encrypts at
			// most 128 - 11 = 117 bytes per block, and a 300-byte text becomes chunks of 117, 117
			// and 66 bytes, giving 3 * 128 bytes of cipher text.
			int block = ((RSAPublicKey) pub).getModulus().bitLength() / 8 - 11;
			return BASE64.encode(run(cipher, text.getBytes("UTF-8"), block));
		} catch (Exception e) {
			LOG.e(e);
			return null;
		}
	}

	/** Whether sign (Base64) is the SHA1withRSA signature of the UTF-8 text under the key. */
	public static boolean verify(String text, String sign, String key) {
		try {
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(publicKey(key));
			signature.update(text.getBytes("UTF-8"));
			byte[] signBytes = BASE64.decode(sign);
			// A signature that decodes to null counts as not verified instead of reaching verify.
			return signBytes != null && signature.verify(signBytes);
		} catch (Exception e) {
			LOG.e(e);
			return false;
		}
	}

	/** Decrypts data that was encrypted with the matching private key, block by block. */
	public static byte[] decryptByPublicKey(byte[] data, String key) throws Exception {
		PublicKey pub = publicKey(key);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, pub);
		// Cipher text arrives in whole blocks of the modulus size, 128 bytes for a 1024-bit key,
		// so it is cut at that size; a length that is not a multiple makes the last doFinal throw.
		return run(cipher, data, ((RSAPublicKey) pub).getModulus().bitLength() / 8);
	}

	/** As decryptByPublicKey, for Base64 text that holds UTF-8 text. */
	public static String decryptByPublicKey(String data, String key) throws Exception {
		return new String(decryptByPublicKey(BASE64.decode(data), key), "UTF-8");
	}

	private static byte[] run(Cipher cipher, byte[] data, int block) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each chunk needs its own doFinal because RSA processes one block per call. Empty data
		// gives empty output.
		for (int i = 0; i < data.length; i += block) {
			out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
		}
		return out.toByteArray();
	}
}
