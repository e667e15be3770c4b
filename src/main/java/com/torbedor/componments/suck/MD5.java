/*
 * Computes MD5 digests of a string, either as 32 lowercase hex characters or as the raw 16 bytes,
 * encoding the input with the platform default charset. A null input or a missing MD5 provider
 * gives an empty string or null.
 */
package com.torbedor.componments.suck;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	
	public static String getMD5(String val) {
		if (val == null) {
			return "";
		}
		
		String strMd5 = "";
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return strMd5;
		}
		
		md5.update(val.getBytes());

		byte[] data = md5.digest();
		strMd5 = getString(data);
		
		return strMd5;
	}
	
	public static byte[] getMD5Bytes(String val) {
		byte[] data = null;
		if (val == null) {
			return data;
		}
	
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return data;
		}
		
		md5.update(val.getBytes());

		data = md5.digest();
		
		return data;
	}
	
	private static String getString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<bytes.length; i++) {
			// %02x keeps leading zeros and prints a negative byte unsigned, for example 0x0a gives
			// "0a" and -1 gives "ff".
			sb.append(String.format("%02x", bytes[i]));
		}
		return sb.toString();
	}
}
