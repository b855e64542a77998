/*
 * Hashes text with a MessageDigest and returns the digest as lowercase hex, two characters per
 * byte; md5 and sha1 only choose the algorithm name passed to hash.
 */
package com.melderio.yingxia.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

	private static final String MD5_ALGORITHM = "MD5";

	private static final String SHA1_ALGORITHM = "SHA-1";

	/**
	 * MD5编码字符串
	 */
	public static String md5(String text) {
		return hash(text, MD5_ALGORITHM);
	}

	/**
	 * SHA-1编码字符串
	 */
	public static String sha1(String text) {
		return hash(text, SHA1_ALGORITHM);
	}

	public static String hash(String text, String algorithm) {
		// 空文本原样返回
		String result = text;
		if (!TextUtils.isEmpty(text)) {
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance(algorithm);
				// getBytes() uses the platform default charset, so for non-ASCII text the hash
				// depends on that charset.
				digest.update(text.getBytes());
				byte[] data = digest.digest();
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < data.length; i++) {
					String hex = Integer.toHexString(0xFF & data[i]);
					// toHexString drops leading zeros, so byte 0x0A gives "a" and is padded to
					// "0a"; MD5 then yields 32 characters and SHA-1 yields 40.
					if (hex.length() < 2) {
						buffer.append(0);
					}
					buffer.append(hex);
				}
				result = buffer.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				// An unknown algorithm yields an empty string, while null or empty input is
				// returned unchanged.
				result = "";
			}
		}
		return result;
	}
}
