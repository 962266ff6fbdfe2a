package com.dc.android.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {

	/**
	 * Returns the SHA-1 digest of the text's UTF-8 bytes as 40 lowercase hex digits.
	 */
	public static String encrypt(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return SimpleCrypto.toHex(md.digest(text.getBytes(Charset.forName("UTF-8"))));
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-1
			throw new IllegalStateException(e);
		}
	}
}
