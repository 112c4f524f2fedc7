/*
 * Hosts a WebView that loads the finish endpoint so the user can complete a SAML2 login, then
 * reports one success-or-failure result through
 * DefaultSAML2WebStrategy.inst.completeSaml2Authentication. The installed WebViewClient checks
 * each finished page: when its port-normalized URL starts with the finish endpoint and carries the
 * finish parameter, it sets success, reports and closes the activity. Pressing back with no
 * history, choosing the cancel menu item, or destroying the activity reports whatever success
 * holds, which stays false unless the finish page was seen. The alreadyNotified flag makes sure
 * only the first of these reports goes out. When the intent carries a positive certificate handler
 * id, that handler is fetched from the holder and receives the WebView's client-certificate
 * requests.
 */
package com.sap.smp.client.httpc.authflows;

import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ClientCertRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sap.smp.client.httpc.authflows.webstrategies.DefaultSAML2WebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.WebCertificateRequestHandlerHolder;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

public class SAML2AuthActivity extends Activity {

    private final static int MENU_ITEM_CANCEL = 0;
    private WebView webView;
    /**
     * Set to true only by the flow handler when the finish page is recognized; every other way out
     * reports false.
     */
    private boolean success;
    /**
     * Guards notifyCallerAboutResult so success followed by finish() and then onDestroy reports
     * once, not twice.
     */
    private boolean alreadyNotified;
    private ClientLogger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger = Supportability.getInstance().getClientLogger(this, "com.sap.smp.authflows");

        String finishEndpoint = getIntent().getStringExtra(getPackageName() + ".FinishEndpoint");
        // The port-invariant form lets a finish URL reached with or without an explicit port still
        // match the prefix check in onPageFinished. The page itself is loaded as given.
        finishEndpoint = AuthFlowsUtils.makePortInvariantUrl(finishEndpoint);

        String finishEndpointParam = getIntent().getStringExtra(getPackageName() + ".FinishEndpointParam");
        // With a parameter named "done", these become "?done=" and "&done=", so the parameter
        // matches whether it comes first in the query or later.
        final String queryParam = "?" + finishEndpointParam + "=";
        final String bodyParam = "&" + finishEndpointParam + "=";

        WebCertificateRequestHandler certHandler = null;
        // The default of 0 means no handler; only positive ids are looked up.
        int certificateRequestHandlerId = getIntent().getIntExtra(getPackageName() + ".WebCertificateRequestHandlerId", 0);
        if (certificateRequestHandlerId > 0) {
            certHandler = WebCertificateRequestHandlerHolder.inst.pullHandler(certificateRequestHandlerId);
        }

        // Replaces the StrictMode thread policy of the calling thread (the main thread, where
        // onCreate runs) with one that permits everything.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // The login pages are never served from cache, and form input is not saved by the WebView.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);

        SAML2FlowHandler handler;

        if (certHandler != null) {
            handler = new SAML2FlowHandlerWithClientCertificate(finishEndpoint, queryParam, bodyParam, certHandler);
        } else {
            handler = new SAML2FlowHandler(finishEndpoint, queryParam, bodyParam);
        }

        webView.setWebViewClient(handler);

        webView.setScrollContainer(true);
        webView.setWebChromeClient(new WebChromeClient());

        webView.loadUrl(getIntent().getStringExtra(getPackageName() + ".FinishEndpoint"));

        setContentView(webView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Reports false when the activity goes away without reaching the finish page. After a
        // successful finish this call does nothing because of alreadyNotified.
        notifyCallerAboutResult();
    }

    @Override
    public void onBackPressed() {

        // Back first steps through the login pages' history. Only on the first page does it report
        // the current result and close.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            notifyCallerAboutResult();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ITEM_CANCEL, Menu.NONE, android.R.string.cancel);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_CANCEL:
                // Cancel only finishes the activity. The failure result is reported later from
                // onDestroy, while success is still false.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void notifyCallerAboutResult() {

        // Makes the report one-shot, because success, back, and onDestroy can all reach this
        // method.
        if (alreadyNotified) {
            return;
        }

        alreadyNotified = true;

        DefaultSAML2WebStrategy.inst.completeSaml2Authentication(success);
    }

    private class SAML2FlowHandler extends WebViewClient {

        private final String finishEndpoint;
        private final String queryParam;
        private final String bodyParam;

        private SAML2FlowHandler(String finishEndpoint, String queryParam, String bodyParam) {
            this.finishEndpoint = finishEndpoint;
            this.queryParam = queryParam;
            this.bodyParam = bodyParam;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            String urlWithoutPort = AuthFlowsUtils.makePortInvariantUrl(url);

            if (urlWithoutPort.startsWith(finishEndpoint) && (url.contains(queryParam) || url.contains(bodyParam))) {
                SAML2AuthActivity.this.success = true;
                notifyCallerAboutResult();
                finish();
            } else {
                super.onPageFinished(view, url);
            }
        }
    }

    private class SAML2FlowHandlerWithClientCertificate extends SAML2FlowHandler {

        private final WebCertificateRequestHandler certificateRequestHandler;

        private SAML2FlowHandlerWithClientCertificate(String finishEndpoint, String queryParam, String bodyParam, WebCertificateRequestHandler certificateRequestHandler) {
            super(finishEndpoint, queryParam, bodyParam);
            this.certificateRequestHandler = certificateRequestHandler;
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {

            // Passes the activity as the context, so the handler can show UI or answer the request
            // on this screen.
            certificateRequestHandler.onClientCertificateRequested(SAML2AuthActivity.this, request);
        }
    }
}
