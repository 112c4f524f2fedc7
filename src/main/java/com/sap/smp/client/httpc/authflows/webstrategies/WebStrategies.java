package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * Chooses the strategy for a SAML2 web login.
 */
public class WebStrategies {

    public static final WebStrategies inst = new WebStrategies();

    private WebStrategies() {

    }

    public SAML2WebStrategy resolve(final String finishEndpoint, final String finishEndpointParam) {
        return DefaultSAML2WebStrategy.inst;
    }
}
