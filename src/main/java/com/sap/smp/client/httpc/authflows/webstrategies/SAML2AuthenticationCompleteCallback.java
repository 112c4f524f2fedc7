package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * Told once when a SAML2 web login ends.
 */
public interface SAML2AuthenticationCompleteCallback {

    void onComplete(boolean success);
}
