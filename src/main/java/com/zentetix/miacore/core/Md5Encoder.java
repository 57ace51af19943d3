package com.zentetix.miacore.core;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex, as the backend expects for user names, passwords and cache keys.
 */
public final class Md5Encoder {

	private Md5Encoder() {
	}

	/**
	 * The UTF-8 bytes of the text are hashed; for example "abc" gives
	 * "900150983cd24fb0d6963f7d28e17f72". Null gives null.
	 */
	public static String encode(CharSequence text) {
		if (text == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.toString().getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
