/*
 * Checks the onboarding web flow against a loopback HTTP server that serves two onboarding pages
 * and a login endpoint. Provisioning and onboarding are on, and both URLs point at the server. The
 * test calls the onboarding web view's client directly instead of loading pages. A plain link must
 * be fetched by the app and handed to the view as data, a mail link nothing handles must be
 * swallowed, and links in the app's onboarding scheme trigger logins. Every login body is
 * recorded: a refused sign-in must produce one request even after a wait, and the right one a
 * second request and the main activity.
 */
package com.lanvino.voip.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvino.common.AppDevice;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * With web onboarding on, the start opens the onboarding page (from a server on this machine,
 * named by the settings). A link of the page is fetched by the app itself; the page's sign-in link
 * (the app's onboarding scheme) opens the login: a refused one is sent once and the onboarding page
 * waits for the user, the right one logs in and opens the main activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.login.onboarding")
public class OnboardingSignInJobTest {

    private HttpServer mServer;

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void theSignInLinkLogsInAndARefusedOneIsNotSentAgain() throws Exception {
        // The server's handler thread adds to this list while the test thread reads its size,
        // hence a concurrent list.
        List<String> logins = new CopyOnWriteArrayList<>();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer picks the context with the longest matching path prefix, so requests for the
        // next page reach their own handler, not this one.
        mServer.createContext("/onboarding", exchange -> reply(exchange, "<html><body><a href=\"next\">Next</a></body></html>"));
        // The next page's only link uses the onboarding scheme with no query; the test sends its
        // own sign-in links with credentials later.
        mServer.createContext("/onboarding/next", exchange -> reply(exchange, "<html><body><a href=\"softphoneonboarding://login\">Sign in</a></body></html>"));
        mServer.createContext("/login", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            logins.add(body);
            // A request counts as right only with both quoted attributes, so the sign-in with the
            // password wrong is refused.
            boolean right = body.contains("user=\"erin\"") && body.contains("password=\"right\"");
            reply(exchange, "<cpc_mobile version=\"1.0\"><login_response success=\"" + right + "\" message=\""
                    + (right ? "OK" : "Unknown user or wrong password") + "\"/></cpc_mobile>");
        });
        mServer.start();
        // The URL uses the port the server actually bound.
        String server = "http://127.0.0.1:" + mServer.getAddress().getPort();
        AppDevice.finishWizard();
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        settings.set(ESetting.FeatureProvisioning, true);
        settings.set(ESetting.FeatureOnboarding, true);
        settings.set(ESetting.ProvisioningServerUrl, server + "/login");
        settings.set(ESetting.UrlToOnboardingWebPage, server + "/onboarding");

        AppDevice device = new AppDevice();
        Activity login = device.start();
        // The exact description requires the login activity to show the onboarding screen inside
        // the portrait coordinator.
        assertEquals("LoginActivity [LOGIN_PORTRAIT_COORDINATOR, ONBOARDING_SCREEN]", device.describe());

        // The page's link to its next page: the app fetches it itself and hands it to the view.
        WebView web = login.findViewById(R.id.onboarding_web_view_screen_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // True means the client took the load over from the view. The page it fetches arrives
        // through loadDataWithBaseURL, which the shadow records for the wait below.
        assertTrue(client.shouldOverrideUrlLoading(web, server + "/onboarding/next"));
        device.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, "the next page");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Sign in"));

        // A link that no app on the device opens (a mail link here) leaves the page as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // A refused sign-in is sent once; the onboarding page then waits for the user.
        assertTrue(client.shouldOverrideUrlLoading(web, "softphoneonboarding://login?username=erin&password=wrong"));
        // The wait needs both the single login request and the onboarding screen shown again.
        device.runUntil(() -> logins.size() == 1 && device.describe().endsWith("ONBOARDING_SCREEN]"), "the refusal");
        // The device then keeps running for about two seconds of wall-clock time, so a repeated
        // request would show up in the count checked next.
        long end = System.currentTimeMillis() + 2000;
        device.runUntil(() -> System.currentTimeMillis() > end, "a while");
        assertEquals(1, logins.size());
        assertTrue(device.describe(), device.current() instanceof LoginActivity);

        // The web view is looked up again from whatever activity is current now, not reused from
        // the first one.
        WebView again = device.current().findViewById(R.id.onboarding_web_view_screen_web_view);
        shadowOf(again).getWebViewClient().shouldOverrideUrlLoading(again, "softphoneonboarding://login?username=erin&password=right");
        device.runUntil(() -> device.current() instanceof MainActivity, "the main activity");
        // Two requests in all: the refused one and the accepted one.
        assertEquals(2, logins.size());
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
