/*
 * Encrypts and decrypts strings with AES, turning UTF-8 text into Base64 cipher text and back.
 * Each call builds a new Cipher through cipher, so calls share no cipher state.
 */
package com.priberio.other;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with the key string's UTF-8 bytes as key; cipher text in Base64.
 */
public class AES {
	public static String encrypt(String text, String key) throws Exception {
		return Base64.encode(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")));
	}

	public static String decrypt(String text, String key) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text)), "UTF-8");
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 byte count must be 16, 24 or 32, or init throws. A non-ASCII character
		// counts as several bytes.
		cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return cipher;
	}
}
