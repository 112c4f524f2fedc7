package com.sap.smp.client.httpc.authflows;

import android.app.Activity;
import android.webkit.ClientCertRequest;

/**
 * Given by the caller: answers the client-certificate requests of the SAML2 login page.
 */
public interface WebCertificateRequestHandler {

    void onClientCertificateRequested(Activity activity, ClientCertRequest request);
}
