/*
 * Runs a real HTTP server on the loopback address at a free port. After an app start it points the
 * provisioning server setting at that server and logs in twice through the provisioning interface.
 * The server records every request body. It answers 200 with a fixed provisioning document only
 * when the body names the expected user and password, and 401 with no body otherwise. The errors
 * collected by an observer and the recorded request count show that the refused attempt is made
 * once. They also show that the second attempt applies the document's settings and account.
 */
package com.lanvino.common.controller.provisioning.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.modules.BriaGraph;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logs in against a provisioning server on this machine, named by the server-URL setting: a wrong
 * password is refused with the server's 401, the right one logs in and brings the provisioned
 * settings and account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.provisioninglogin")
public class ProvisioningLoginJobTest {

    /**
     * The document holds a successful login answer, one core setting and a one-account list; the
     * later asserts read these values back.
     */
    private static final String RESPONSE = "<cpc_mobile version=\"1.0\">"
            + "<login_response success=\"true\" message=\"OK\"/>"
            + "<core_data><data name=\"ProvisioningRefreshTimeValue\" value=\"3600\"/></core_data>"
            + "<account_list><account><data name=\"UserName\" value=\"alice\"/>"
            + "<data name=\"Domain\" value=\"example.org\"/></account></account_list>"
            + "</cpc_mobile>";

    private HttpServer mServer;

    @After
    public void tearDown() {
        // The server is stopped with no delay.
        mServer.stop(0);
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneBringsTheAccount() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 uses the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own thread, so bodies go into a copy-on-write list that
        // the test thread reads.
        mServer.createContext("/login", exchange -> {
            String body = read(exchange.getRequestBody());
            requests.add(body);
            byte[] answer = RESPONSE.getBytes(StandardCharsets.UTF_8);
            // The body is matched as text against quoted user and password attributes, so only
            // this exact pair gets the document.
            if (body.contains("user=\"alice\"") && body.contains("password=\"right\"")) {
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            } else {
                // A length of -1 means no response body, and closing the exchange ends the reply.
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
            }
        });
        mServer.start();

        AppStartForJobTests.start();
        // The URL built from the chosen port becomes the server setting and is read back below to
        // be passed to logIn.
        BriaGraph.INSTANCE.getSettings().set(ESetting.ProvisioningServerUrl,
                "http://127.0.0.1:" + mServer.getAddress().getPort() + "/login");
        IProvisioning provisioning = BriaGraph.INSTANCE.getProvisioning();
        List<ProvisioningError> errors = new ArrayList<>();
        // Only errors are kept; login state changes are polled through getLoginState instead.
        provisioning.attachObserver(new IProvisioningObserver() {
            @Override
            public void onProvisioningStateChanged() {
            }

            @Override
            public void onProvisioningError(ProvisioningError error) {
                errors.add(error);
            }
        });
        String serverUrl = BriaGraph.INSTANCE.getSettings().getStr(ESetting.ProvisioningServerUrl);

        provisioning.logIn("alice", "wrong", serverUrl);
        AppStartForJobTests.waitFor("the refusal", () -> !errors.isEmpty());
        assertEquals(ProvisioningError.EError.ErrorContactingServer, errors.get(0).getError());
        assertEquals(ProvisioningError.EReason.Unauthorized, errors.get(0).getReason());
        // After the refusal the login state stays LoggedOut.
        assertEquals(EProvisioningState.LoggedOut, provisioning.getLoginState());
        // A hard 4xx is not asked again.
        assertEquals(1, requests.size());

        provisioning.logIn("alice", "right", serverUrl);
        AppStartForJobTests.waitFor("the login", () -> provisioning.getLoginState() == EProvisioningState.LoggedIn);
        // The successful login adds no error, so the single refusal remains the only entry.
        assertEquals(1, errors.size());
        // 3600 is the ProvisioningRefreshTimeValue given in the document's core_data.
        assertEquals("3600", BriaGraph.INSTANCE.getSettings().getStr(ESetting.ProvisioningRefreshTimeValue));
        // The login switches the settings to the user's own, which hold the provisioned account.
        assertEquals("alice", BriaGraph.INSTANCE.getSettings().getOwner());
        // Account0 holds the provisioned account as a map of account settings; convert(null)
        // returns it untyped, hence the cast.
        @SuppressWarnings("unchecked")
        Map<EAccountSetting, AbstractSettingValue> account = (Map<EAccountSetting, AbstractSettingValue>)
                BriaGraph.INSTANCE.getSettings().getSettingValue(ESetting.Account0).convert(null);
        assertEquals("alice", account.get(EAccountSetting.UserName).getValue());
        assertEquals("example.org", account.get(EAccountSetting.Domain).getValue());
        // Index 1 is the second request, so the retry carried the new password.
        assertTrue(requests.get(1).contains("password=\"right\""));
    }

    /**
     * Copies the stream into a byte buffer in 4096-byte chunks until read reports the end, then
     * decodes the whole body as UTF-8.
     */
    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
