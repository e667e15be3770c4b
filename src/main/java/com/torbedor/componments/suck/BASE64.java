/*
 * Thin wrapper over android.util.Base64 with the DEFAULT flag; DES and RSA decode their BASE64
 * keys and input through it.
 */
package com.torbedor.componments.suck;

import android.util.Base64;

/**
 * BASE64 解码
 */
public class BASE64 {

	/**
	 * 解码BASE64文本，文本中的空白与换行被忽略
	 * 
	 * @param data BASE64文本
	 * @return 原始字节；文本不是合法的BASE64时抛出IllegalArgumentException
	 */
	public static byte[] decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
