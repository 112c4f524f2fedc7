/*
 * Process-wide single holder of the X-CSRF token, where null means none. The field is volatile, so
 * a value set on one thread is visible to get on any other.
 */
package com.sap.smp.client.httpc.authflows;

//This is shared by the request and response filter.
public class XcsrfTokenProvider {

    private static final XcsrfTokenProvider instance = new XcsrfTokenProvider();

    private volatile String xcsrfToken = null;

    private XcsrfTokenProvider() {

    }

    public static XcsrfTokenProvider getInstance() {
        return instance;
    }

    public void set(final String token) {
        this.xcsrfToken = token;
    }

    public String get() {
        return xcsrfToken;
    }

}
