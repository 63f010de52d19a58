/*
 * Sends one request per call as a form POST and returns the reply body, read as UTF-8 and trimmed.
 * The fields go in the map's iteration order, and Activate's LinkedHashMap keeps their insertion
 * order. Any IOException becomes an ActivationFaildExeption naming the uri. That includes a
 * timeout or an HTTP error status, for which getInputStream throws.
 */
package com.radix.activation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Asks the licence server at uri: the request's fields go as a form POST, the answer is the
 * reply's text.
 */
public class AskServer {
	protected String uri;

	public AskServer(String uri) {
		this.uri = uri;
	}

	public String ask(Map<String, String> request) throws ActivationFaildExeption {
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> field : request.entrySet()) {
				// The ampersand goes before every pair but the first. For example, {pid=A B,
				// mid=X} becomes "pid=A+B&mid=X". A null value is sent as the text "null".
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			// The connection waits 15 s to connect and 30 s for the reply to be read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Enabling output makes HttpURLConnection send a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			try (InputStream in = connection.getInputStream()) {
				// The trim drops a trailing newline, so it does not stick to the last word when
				// the answer is split on spaces.
				return IOUtils.toString(in, "UTF-8").trim();
			}
		} catch (IOException e) {
			throw new ActivationFaildExeption("the licence server at " + uri + " did not answer", e);
		}
	}
}
