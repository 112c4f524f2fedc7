package com.sap.mobile.lib.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends an {@link IRequest} over HttpURLConnection and tells its {@link INetListener} the outcome.
 * The call blocks until the answer is read. A {@link BatchRequest} gets its multipart body built
 * first. The x-csrf-token and the cookies of each answer are kept for later requests.
 */
public class RequestSender {

	/**
	 * HTTP methods by request method code: 1 = GET, 2 = POST, 3 = PUT, 4 = DELETE, 5 = PATCH.
	 */
	private static final String[] METHODS = { "GET", "POST", "PUT", "DELETE", "PATCH" };

	public static void send(IRequest request) {
		HttpURLConnection connection = null;
		try {
			String contentType = null;
			if (request instanceof BatchRequest) {
				((BatchRequest) request).buildPostBody();
				contentType = "multipart/mixed; boundary=" + BatchRequest.BATCH_BOUNDARY_TEXT;
			}
			connection = (HttpURLConnection) new URL(request.getRequestUrl()).openConnection();
			connection.setRequestMethod(METHODS[request.getRequestMethod() - 1]);
			for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			byte[] data = request.getData();
			if (data != null) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(data);
				}
			}
			int statusCode = connection.getResponseCode();
			InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] body = new byte[0];
			if (in != null) {
				try (InputStream stream = in) {
					body = stream.readAllBytes();
				}
			}
			keepTokenAndCookies(connection);
			if (request.getListener() != null) {
				request.getListener().onSuccess(request, statusCode, body);
			}
		} catch (IOException | ConnectivityException e) {
			if (request.getListener() != null) {
				request.getListener().onError(request, e);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Keeps the answer's x-csrf-token, and the name=value part of each Set-Cookie in the order the
	 * server sent them; a cookie sent again replaces the kept one of that name.
	 */
	private static void keepTokenAndCookies(HttpURLConnection connection) {
		String token = connection.getHeaderField("x-csrf-token");
		if (token != null) {
			BaseRequest.xsrfToken = token;
		}
		for (int i = 0; connection.getHeaderField(i) != null; i++) {
			if ("Set-Cookie".equalsIgnoreCase(connection.getHeaderFieldKey(i))) {
				String cookie = connection.getHeaderField(i).split(";", 2)[0].trim();
				String name = cookie.split("=", 2)[0] + "=";
				BaseRequest.setCookie.removeIf(kept -> kept.startsWith(name));
				BaseRequest.setCookie.add(cookie);
			}
		}
	}
}
