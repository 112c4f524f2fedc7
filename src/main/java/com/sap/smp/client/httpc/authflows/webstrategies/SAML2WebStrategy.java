package com.sap.smp.client.httpc.authflows.webstrategies;

import android.content.Context;

import com.sap.smp.client.httpc.authflows.WebCertificateRequestHandler;

/**
 * Runs a SAML2 web login that ends on the finish endpoint and tells the callback its result.
 */
public interface SAML2WebStrategy {

    void startSaml2Authentication(Context context, String finishEndpoint, String finishEndpointParam,
                                  WebCertificateRequestHandler certificateRequestHandler,
                                  SAML2AuthenticationCompleteCallback callback);
}
