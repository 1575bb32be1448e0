/*
 * Hashes a string with SHA-1 and writes the 20-byte digest as 40 hex characters.
 */
package com.priberio.other;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SAH1 {
	/**
	 * Upper-case hex SHA-1 of the UTF-8 bytes of str.
	 */
	public static String SHA1(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(str.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02X", b));
		return hex.toString();
	}
}
