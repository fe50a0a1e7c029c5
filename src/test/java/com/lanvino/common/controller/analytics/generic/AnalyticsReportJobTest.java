/*
 * Runs a full app start with analytics on, places and hangs up a call on a registered SIP account,
 * and checks the report posted to a local HTTP server. The server answers any request without the
 * expected Basic Authorization with 401 and a WWW-Authenticate challenge. It records only bodies
 * that carry the header, so a recorded report shows the challenge was answered. Settings are
 * written after AppStartForJobTests.start and before the call. tearDown turns licensing off again
 * and stops the server if it was created.
 */
package com.lanvino.common.controller.analytics.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * With analytics on and a report sent after each call, an ended call is stored and the report
 * carrying it is posted to the VQmon URL of the settings, answering the server's auth challenge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.analyticsreport")
public class AnalyticsReportJobTest {

    /**
     * Created inside the test, so tearDown stops it only when set, which covers a failure before
     * creation.
     */
    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds to it while the test thread polls it.
     */
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void endedCallIsPostedInTheReportAfterTheAuthChallenge() throws Exception {
        // Basic followed by Base64 of user and password joined by a colon, the same two values
        // written to the VQmon feedback settings below.
        String expected = "Basic " + Base64.getEncoder().encodeToString("vqm:secret".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port; the real port is read back with getAddress to
        // build the report URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reports.add(body);
                reply(exchange, 200);
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"analytics\"");
                reply(exchange, 401);
            }
        });
        server.start();

        StoreLicensingStandIn.setLicensed(true);
        AppStartForJobTests.start();
        Settings settings = BriaGraph.INSTANCE.getSettings();
        // With send-after-call on, the hangup alone is enough to trigger the report; nothing else
        // starts it.
        settings.set(ESetting.FeatureAnalytics, true);
        settings.set(ESetting.EnableAnalytics, true);
        settings.set(ESetting.AnalyticsSendAfterCallEnabled, true);
        settings.set(ESetting.ProvisioningUsername, "tenant@example.com");
        settings.set(ESetting.VQmonFeedbackPostUrl, "http://127.0.0.1:" + server.getAddress().getPort() + "/report");
        settings.set(ESetting.VQmonFeedbackUsername, "vqm");
        settings.set(ESetting.VQmonFeedbackPassword, "secret");
        Account alice = AppStartForJobTests.registeredSipAccount("alice", "example.com");
        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();

        assertTrue(phone.call("2001", alice.getNickname(), "Bob", CallData.ECallType.Generic));
        // The new call is the only one in the list, so index 0 is its id.
        int callId = phone.getCallListCopy().get(0).getCallId();
        AppStartForJobTests.waitFor("the call to connect",
                () -> phone.getCall(callId).getCallState() == ECallStates.STATE_CONFIRMED);
        assertTrue(phone.hangup(callId));

        AppStartForJobTests.waitFor("the report", () -> !reports.isEmpty());
        String report = reports.get(0);
        // Its audio codec makes the call worth reporting though it lasted less than a second.
        assertTrue(report, report.matches("(?s).*\\sin_codec=\"[^\"]+\".*"));
        // The four digits of the number dialed above.
        assertTrue(report, report.contains("<digits_dialed>4</digits_dialed>"));
        assertTrue(report, report.contains("<successful>true</successful>"));
        // Exactly one body: rejected 401 requests add nothing, so the retry after the challenge
        // leaves a single report.
        assertEquals(1, reports.size());
    }

    /**
     * A length of -1 sends no response body, and close ends the exchange.
     */
    private static void reply(HttpExchange exchange, int code) throws IOException {
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }
}
