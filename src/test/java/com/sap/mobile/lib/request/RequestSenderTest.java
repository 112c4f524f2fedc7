/*
 * Exercises RequestSender and the request classes against a LocalServer: header building with ETag
 * and x-csrf-token, carrying the token and cookies of one answer into the next request, reporting
 * of error statuses and connection failures, and the multipart body of a batch. Each outcome the
 * listener hears is written into a list, and the static token and cookie state is reset around
 * each test.
 */
package com.sap.mobile.lib.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.LocalServer;

public class RequestSenderTest {

	/**
	 * Outcomes in the order heard: "status body" from onSuccess, "error" plus the exception's
	 * simple class name from onError.
	 */
	private final List<String> heard = new ArrayList<String>();

	private final INetListener listener = new INetListener() {
		@Override
		public void onSuccess(IRequest request, int statusCode, byte[] body) {
			heard.add(statusCode + " " + new String(body, StandardCharsets.UTF_8));
		}

		@Override
		public void onError(IRequest request, Exception error) {
			heard.add("error " + error.getClass().getSimpleName());
		}
	};

	/**
	 * Runs before and after each test because the token, cookies and switch are static and would
	 * otherwise leak from one test into the next.
	 */
	@Before
	@After
	public void resetSharedState() {
		ConnectivityParameters.isXcsrfEnabled = false;
		BaseRequest.xsrfToken = "";
		BaseRequest.setCookie.clear();
	}

	/**
	 * Method codes follow IRequest (1 = GET, 2 = POST, 4 = DELETE); null data leaves the body
	 * unset.
	 */
	private BaseRequest request(String url, int method, String data) {
		BaseRequest request = new BaseRequest();
		request.setRequestUrl(url);
		request.setRequestMethod(method);
		if (data != null)
			request.setData(data.getBytes(StandardCharsets.UTF_8));
		request.setListener(listener);
		return request;
	}

	@Test
	public void headersCarryTheETagAndAskForAToken() {
		BaseRequest request = request("http://127.0.0.1/x", 1, null);
		request.setETag("v1", 2);
		// Set after the request is built yet still seen, since getHeaders reads the switch when it
		// is called.
		ConnectivityParameters.isXcsrfEnabled = true;
		Map<String, String> headers = request.getHeaders();
		assertEquals("v1", headers.get("If-None-Match"));
		assertEquals("Fetch", headers.get("x-csrf-token"));
		try {
			// setETag refuses 4 as its second argument, where it took 2.
			request.setETag("v2", 4);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void tokenAndCookiesOfAGetAreSentWithTheNextPost() throws Exception {
		ConnectivityParameters.isXcsrfEnabled = true;
		try (LocalServer server = new LocalServer((exchange, count) -> {
			exchange.getResponseHeaders().add("x-csrf-token", "tok");
			exchange.getResponseHeaders().add("Set-Cookie", "a=1; Path=/");
			exchange.getResponseHeaders().add("Set-Cookie", "b=2");
			LocalServer.reply(exchange, 200, "text/plain", "body" + count);
		})) {
			// The GET asks with Fetch and gets tok and two cookies; the POST then sends tok and
			// both cookies, joined by "; " in the order received, with the Path attribute dropped.
			RequestSender.send(request(server.url("/data"), 1, null));
			RequestSender.send(request(server.url("/data"), 2, "{}"));
			// count starts at 1 and rises per request, so the bodies show both requests reached
			// the server in order.
			assertEquals("[200 body1, 200 body2]", heard.toString());
			assertEquals("Fetch", server.requests.get(0).headers.getFirst("x-csrf-token"));
			assertEquals("tok", server.requests.get(1).headers.getFirst("x-csrf-token"));
			assertEquals("a=1; b=2", server.requests.get(1).headers.getFirst("cookie"));
			assertEquals("{}", server.requests.get(1).body);
		}
	}

	@Test
	public void errorStatusAndFailureReachTheListener() throws Exception {
		String url;
		try (LocalServer server = new LocalServer((exchange, count) -> LocalServer.reply(exchange, 500, "text/plain", "broken"))) {
			url = server.url("/data");
			// A DELETE answered with 500 still goes to onSuccess with the error body; after the
			// server closes, the same URL fails to connect and goes to onError.
			RequestSender.send(request(url, 4, null));
		}
		RequestSender.send(request(url, 1, null));
		assertEquals("[500 broken, error ConnectException]", heard.toString());
	}

	@Test
	public void batchIsSentAsOneMultipartPost() throws Exception {
		try (LocalServer server = new LocalServer((exchange, count) -> LocalServer.reply(exchange, 202, "multipart/mixed", "ok"))) {
			BatchRequest batch = new BatchRequest(server.url("/$batch"));
			batch.setListener(listener);
			// Two retrieves surround a changeset of a POST with a body and a DELETE; the body must
			// keep that order, nest the changeset under its own boundary and end with the closing
			// batch boundary.
			batch.addRetrieveRequestToBatch(request("Items(1)", 1, null));
			batch.addRequestToChangeset(request("Items", 2, "{\"n\":1}"));
			batch.addRequestToChangeset(request("Items(2)", 4, null));
			batch.addRetrieveRequestToBatch(request("Items(3)", 1, null));
			RequestSender.send(batch);

			assertEquals("[202 ok]", heard.toString());
			assertEquals(1, server.requests.size());
			LocalServer.Request sent = server.requests.get(0);
			assertEquals("POST /$batch", sent.method + " " + sent.uri);
			assertEquals("multipart/mixed; boundary=b0a1c0t1h", sent.headers.getFirst("Content-Type"));
			String body = sent.body;
			int get1 = body.indexOf("GET Items(1) HTTP/1.1");
			int changeSet = body.indexOf("Content-Type: multipart/mixed; boundary=c0h1a0n1g0e1");
			int post = body.indexOf("POST Items HTTP/1.1\r\n\r\n{\"n\":1}");
			int delete = body.indexOf("DELETE Items(2) HTTP/1.1");
			int get3 = body.indexOf("GET Items(3) HTTP/1.1");
			assertTrue(body, 0 < get1 && get1 < changeSet && changeSet < post && post < delete && delete < get3);
			assertTrue(body.endsWith("--b0a1c0t1h--"));
		}
	}

	@Test
	public void batchRefusesMisplacedRequests() throws Exception {
		BatchRequest batch = new BatchRequest("http://127.0.0.1/$batch");
		try {
			batch.closeExistingChangeSet();
			fail();
		} catch (ConnectivityException expected) {
		}
		try {
			batch.addRequestToChangeset(request("Items", 1, null));
			fail();
		} catch (ConnectivityException expected) {
		}
		try {
			batch.addRetrieveRequestToBatch(request("Items", 2, "{}"));
			fail();
		} catch (ConnectivityException expected) {
		}
		try {
			batch.addRequestToChangeset(new BatchRequest("http://127.0.0.1/$batch"));
			fail();
		} catch (ConnectivityException expected) {
		}
	}
}
