/*
 * Request filter that adds an x-csrf-token header unless the caller already set a non-null one.
 * GET and HEAD send "fetch", while other methods send the token currently held by the shared
 * provider.
 */
package com.sap.smp.client.httpc.authflows;

import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;

import java.util.Map;

class XcsrfRequestFilter implements IRequestFilter {

    private static final String X_CSRF_TOKEN_HEADER = "x-csrf-token";

    private final XcsrfTokenProvider tokenProvider;

    public XcsrfRequestFilter(final XcsrfTokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    @Override
    public Object filter(final ISendEvent event, final IRequestFilterChain chain) {

        final Map<String, String> headers = event.getRequestHeaders();
        final HttpMethod method = event.getMethod();

        //if the user-provided headers already contain the X-CSRF-token, we don't need to do anything:
        if (headers.containsKey(X_CSRF_TOKEN_HEADER) && headers.get(X_CSRF_TOKEN_HEADER) != null) {
            return chain.filter();
        }

        // Safe methods ask the server for a token. Other methods send the stored token, or no
        // header at all while none is held yet.
        if (method == HttpMethod.GET || method == HttpMethod.HEAD) {
            headers.put(X_CSRF_TOKEN_HEADER, "fetch");
        } else {

            final String token = tokenProvider.get();
            if (token != null) {
                headers.put(X_CSRF_TOKEN_HEADER, token);
            }
        }

        return chain.filter();
    }

    @Override
    public Object getDescriptor() {
        return FilterDescriptors.X_CSRF_REQF;
    }

}
