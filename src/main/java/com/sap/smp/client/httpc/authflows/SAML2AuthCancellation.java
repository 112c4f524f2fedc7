package com.sap.smp.client.httpc.authflows;

/**
 * Why the SAML2 filter cancelled a conversation.
 */
public enum SAML2AuthCancellation {
    DOUBLE_CHALLENGE,
    NO_CONFIG,
    UNSUCCESSFUL_AUTH
}
