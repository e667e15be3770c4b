/*
 * Decrypts text in one pass: the key text becomes a DES key, the BASE64 input is decoded to bytes,
 * and those bytes are decrypted as one ECB message with PKCS5 padding.
 */
package com.torbedor.componments.suck;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 解密
 */
public class DES {
	private static final String CIPHER_ALGORITHM = "DES/ECB/PKCS5Padding";

	/**
	 * 解密BASE64文本形式的DES密文
	 * 
	 * @param data BASE64编码的密文
	 * @param key 密钥文本，取其UTF-8字节的前8个
	 * @return 明文(UTF-8)
	 */
	public static String decrypt(String data, String key) throws GeneralSecurityException {
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		// DESKeySpec throws InvalidKeyException when the key has fewer than 8 UTF-8 bytes; any
		// bytes after the eighth are ignored.
		SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(key
				.getBytes(StandardCharsets.UTF_8)));

		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		// Malformed BASE64 fails here with IllegalArgumentException, which is not a
		// GeneralSecurityException and is not declared.
		byte[] plain = cipher.doFinal(BASE64.decode(data));
		return new String(plain, StandardCharsets.UTF_8);
	}
}
