package com.gm.jolt.sampler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;

public class Util {

	/**
	 * DigestInfo prefix of a SHA-256 hash (PKCS#1 v1.5).
	 */
	private static final byte[] SHA256_DIGEST_INFO = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48,
			0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

	public static String getBASE64(byte[] b) {
		if (b == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(b);
	}

	public static byte[] getByteFromBASE64(String s) {
		return Base64.getDecoder().decode(s);
	}

	/**
	 * The file's bytes, or null after printing the error when it can't be read.
	 */
	public static byte[] image2byte(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] getSHA256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	/**
	 * AES with the 32-byte key.
	 */
	public static byte[] Aes256Encode(byte[] content, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(content);
	}

	/**
	 * The license sign: the parameters sorted by name as name=value joined with &amp; (a nested
	 * map as JSON), HMAC-SHA256 keyed by the secret, Base64.
	 */
	public static String signStr(Map params, String secret) throws Exception {
		StringBuilder content = new StringBuilder();
		for (Object entry : new TreeMap(params).entrySet()) {
			Map.Entry param = (Map.Entry) entry;
			Object value = param.getValue() instanceof Map ? new Gson().toJson(param.getValue()) : param.getValue();
			if (content.length() > 0) {
				content.append('&');
			}
			content.append(param.getKey()).append('=').append(value);
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return getBASE64(mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * 4 bytes, little-endian.
	 */
	public static byte[] intToByteArray(int i) {
		return new byte[] { (byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24) };
	}

	/**
	 * Writes the SHA-256 DigestInfo at the end of out, with the block type padding 00 type FF..FF 00
	 * before it where out is longer.
	 */
	public static void getRsaPkcs1PaddingDta(byte[] hash, byte[] out, byte type) {
		int start = out.length - SHA256_DIGEST_INFO.length - hash.length;
		System.arraycopy(SHA256_DIGEST_INFO, 0, out, start, SHA256_DIGEST_INFO.length);
		System.arraycopy(hash, 0, out, start + SHA256_DIGEST_INFO.length, hash.length);
		if (start > 0) {
			out[0] = 0x00;
			out[1] = type;
			for (int i = 2; i < start - 1; i++) {
				out[i] = (byte) 0xFF;
			}
			out[start - 1] = 0x00;
		}
	}
}
