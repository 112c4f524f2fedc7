/*
 * Starts the SAML2 login activity with the finish endpoint and its parameter as Intent extras, and
 * keeps the caller's callback in one shared slot until completeSaml2Authentication hands it the
 * result.
 */
package com.sap.smp.client.httpc.authflows.webstrategies;

import android.content.Context;
import android.content.Intent;

import com.sap.smp.client.httpc.authflows.SAML2AuthActivity;
import com.sap.smp.client.httpc.authflows.WebCertificateRequestHandler;

/**
 * Runs the SAML2 web login in SAML2AuthActivity, which reports its result through
 * completeSaml2Authentication.
 */
public class DefaultSAML2WebStrategy implements SAML2WebStrategy {

    public static final DefaultSAML2WebStrategy inst = new DefaultSAML2WebStrategy();

    /**
     * One slot for the whole app: a second start before completion replaces the first callback,
     * which then is never told.
     */
    private volatile SAML2AuthenticationCompleteCallback callback;

    private DefaultSAML2WebStrategy() {

    }

    @Override
    public void startSaml2Authentication(final Context context, final String finishEndpoint, final String finishEndpointParam,
                                         final WebCertificateRequestHandler certificateRequestHandler,
                                         final SAML2AuthenticationCompleteCallback callback) {
        this.callback = callback;
        final String packageName = context.getPackageName();
        final Intent intent = new Intent(context, SAML2AuthActivity.class);
        // Android requires this flag when an activity is started from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(packageName + ".FinishEndpoint", finishEndpoint);
        intent.putExtra(packageName + ".FinishEndpointParam", finishEndpointParam);
        if (certificateRequestHandler != null) {
            // A handler object cannot travel in an Intent, so only its holder id does; the extra
            // is absent when there is no handler.
            intent.putExtra(packageName + ".WebCertificateRequestHandlerId", WebCertificateRequestHandlerHolder.inst.putHandler(certificateRequestHandler));
        }
        context.startActivity(intent);
    }

    /**
     * Hands the result of the login to the callback of the running flow.
     */
    public void completeSaml2Authentication(final boolean success) {
        // Read and cleared before the call, so a second completion finds null and the callback is
        // told at most once.
        final SAML2AuthenticationCompleteCallback completed = callback;
        callback = null;
        if (completed != null) {
            completed.onComplete(success);
        }
    }
}
