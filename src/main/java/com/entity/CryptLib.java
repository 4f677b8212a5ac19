/*
 * aesEncrypt and aesDecrypt both get their Cipher from cipher(), so the same key string yields the
 * same key on both sides. A fresh IV per encryption makes equal texts encrypt differently.
 * Decryption reads that IV back from the first 12 decoded bytes.
 */
package com.entity;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/GCM with a random IV, as Base64 text: iv(12) | ciphertext and tag. The key is SHA-256 of
 * the key string; GCM checks the tag, so a wrong key or altered text always throws.
 */
public class CryptLib {

	private static final int IV_LEN = 12;

	public static String aesEncrypt(String text, String key) throws Exception {
		byte[] iv = new byte[IV_LEN];
		new SecureRandom().nextBytes(iv);
		// The 128-bit tag makes enc 16 bytes longer than the text: 5 bytes of text give 21 bytes
		// here, 33 in out, and 44 Base64 characters.
		byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));

		byte[] out = new byte[IV_LEN + enc.length];
		System.arraycopy(iv, 0, out, 0, IV_LEN);
		System.arraycopy(enc, 0, out, IV_LEN, enc.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String aesDecrypt(String text, String key) throws Exception {
		byte[] in = Base64.decode(text.trim(), Base64.NO_WRAP);
		byte[] plain = cipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(in, IV_LEN))
				.doFinal(in, IV_LEN, in.length - IV_LEN);
		return new String(plain, "UTF-8");
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
