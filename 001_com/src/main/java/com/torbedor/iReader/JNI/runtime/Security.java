/*
 * Passes an RSA KeyFactory, a SHA1WithRSA Signature and the UTF-8 bytes of data to
 * JNISecurity.hash and returns the resulting bytes Base64-encoded. Any Throwable is printed and
 * yields null.
 */
package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.util.JNISecurity;
import com.torbedor.iReader.tools.BASE64;

import java.security.KeyFactory;
import java.security.Signature;

public class Security {
	public static final String ALGORITHM = "RSA";

	final static String SIGN_ALGORITHMS = "SHA1WithRSA";

	public static String hash(String data) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
			Signature instance = Signature.getInstance(SIGN_ALGORITHMS);
			byte[] sign = JNISecurity.hash(instance, keyFactory, data.getBytes("utf-8"));
			return BASE64.encode(sign);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

}
