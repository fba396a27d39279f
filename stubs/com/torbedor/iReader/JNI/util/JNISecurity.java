package com.torbedor.iReader.JNI.util;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * Stand-in for the native request signer JNI.util.JNISecurity (its library and embedded key are
 * not available). It signs with an RSA key made once per process, so requests carry a real
 * signature that no server here can take for the app's own.
 */
public class JNISecurity {
	private static KeyPair sKeyPair;

	public static synchronized byte[] hash(Signature signature, KeyFactory keyFactory, byte[] data) throws Exception {
		if (sKeyPair == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(keyFactory.getAlgorithm());
			generator.initialize(1024);
			sKeyPair = generator.generateKeyPair();
		}
		signature.initSign(sKeyPair.getPrivate());
		signature.update(data);
		return signature.sign();
	}
}
