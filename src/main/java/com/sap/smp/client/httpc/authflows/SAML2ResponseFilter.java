/*
 * Response filter that finds a SAML2 login challenge in an HTTP response, runs a web login for it,
 * and restarts the conversation on success. filter asks the providers in order for a
 * configuration, then looks for a challenge: a configured header, a SAMLRequest query parameter,
 * or an HTML input named SAMLRequest. performSaml2Authentication coordinates all threads through a
 * static lock, the current endpoint, a latch and a result holder. Only one finish endpoint's web
 * flow runs at a time, and callers that target the same endpoint wait on that flow and share its
 * result. A per-conversation state map marks a successful answer, so a second challenge in the
 * same conversation is cancelled as a double challenge. A response without a challenge clears the
 * mark.
 */
package com.sap.smp.client.httpc.authflows;

import android.content.Context;

import com.sap.smp.client.httpc.authflows.webstrategies.SAML2AuthenticationCompleteCallback;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2WebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.WebStrategies;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.filters.IResponseFilter;
import com.sap.smp.client.httpc.filters.IResponseFilterChain;
import com.sap.smp.client.httpc.utils.BoundedBufferedReader;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SAML2ResponseFilter implements IResponseFilter {

    private final static String SUCCESS_INDICATOR = "success_indicator";
    private final static String SAMLREQUEST = "SAMLRequest";
    /**
     * The three patterns pick out "<input" followed by whitespace, the tag's end (">" or "/>"),
     * and a name attribute equal to SAMLRequest in either quote style, all case-insensitive.
     */
    private final static Pattern INPUT_PATTERN = Pattern.compile("<input\\s", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private final static Pattern INPUT_END_PATTERN = Pattern.compile("/?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private final static Pattern SAML_CHALLENGE_PATTERN = Pattern.compile("name=['\"]" + SAMLREQUEST + "['\"]", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static final ReentrantLock LOCK = new ReentrantLock();
    /**
     * The finish endpoint of the web flow now running, or null when none is running. It is read
     * and set under LOCK, and cleared in the completion callback without it.
     */
    private static volatile String currentEndpoint = null;
    //Initialized when currentEndpoint is set to non-null value:
    private static volatile CountDownLatch cdl;
    //Initialized when currentEndpoint is set to non-null value:
    private static volatile boolean[] successHolder;

    private final List<SAML2ConfigProvider> providers;
    private final Context appContext;
    private final ClientLogger logger;

    /**
     * Blocks until the web flow for finishEndpoint completes and returns that flow's result; an
     * interrupted wait becomes IllegalStateException. For example, thread A starts a flow for E1,
     * and thread B, also targeting E1, skips the loop and awaits the same latch. Thread C,
     * targeting E2, loops on A's latch, and once it is released C starts its own E2 flow.
     */
    private static boolean performSaml2Authentication(final ClientLogger logger,
                                                      final boolean logDebugEnabled, final boolean logErrors, final Context context,
                                                      final String finishEndpoint, final String finishEndpointParam,
                                                      final WebCertificateRequestHandler certificateRequestHandler) {

        if (logDebugEnabled) {
            logger.logDebug("Attempting to acquire global lock for checking the current finish endpoint. Targeted endpoint: " + finishEndpoint);
        }

        LOCK.lock();

        if (logDebugEnabled) {
            logger.logDebug("Lock acquired. Checking whether current endpoint is the target endpoint.");
        }

        // The check repeats after every wake-up, because another released waiter may have taken
        // the lock first and started its own endpoint's flow.
        while (currentEndpoint != null && !currentEndpoint.equals(finishEndpoint)) {

            //A different web authentication flow is being performed currently. Wait for its completion.
            if (logDebugEnabled) {
                logger.logDebug("Current endpoint differs from targeted one. Waiting for it's completion. Current endpoint: " + currentEndpoint);
            }

            // The latch is read while LOCK is held. Once the lock is released, a new flow may
            // replace the static field.
            final CountDownLatch cdl = SAML2ResponseFilter.cdl;

            // The lock is released before waiting, so callers for the running endpoint can still
            // join it and the flow can finish.
            LOCK.unlock();
            try {
                cdl.await();
            } catch (final InterruptedException e) {

                if (logErrors) {
                    logger.logError("Waiting on latch was interrupted when waiting for the completion of the previous UI flow", e);
                }

                throw new IllegalStateException("Waiting on latch was interrupted", e);
            }
            // An interrupted wait throws before this point, so the exception leaves the method
            // with LOCK not held.
            LOCK.lock();

            if (logDebugEnabled) {
                logger.logDebug("Attempting to acquire global lock to retry checking the current finish endpoint. Targeted endpoint: " + finishEndpoint);
            }

            if (logDebugEnabled) {
                logger.logDebug("Lock acquired. Retrying check whether current endpoint is the target endpoint.");
            }
        }

        if (currentEndpoint == null) {
            //Start web flow:

            if (logDebugEnabled) {
                logger.logDebug("No web view is being shown currently. Start the SAML2 authentication...");
            }

            // The latch and the endpoint are published before the strategy starts, so concurrent
            // callers that take LOCK see this flow as running. The strategy is called while LOCK
            // is still held.
            cdl = new CountDownLatch(1);
            currentEndpoint = finishEndpoint;

            final SAML2WebStrategy strategy = WebStrategies.inst.resolve(finishEndpoint, finishEndpointParam);

            if (logDebugEnabled) {
                logger.logDebug("Using web strategy: " + strategy);
            }

            // Each flow gets a fresh holder, so a later flow can never overwrite a result that
            // earlier waiters are about to read.
            successHolder = new boolean[1];
            final CountDownLatch flowCdl = cdl;
            final boolean[] flowSuccessHolder = successHolder;

            strategy.startSaml2Authentication(context, finishEndpoint, finishEndpointParam, certificateRequestHandler, new SAML2AuthenticationCompleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    if (logDebugEnabled) {
                        logger.logDebug("SAML2 web strategy returned with result (success) '" + success + "' for finish endpoint: " + finishEndpoint);
                    }

                    // Runs without LOCK. The endpoint is cleared and the result stored before
                    // countDown, so woken waiters see a free slot and await gives them the stored
                    // result. Latch and holder are the ones this flow published, not the statics,
                    // which a flow started meanwhile replaces.
                    currentEndpoint = null;
                    flowSuccessHolder[0] = success;
                    flowCdl.countDown();
                }
            });

            if (logDebugEnabled) {
                logger.logDebug("Web strategy invoked for authenticating against target finish endpoint: " + finishEndpoint);
            }
        }

        // Read under LOCK, so these refer to the flow for finishEndpoint, whether this thread just
        // started it or joined one already running.
        final CountDownLatch cdl = SAML2ResponseFilter.cdl;
        final boolean[] successHolder = SAML2ResponseFilter.successHolder;

        LOCK.unlock();

        if (logDebugEnabled) {
            logger.logDebug("Awaiting for UI flow to finish authentication to target finish endpoint: " + finishEndpoint);
        }

        try {
            cdl.await();
        } catch (final InterruptedException e) {

            if (logErrors) {
                logger.logError("Waiting on latch was interrupted when waiting for the UI flow of the target finish endpoint to complete: " + finishEndpoint, e);
            }
            throw new IllegalStateException("Waiting on latch was interrupted", e);
        }

        if (logDebugEnabled) {
            logger.logDebug("Target finish endpoint UI flow completed: " + finishEndpoint);
        }

        // Safe to read without the lock: the callback stores the result before countDown, and a
        // return from await sees writes made before countDown.
        return successHolder[0];
    }

    SAML2ResponseFilter(final List<SAML2ConfigProvider> providers, final Context appContext) {
        this.providers = providers;
        this.appContext = appContext;

        logger = Supportability.getInstance().getClientLogger(appContext, "com.sap.smp.authflows");
    }

    @Override
    public Object filter(final IReceiveEvent event, final IResponseFilterChain chain) throws IOException {
        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("Asking for SAML2 configuration from provider.");
        }

        //get SAML2 configuration from a provider
        SAML2Config samlConfiguration = null;

        // Providers are asked in list order and the first non-null configuration wins. An empty
        // list, or all providers returning null, leaves the configuration null.
        for (final SAML2ConfigProvider provider : providers) {
            samlConfiguration = provider.onSAML2Challenge(event);

            if (samlConfiguration != null) {
                break;
            }
        }

        // Called with false here and with true further down; a null result is treated as "no state
        // yet for this conversation".
        ConcurrentMap<String, Object> stateMap = event.getConversationContext().getStateMap("SAML2ResponseFilter", false);

        if (this.hasSAMLChallenge(event, samlConfiguration)) {

            // A challenge after this conversation was already answered means the login did not
            // take hold, so the conversation is cancelled instead of being restarted again.
            if (stateMap != null && stateMap.containsKey(SUCCESS_INDICATOR)) {
                //Double challenge
                return SAML2AuthCancellation.DOUBLE_CHALLENGE;
            }

            // A challenge can be found from the query or the body even without a configuration,
            // which is why null is checked only here.
            if (samlConfiguration == null) {

                if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                    logger.logDebug("No SAML2 config has been provided. Unable to respont to challenge. Cancelling conversation.");
                }

                return SAML2AuthCancellation.NO_CONFIG;
            }

            final boolean logDebugEnabled = ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel());
            final boolean logErrors = ClientLogLevel.ERROR.isEnabled(logger.getLogLevel());

            // Blocks the calling thread until the web flow reports, possibly after another
            // endpoint's flow finishes first.
            final boolean success = performSaml2Authentication(logger, logDebugEnabled, logErrors, appContext, samlConfiguration.finishEndpoint, samlConfiguration.finishEndpointParam, samlConfiguration.certificateRequestHandler);

            if (success) {

                if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                    logger.logDebug("SAML2 challenge has been successfully answered. Restarting conversation.");
                }

                if (stateMap == null) {
                    stateMap = event.getConversationContext().getStateMap("SAML2ResponseFilter", true);
                }

                // The mark is set before the restart, so a repeated challenge on the restarted
                // request hits the double-challenge branch above.
                stateMap.put(SUCCESS_INDICATOR, true);

                return RESTART_SIGNAL;
            } else {

                if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                    logger.logDebug("Unable to answer SAML2 challenge successfully (most likely: authentication has failed in the WebView). Cancelling conversation.");
                }

                return SAML2AuthCancellation.UNSUCCESSFUL_AUTH;
            }
        } else {

            // Clearing the mark after any response without a challenge lets a later, separate
            // challenge in the same conversation be answered again.
            if (stateMap != null) {
                //If SAML challenge has been conquered, remove success indicator from stateMap to achieve repetitive conquering:
                stateMap.remove(SUCCESS_INDICATOR);
            }

            return chain.filter();
        }
    }

    @Override
    public Object getDescriptor() {
        return FilterDescriptors.SAML2_RESPF;
    }

    /**
     * The checks run from cheapest to most costly: the configured header when it is non-empty and
     * present, then status, content type, the query, and finally a scan of the body. Only the last
     * step reads the response.
     */
    private boolean hasSAMLChallenge(final IReceiveEvent event, final SAML2Config samlConfig) {
        if (samlConfig != null && samlConfig.header != null && samlConfig.header.length() > 0 && event.getResponseHeaders().containsKey(samlConfig.header)) {
            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("SAML2 challenge detected using identifying header: " + samlConfig.header);
            }
            return true;
        }

        //analyze page contents to find out whether this is a SAML2 login challenge:
        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("Inspecting response for SAML2 challenge.");
        }

        // For example, a 401 whose body holds a SAMLRequest form is still reported as no
        // challenge.
        if (event.getResponseStatusCode() >= 400) { // all 4xx and 5xx results are not what we expect
            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("Response status code is >= 400 --> no SAML2 challenge. Status code: " + event.getResponseStatusCode());
            }

            return false;
        }

        final List<String> contentType = event.getResponseHeaders().get("Content-Type");
        if (contentType == null || contentType.isEmpty()) {
            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("Response content type is not present --> no SAML2 challenge.");
            }

            return false;
        }

        // Only the first Content-Type value is checked, and only its prefix: "text/html;
        // charset=UTF-8" passes, while "application/xhtml+xml" does not.
        final String ctHeader = contentType.get(0);
        if (ctHeader == null || ctHeader.startsWith("text/html") == false) {
            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("Response content type is not 'text/html' --> no SAML2 challenge. Content type: " + ctHeader);
            }

            return false;
        }

        logger.logDebug("URL :" + event.getResponseURL().toExternalForm());
        // A plain case-sensitive substring test, so "SAMLRequest" anywhere in the query counts,
        // including inside another parameter's name or value.
        if ((event.getResponseURL().getQuery() != null) && (event.getResponseURL().getQuery().indexOf(SAMLREQUEST) != -1)) {
            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("Found SAMLRequest parameter in request query params. SAML2 challenge detected");
            }

            return true;
        }

        boolean challengeFound = false;

        final InputStreamReader contentInput = event.getReader();

        //We wrap the InputStreamReader into a BufferedReader which only allows reading our maximum number of chars without memory/stack overflow:
        final BoundedBufferedReader br = new BoundedBufferedReader(contentInput);

        final StringBuilder sb = new StringBuilder();

        try {

            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }

        } catch (final IOException e) {

            if (ClientLogLevel.ERROR.isEnabled(logger.getLogLevel())) {
                logger.logError("Error reading response body line-by-line. SAML2 challenge detection failed.", e);
            }

            // A read error counts as no challenge, so the response continues down the chain.
            return false;
        }

        final Matcher inputMatcher = INPUT_PATTERN.matcher(sb);
        final Matcher inputEndMatcher = INPUT_END_PATTERN.matcher(sb);
        final Matcher challengeMatcher = SAML_CHALLENGE_PATTERN.matcher(sb);
        // Each "<input " start is paired with the next tag end found from that position, and the
        // name pattern is searched only inside that range. For '<input type="hidden"
        // name="SAMLRequest" value="x">', the region covers the attributes and matches, while a
        // SAMLRequest name on another element is ignored. An input with no closing ">" after it is
        // skipped.
        while (inputMatcher.find() && !challengeFound) {
            final int inputStartIdx = inputMatcher.start();
            if (inputEndMatcher.find(inputStartIdx)) {
                final int inputEndIdx = inputEndMatcher.start();
                // The region ends just before ">" (or "/>"). An attribute that contains ">" inside
                // its value cuts the region short.
                challengeMatcher.region(inputStartIdx, inputEndIdx);

                challengeFound = challengeMatcher.find();
            }
        }

        if (challengeFound) {
            logger.logDebug("SAML2 challenge was detected by inspection of the HTML response body.");
        } else {
            logger.logDebug("No SAML2 challenge was detected after inspecting the HTML response body.");
        }
        return challengeFound;

    }
}
