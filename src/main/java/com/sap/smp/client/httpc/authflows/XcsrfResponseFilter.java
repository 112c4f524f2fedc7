/*
 * Response filter that keeps the shared X-CSRF token current. A 403 whose token header is
 * "Required" clears the stored token. Any other response carrying the header replaces it, and a
 * response without the header leaves it as it is.
 */
package com.sap.smp.client.httpc.authflows;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.filters.IResponseFilter;
import com.sap.smp.client.httpc.filters.IResponseFilterChain;

import java.io.IOException;
import java.util.List;
import java.util.Map;

class XcsrfResponseFilter implements IResponseFilter {

    private static final String X_CSRF_TOKEN_HEADER = "x-csrf-token";

    private final XcsrfTokenProvider tokenProvider;

    public XcsrfResponseFilter(final XcsrfTokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    @Override
    public Object filter(final IReceiveEvent event, final IResponseFilterChain chain) throws IOException {

        // After clearing, a following GET or HEAD fetches a new token, while other methods send no
        // token until one arrives.
        if (this.isTokenRequired(event)) {
            // reset handled token
            tokenProvider.set(null);
        } else {
            final Map<String, List<String>> headers = event.getResponseHeaders();

            // if response does not contain x-csrf-token, existing value can be continued to use
            if (headers.containsKey(X_CSRF_TOKEN_HEADER) && headers.get(X_CSRF_TOKEN_HEADER) != null) {
                // Multiple header values are joined with commas: ["a", "b"] is stored as "a,b".
                String token = String.join(",", headers.get(X_CSRF_TOKEN_HEADER));
                tokenProvider.set(token);
            }
        }

        return chain.filter();
    }

    private boolean isTokenRequired(final IReceiveEvent event) {

        final Map<String, List<String>> headers = event.getResponseHeaders();

        //Normally it will be Forbidden if the token is invalid
        if (event.getResponseStatusCode() == 403 && headers.containsKey(X_CSRF_TOKEN_HEADER) && headers.get(X_CSRF_TOKEN_HEADER) != null) {
            final String token = String.join(",", headers.get(X_CSRF_TOKEN_HEADER));
            // The whole joined value must equal "Required", ignoring case: "required" matches,
            // "Required,x" does not.
            if ("Required".equalsIgnoreCase(token)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Object getDescriptor() {
        return FilterDescriptors.X_CSRF_RESPF;
    }

}
