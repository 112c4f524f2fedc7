/*
 * Tests HttpConversationManager, set up by AuthFlowsConfigurator, against a LocalServer. One test
 * follows the XCSRF token header across a series of requests. The SAML2 tests start a conversation
 * on a background thread, where it blocks during login. Meanwhile the test thread finds the
 * SAML2AuthActivity the flow started, builds it and plays the user: reaching the finish page,
 * pressing back, or using the menu. The configurator's supplier returns the config field, so a
 * test sets config before starting a conversation.
 */
package com.sap.smp.client.httpc.authflows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.events.IReceiveEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.net.URL;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import testsupport.LocalServer;

/** The conversation manager with the configurator's XCSRF and SAML2 filters, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowsTest {

    /**
     * The SAMLRequest form field is what samlServer answers with to pose a challenge; the tests
     * show it opens the login screen.
     */
    private static final String LOGIN_PAGE = "<html><form><input type=\"hidden\" name=\"SAMLRequest\" value=\"x\"/></form></html>";

    /**
     * One thread is enough, as each test runs at most one blocking conversation at a time;
     * shutdownNow interrupts one still waiting.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Read each time the supplier is asked, so changing it mid-test affects later conversations
     * only.
     */
    private SAML2Config config;
    private Activity certActivity;
    private ClientCertRequest certRequest;

    @Before
    public void clearToken() {
        // The token provider is a singleton, so a token kept by one test would be sent by the
        // next. After clearing it, the first request sends "fetch".
        XcsrfTokenProvider.getInstance().set(null);
    }

    @After
    public void stopBackground() {
        background.shutdownNow();
    }

    private HttpConversationManager manager() {
        HttpConversationManager manager = new HttpConversationManager();
        AuthFlowsConfigurator.configure(manager, RuntimeEnvironment.getApplication(), event -> config);
        return manager;
    }

    /**
     * The response bodies here are one line, so reading the first line is enough; the reader is
     * closed afterwards.
     */
    private static String body(Object result) throws Exception {
        try (BufferedReader reader = new BufferedReader(((IReceiveEvent) result).getReader())) {
            return reader.readLine();
        }
    }

    /** Answers with the login page until the login has finished once, then with the data. */
    private static LocalServer samlServer(int challenges) throws Exception {
        // count is the 1-based request number. samlServer(1) challenges only the first request;
        // samlServer(2) also challenges the request repeated after login.
        return new LocalServer((exchange, count) -> {
            if (count <= challenges) {
                LocalServer.reply(exchange, 200, "text/html; charset=UTF-8", LOGIN_PAGE);
            } else {
                LocalServer.reply(exchange, 200, "text/plain", "data");
            }
        });
    }

    private Future<Object> startConversation(LocalServer server) {
        // start does not return until the login ends, and the login is driven from the test
        // thread, so the conversation must run elsewhere.
        return background.submit(() -> manager().start(HttpMethod.GET, new URL(server.url("/data")), null, null));
    }

    /** The login screen as the web strategy started it. */
    private ActivityController<SAML2AuthActivity> loginScreen() throws Exception {
        // The flow starts the activity from the conversation thread, so this polls up to 500 times
        // at 10 ms, about 5 s, before failing.
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(intent);
        assertEquals(SAML2AuthActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SAML2AuthActivity.class, intent).setup();
    }

    private static WebView webView(Activity activity) {
        // The cast holds only while the activity's content view is a WebView as the frame's first
        // child.
        return (WebView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void reachFinishPage(ActivityController<SAML2AuthActivity> login, String url) {
        WebView webView = webView(login.get());
        // Calls onPageFinished directly on the activity's client, as if the page had loaded;
        // nothing is fetched.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    @Test
    public void xcsrfTokenIsFetchedKeptAndSent() throws Exception {
        // Request 1 hands out "tok". Request 3, the PUT, is refused with 403 and "Required". Every
        // other request gets 200.
        try (LocalServer server = new LocalServer((exchange, count) -> {
            if (count == 1) {
                exchange.getResponseHeaders().add("x-csrf-token", "tok");
            } else if (count == 3) {
                exchange.getResponseHeaders().add("x-csrf-token", "Required");
                LocalServer.reply(exchange, 403, "text/plain", "");
                return;
            }
            LocalServer.reply(exchange, 200, "text/plain", "ok");
        })) {
            HttpConversationManager manager = manager();
            URL url = new URL(server.url("/data"));
            manager.start(HttpMethod.GET, url, null, null);
            manager.start(HttpMethod.POST, url, null, "a".getBytes());
            assertEquals(403, ((IReceiveEvent) manager.start(HttpMethod.PUT, url, null, "b".getBytes())).getResponseStatusCode());
            manager.start(HttpMethod.POST, url, null, "c".getBytes());
            Map<String, String> own = Collections.singletonMap("X-CSRF-Token", "mine");
            manager.start(HttpMethod.GET, url, own, null);

            // Headers matches names without regard to case, so "x-csrf-token" also finds the
            // caller's "X-CSRF-Token".
            assertEquals("fetch", server.requests.get(0).headers.getFirst("x-csrf-token"));
            assertEquals("tok", server.requests.get(1).headers.getFirst("x-csrf-token"));
            assertEquals("tok", server.requests.get(2).headers.getFirst("x-csrf-token"));
            // After the 403 naming the token as required, the next POST carries no token at all,
            // not even a fetch.
            assertNull(server.requests.get(3).headers.getFirst("x-csrf-token"));
            // A header set by the caller is sent as given, not replaced by the kept token.
            assertEquals("mine", server.requests.get(4).headers.getFirst("x-csrf-token"));
        }
    }

    @Test
    public void samlChallengeOpensLoginAndRestartsTheConversation() throws Exception {
        try (LocalServer server = samlServer(1)) {
            // The arguments are the finish URL and the parameter that marks it as done; the login
            // screen first loads that URL, as asserted below.
            config = new SAML2Config(server.url("/finish"), "done", null, null);
            Future<Object> conversation = startConversation(server);
            ActivityController<SAML2AuthActivity> login = loginScreen();
            assertEquals(server.url("/finish"), shadowOf(webView(login.get())).getLastLoadedUrl());
            reachFinishPage(login, server.url("/finish?done=1"));
            assertEquals("data", body(conversation.get(10, TimeUnit.SECONDS)));
            // Two requests: the challenged one, and the repeat after login that gets the data.
            assertEquals(2, server.requests.size());
        }
    }

    @Test
    public void samlChallengeInTheUrlOrHeaderIsDetected() throws Exception {
        try (LocalServer server = new LocalServer((exchange, count) -> {
            exchange.getResponseHeaders().add("X-Login", "1");
            LocalServer.reply(exchange, 200, "text/html", "<p>x</p>");
        })) {
            config = null;
            assertEquals(SAML2AuthCancellation.NO_CONFIG,
                    manager().start(HttpMethod.GET, new URL(server.url("/idp?SAMLRequest=abc")), null, null));
            // The /data URL has no SAMLRequest, so here the challenge is found through the
            // configured X-Login header; pressing back then ends with UNSUCCESSFUL_AUTH.
            config = new SAML2Config(server.url("/finish"), "done", "X-Login", null);
            Future<Object> conversation = startConversation(server);
            loginScreen().get().onBackPressed();
            assertEquals(SAML2AuthCancellation.UNSUCCESSFUL_AUTH, conversation.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void secondChallengeAfterLoginIsADoubleChallenge() throws Exception {
        try (LocalServer server = samlServer(2)) {
            config = new SAML2Config(server.url("/finish"), "done", null, null);
            Future<Object> conversation = startConversation(server);
            // The done parameter counts among other parameters. A challenge again after login ends
            // with DOUBLE_CHALLENGE instead of another login.
            reachFinishPage(loginScreen(), server.url("/finish?x=1&done=1"));
            assertEquals(SAML2AuthCancellation.DOUBLE_CHALLENGE, conversation.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void certificateRequestReachesTheHandlerAndCancelMenuFails() throws Exception {
        try (LocalServer server = samlServer(1)) {
            config = new SAML2Config(server.url("/finish"), "done", null, (activity, request) -> {
                certActivity = activity;
                certRequest = request;
            });
            Future<Object> conversation = startConversation(server);
            ActivityController<SAML2AuthActivity> login = loginScreen();
            WebView webView = webView(login.get());
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // A minimal request whose only real value is the host; its callbacks do nothing.
            ClientCertRequest request = new ClientCertRequest() {
                public String[] getKeyTypes() { return null; }
                public Principal[] getPrincipals() { return null; }
                public String getHost() { return "127.0.0.1"; }
                public int getPort() { return 0; }
                public void proceed(PrivateKey privateKey, X509Certificate[] chain) { }
                public void ignore() { }
                public void cancel() { }
            };
            // The handler receives the login activity itself and the very request object the web
            // view got.
            client.onReceivedClientCertRequest(webView, request);
            assertSame(login.get(), certActivity);
            assertSame(request, certRequest);

            // Clicking the first options-menu item, then destroying the screen, ends the
            // conversation with UNSUCCESSFUL_AUTH.
            shadowOf(login.get()).clickMenuItem(0);
            login.destroy();
            assertEquals(SAML2AuthCancellation.UNSUCCESSFUL_AUTH, conversation.get(10, TimeUnit.SECONDS));
        }
    }
}
