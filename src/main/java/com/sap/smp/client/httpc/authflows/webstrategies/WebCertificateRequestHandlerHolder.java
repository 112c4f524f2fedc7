package com.sap.smp.client.httpc.authflows.webstrategies;

import com.sap.smp.client.httpc.authflows.WebCertificateRequestHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps certificate request handlers under ids that can travel in an Intent.
 */
public class WebCertificateRequestHandlerHolder {

    public static final WebCertificateRequestHandlerHolder inst = new WebCertificateRequestHandlerHolder();

    private final AtomicInteger lastId = new AtomicInteger();
    private final Map<Integer, WebCertificateRequestHandler> handlers = new ConcurrentHashMap<Integer, WebCertificateRequestHandler>();

    private WebCertificateRequestHandlerHolder() {

    }

    /**
     * Keeps the handler and returns its new, positive id.
     */
    public int putHandler(final WebCertificateRequestHandler handler) {
        final int id = lastId.incrementAndGet();
        handlers.put(id, handler);
        return id;
    }

    /**
     * Returns the handler of that id, or null, and forgets it.
     */
    public WebCertificateRequestHandler pullHandler(final int id) {
        return handlers.remove(id);
    }
}
