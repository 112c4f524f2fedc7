package com.sap.smp.client.httpc.authflows;

import android.content.Context;

import com.sap.smp.client.httpc.HttpConversationManager;

import java.util.Arrays;

/**
 * Puts the XCSRF filters, which share one token, and the SAML2 filter on a conversation manager.
 */
public class AuthFlowsConfigurator {

    public static void configure(final HttpConversationManager manager, final Context context,
                                 final SAML2ConfigProvider... saml2ConfigProviders) {
        final XcsrfTokenProvider tokenProvider = XcsrfTokenProvider.getInstance();
        manager.addRequestFilter(new XcsrfRequestFilter(tokenProvider));
        manager.addResponseFilter(new XcsrfResponseFilter(tokenProvider));
        manager.addResponseFilter(new SAML2ResponseFilter(Arrays.asList(saml2ConfigProviders), context.getApplicationContext()));
    }
}
