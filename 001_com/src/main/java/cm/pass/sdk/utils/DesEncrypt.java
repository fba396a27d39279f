/*
 * Encrypts a string with DES, using a key built from the bytes of a key string, and returns the
 * ciphertext as Base64 text via Base64Util. Any failure is printed and the empty string is
 * returned.
 */
package cm.pass.sdk.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesEncrypt {
	// DES加密、base64转码
	// 返回为加密后的字符串
	public static String encryptDes(String key, String datasource) {
		byte[] retByte;
		String str = "";
		try {
			// Both strings are turned into bytes with the platform default charset.
			retByte = desEncrypt(datasource.getBytes(), key.getBytes());
			str = Base64Util.encodeToString(retByte, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return str;
	}

	// 加密操作
	private static byte[] desEncrypt(byte[] src, byte[] rawKey) throws Exception {
		// DES算法要求有一个可信任的随机数源
		SecureRandom sr = new SecureRandom();

		// DESKeySpec takes the first 8 key bytes and throws for a shorter key, which encryptDes
		// turns into an empty result.
		DESKeySpec dks = new DESKeySpec(rawKey);
		// 创建一个密钥工厂，然后用它把DESKeySpec转换成一个SecretKey对象

		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

		SecretKey key = keyFactory.generateSecret(dks);

		Cipher cipher = Cipher.getInstance("DES");

		cipher.init(Cipher.ENCRYPT_MODE, key, sr);

		return cipher.doFinal(src);

	}
}
