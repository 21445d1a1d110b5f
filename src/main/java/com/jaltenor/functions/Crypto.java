/*
 * Encrypts and decrypts strings so that each result carries everything except the key: the IV
 * travels in front of the ciphertext and tag. AES_Decode reverses AES_Encode for the same key
 * string.
 */
package com.jaltenor.functions;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with the SHA-256 of the key string as the AES key; the text is Base64 of IV + ciphertext.
 * A wrong key fails the tag check and throws.
 */
public class Crypto {

	public Crypto(Context context) {
	}

	public String AES_Encode(String text, String key) throws Exception {
		// A new random 12-byte IV on each call, so encrypting the same text twice gives different
		// results.
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(text.getBytes("UTF-8"));
		byte[] out = new byte[iv.length + sealed.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(sealed, 0, out, iv.length, sealed.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public String AES_Decode(String text, String key) throws Exception {
		byte[] in = Base64.decode(text, Base64.DEFAULT);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The first 12 bytes are the IV. For example, 3 bytes of text give 12 + 3 + 16 tag bytes =
		// 31 bytes, which is 44 Base64 characters.
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(128, in, 0, 12));
		return new String(cipher.doFinal(in, 12, in.length - 12), "UTF-8");
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		// Any key string works, since its SHA-256 is always 32 bytes, an AES-256 key.
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES");
	}
}
