/*
 * Runs a request through a chain of request filters, sends it, and runs the response through a
 * chain of response filters, looping while those filters ask for a restart. Each filter gets a
 * chain object whose filter() calls the next filter by index, so a filter can act before and after
 * the rest of the chain or stop it with its own result. One ConversationContext lives for a whole
 * start call and reaches every response, restarts included.
 */
package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IResponseFilter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends one request as a conversation over HttpURLConnection: the request filters run in order,
 * the request is sent, then the response filters run in order on the response, whose body is kept
 * in memory. RESTART_SIGNAL sends the conversation again within the same context. The call
 * blocks, so run it off the main thread.
 */
public class HttpConversationManager {

    /**
     * Copy-on-write lists, so adding a filter from another thread while a conversation reads them
     * by index does not throw.
     */
    private final List<IRequestFilter> requestFilters = new CopyOnWriteArrayList<IRequestFilter>();
    private final List<IResponseFilter> responseFilters = new CopyOnWriteArrayList<IResponseFilter>();

    public void addRequestFilter(final IRequestFilter filter) {
        requestFilters.add(filter);
    }

    public void addResponseFilter(final IResponseFilter filter) {
        responseFilters.add(filter);
    }

    /**
     * Returns the final response as an IReceiveEvent or, when a filter cancels the conversation,
     * the reason that filter returned. The body may be null.
     */
    public Object start(final HttpMethod method, final URL url, final Map<String, String> headers, final byte[] body) throws IOException {
        // Created once per start and kept across restarts, so state a response filter stores in it
        // on one pass is still there on the next.
        final ConversationContext context = new ConversationContext();
        while (true) {
            // Rebuilt on each pass from the caller's headers, so changes a request filter made on
            // an earlier pass do not carry into the retry; the case-insensitive order makes
            // "X-CSRF-Token" and "x-csrf-token" one key.
            final Map<String, String> requestHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            if (headers != null) {
                requestHeaders.putAll(headers);
            }
            final ISendEvent sendEvent = new ISendEvent() {
                @Override
                public HttpMethod getMethod() {
                    return method;
                }

                @Override
                public Map<String, String> getRequestHeaders() {
                    return requestHeaders;
                }
            };
            // Null means the chain ran out or a filter returned null, and the request goes out;
            // anything else cancels before sending.
            final Object requestResult = filterRequest(sendEvent, 0);
            if (requestResult != null) {
                return requestResult;
            }

            final ReceiveEvent receiveEvent = send(method, url, requestHeaders, body, context);
            final Object responseResult = filterResponse(receiveEvent, 0);
            if (responseResult == null) {
                return receiveEvent;
            }
            // Compared by identity, so only the RESTART_SIGNAL object itself loops back; no count
            // limits the loop, which ends only when the response filters return something else.
            if (responseResult != IResponseFilter.RESTART_SIGNAL) {
                return responseResult;
            }
        }
    }

    private Object filterRequest(final ISendEvent event, final int index) {
        if (index == requestFilters.size()) {
            return null;
        }
        // With filters A and B: A runs, its chain call runs B, B's chain call reaches index 2 and
        // gets null, and that null flows back through B and A unless either returns something
        // else.
        return requestFilters.get(index).filter(event, () -> filterRequest(event, index + 1));
    }

    private Object filterResponse(final IReceiveEvent event, final int index) throws IOException {
        if (index == responseFilters.size()) {
            return null;
        }
        return responseFilters.get(index).filter(event, () -> filterResponse(event, index + 1));
    }

    private static ReceiveEvent send(final HttpMethod method, final URL url, final Map<String, String> headers,
                                     final byte[] body, final ConversationContext context) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method.name());
            for (final Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            final int statusCode = connection.getResponseCode();
            // HttpURLConnection lists the status line under a null key, so it is skipped; the
            // case-insensitive map lets filters look headers up in any case.
            final Map<String, List<String>> responseHeaders = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            for (final Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), new ArrayList<String>(header.getValue()));
                }
            }
            // Statuses of 400 and above carry their body on the error stream, which can be null;
            // the body then stays empty rather than null.
            final InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] content = new byte[0];
            if (in != null) {
                try (InputStream stream = in) {
                    content = stream.readAllBytes();
                }
            }
            // The whole body is already in memory, so the event stays usable after the disconnect
            // below.
            return new ReceiveEvent(statusCode, responseHeaders, connection.getURL(), content, context);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Snapshot of one response; getReader wraps the stored bytes anew on each call and always
     * decodes them as UTF-8.
     */
    private static class ReceiveEvent implements IReceiveEvent {

        private final int statusCode;
        private final Map<String, List<String>> headers;
        private final URL url;
        private final byte[] content;
        private final ConversationContext context;

        private ReceiveEvent(final int statusCode, final Map<String, List<String>> headers, final URL url,
                             final byte[] content, final ConversationContext context) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.url = url;
            this.content = content;
            this.context = context;
        }

        @Override
        public int getResponseStatusCode() {
            return statusCode;
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return headers;
        }

        @Override
        public URL getResponseURL() {
            return url;
        }

        @Override
        public InputStreamReader getReader() {
            return new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8);
        }

        @Override
        public ConversationContext getConversationContext() {
            return context;
        }
    }
}
