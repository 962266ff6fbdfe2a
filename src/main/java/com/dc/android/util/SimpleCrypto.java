package com.dc.android.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts under a key derived from a seed string. The same seed and text
 * always give the same hex text, so stored values can be found by encrypting the value looked
 * for.
 */
public class SimpleCrypto {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * A new random seed: 32 hex digits.
	 */
	public static String newSeed() {
		byte[] seed = new byte[16];
		new SecureRandom().nextBytes(seed);
		return toHex(seed);
	}

	public static String encrypt(String seed, String cleartext) throws Exception {
		return toHex(cipher(Cipher.ENCRYPT_MODE, seed).doFinal(cleartext.getBytes(UTF8)));
	}

	/**
	 * Throws when the text was not encrypted under this seed.
	 */
	public static String decrypt(String seed, String encrypted) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(fromHex(encrypted)), UTF8);
	}

	/**
	 * The seed's SHA-256 digest gives both the key (first half) and the IV (second half).
	 */
	private static Cipher cipher(int mode, String seed) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES"),
				new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
		return cipher;
	}

	static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
