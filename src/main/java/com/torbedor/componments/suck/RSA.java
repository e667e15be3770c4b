/*
 * Two separate RSA operations on BASE64-encoded keys. decryptPub decodes an X.509 public key and
 * decrypts the data block by block into UTF-8 text. sign signs UTF-8 content with SHA1withRSA
 * using a PKCS#8 private key. decryptPub passes security exceptions to its caller. sign catches
 * every exception, logs it and returns an empty string, so a caller must treat "" as failure.
 */
package com.torbedor.componments.suck;

import android.util.Base64;

import com.torbedor.ting.base.log.LogRoot;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA：公钥解密与私钥签名
 */
public class RSA {
	private static final String KEY_ALGORITHM = "RSA";
	private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
	private static final String SIGN_ALGORITHM = "SHA1withRSA";

	/**
	 * 用公钥解密(数据由对应的私钥加密)，超过一个密钥长度的数据按块解密
	 * 
	 * @param data 密文
	 * @param publicKey BASE64编码的X.509公钥
	 * @return 明文(UTF-8)
	 */
	public static String decryptPub(byte[] data, String publicKey) throws GeneralSecurityException {
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(BASE64
				.decode(publicKey)));

		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key);

		// Block size is the modulus length in bytes, rounded up. A 1024-bit key gives (1024 + 7) /
		// 8 = 128, so 256 bytes of data form two blocks, at offsets 0 and 128.
		int blockSize = (key.getModulus().bitLength() + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < data.length; offset += blockSize) {
			int len = Math.min(blockSize, data.length - offset);
			// Each doFinal resets the cipher, so one instance decrypts every block, and the plain
			// pieces are appended in order.
			byte[] block = cipher.doFinal(data, offset, len);
			out.write(block, 0, block.length);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * 用私钥对内容签名
	 * 
	 * @param content 待签名内容(UTF-8)
	 * @param privateKey BASE64编码的PKCS#8私钥
	 * @return BASE64编码的签名；签名失败(如没有密钥或密钥不合法)时为空串
	 */
	public static String sign(String content, String privateKey) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
			PrivateKey key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(BASE64
					.decode(privateKey)));

			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initSign(key);
			signature.update(content.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP keeps the signature on one line, without the line breaks that DEFAULT would
			// insert.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			LogRoot.error("rsa", e);
			return "";
		}
	}
}
