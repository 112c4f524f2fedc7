package com.sap.smp.client.httpc.authflows;

import com.sap.smp.client.httpc.events.IReceiveEvent;

/**
 * Given by the caller: the SAML2 configuration for a response, or null when it has none.
 */
public interface SAML2ConfigProvider {

    SAML2Config onSAML2Challenge(IReceiveEvent event);
}
