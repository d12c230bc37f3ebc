/*
 * Computes MD5 hex digests of strings.
 */
package com.mobile.bizo.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {
	/**
	 * @return lowercase hex MD5 of the text's bytes, or null when the device has no MD5
	 */
	public static String calculateMD5(String text) {
		try {
			// getBytes uses the platform default charset, so the digest of non-ASCII text depends
			// on that charset.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, so e.g. -1 prints as "ff" and every
				// byte gives exactly two digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e("HashHelper", "MD5 not available", e);
			return null;
		}
	}
}
