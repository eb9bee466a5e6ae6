/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.util.Convert), which no registry
 * serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Convert {

	/** Base64url without padding, the form of the UAF messages. */
	public static String toBase64(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	/** Takes the URL-safe or the standard alphabet, with or without padding. */
	public static byte[] fromBase64(String data) {
		return Base64.getUrlDecoder().decode(data.replace('+', '-').replace('/', '_').replace("=", ""));
	}

	public static byte[] toUtf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
