package com.sap.smp.client.httpc.authflows;

/**
 * Identifies the filters of the authentication flows.
 */
public enum FilterDescriptors {
    SAML2_RESPF,
    X_CSRF_REQF,
    X_CSRF_RESPF
}
