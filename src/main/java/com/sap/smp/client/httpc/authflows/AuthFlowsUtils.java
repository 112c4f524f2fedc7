package com.sap.smp.client.httpc.authflows;

/**
 * Helpers of the authentication flows.
 */
public class AuthFlowsUtils {

    /**
     * The URL without an explicit port: "https://h:8443/a?b=1" gives "https://h/a?b=1".
     */
    public static String makePortInvariantUrl(final String url) {
        return url.replaceFirst("^([^:/?#]+://[^/?#]*?):\\d+(?=[/?#]|$)", "$1");
    }
}
