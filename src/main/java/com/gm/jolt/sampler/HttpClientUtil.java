/*
 * Sends one HTTP POST whose body is encoded as UTF-8 and reads the whole reply back as UTF-8 text.
 * It opens and disconnects a new connection on each call, so nothing is shared between calls.
 */
package com.gm.jolt.sampler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClientUtil {

	/**
	 * Posts the body and returns the reply body as text, an error status's body included. A
	 * connection failure is printed and gives null.
	 */
	public static String post(String url, String body, String contentType) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", contentType);
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			// Status 400 or above switches to the error stream, which can be null. The loop's null
			// check then leaves the reply empty, and an empty string is returned.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) != -1;) {
				reply.write(buffer, 0, n);
			}
			connection.disconnect();
			return new String(reply.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
