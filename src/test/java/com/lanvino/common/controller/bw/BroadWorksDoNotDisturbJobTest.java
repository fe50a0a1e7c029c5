/*
 * Runs the Do Not Disturb load and save through BWServiceMgtController against an HTTP server
 * inside the test. The handler serves one XSI path. A request with a wrong or missing
 * Authorization header gets 401 with a Basic challenge, a PUT body is recorded in saved, and any
 * other method gets an XML body with active false. The test points the XSI server setting at the
 * server's port, gives the SIP account BroadWorks credentials, loads the state, switches it on and
 * waits for the PUT.
 */
package com.lanvino.common.controller.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Server call features against a BroadWorks XSI server on this machine (named by the XSI server
 * setting), which asks for Basic authentication: Do Not Disturb is loaded, switched on and saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.broadworksdnd")
public class BroadWorksDoNotDisturbJobTest {

    /**
     * Kept as a field so tearDown can stop the server after the test, whether the test passed or
     * failed.
     */
    private HttpServer mServer;

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
        mServer.stop(0);
    }

    @Test
    public void doNotDisturbSwitchedOnIsSavedOnTheServer() throws Exception {
        // A copy-on-write list, because the server's handler thread adds to it while the test
        // thread polls it.
        List<String> saved = new CopyOnWriteArrayList<>();
        // The expected header is Basic followed by the UTF-8 Base64 of user name, colon and
        // password, matching the BwUserName and BwPassword set on the account below.
        String authorization = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // XSI server setting.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/com.broadsoft.xsi-actions/v2.0/user/alice/services/DoNotDisturb", exchange -> {
            // Any request without this exact header is challenged, so a client that sends
            // credentials only after a 401 still reaches the other branches.
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"xsi\"");
                reply(exchange, 401, "");
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                // The PUT body is kept as text so the test can look for the active element in it.
                saved.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply(exchange, 200, "");
            } else {
                reply(exchange, 200, "<DoNotDisturb xmlns=\"http://schema.broadsoft.com/xsi\"><active>false</active><ringSplash>false</ringSplash></DoNotDisturb>");
            }
        });
        mServer.start();

        // Licensing is turned on before the app starts, and tearDown turns it off again.
        StoreLicensingStandIn.setLicensed(true);
        AppStartForJobTests.start();
        BriaGraph.INSTANCE.getSettings().set(ESetting.FeatureBroadWorks, true);
        // The setting holds only the scheme, loopback address and chosen port; the handler is
        // registered on the full XSI path under it.
        BriaGraph.INSTANCE.getSettings().set(ESetting.BroadWorksXsiServer, "http://127.0.0.1:" + mServer.getAddress().getPort());
        Account account = AppStartForJobTests.registeredSipAccount("alice", "example.org");
        AccountData.Transaction transaction = account.getData().getTransaction();
        transaction.set(EAccountSetting.BwUserName, "alice");
        transaction.set(EAccountSetting.BwPassword, "secret");
        // The BroadWorks user name and password go in through one account transaction, which
        // updateAccount commits.
        BriaGraph.INSTANCE.getAccounts().updateAccount(account, transaction);
        BWServiceMgtController controller = BriaGraph.INSTANCE.getBwServiceMgtController();

        controller.loadDoNotDisturb();
        // Loading completes asynchronously, so waitFor polls until the controller holds a result.
        AppStartForJobTests.waitFor("Do Not Disturb", () -> controller.getDoNotDisturb() != null);
        DoNotDisturb doNotDisturb = controller.getDoNotDisturb();
        assertFalse(doNotDisturb.isActive());

        // The loaded object is changed and passed back, and the save must go out as a PUT whose
        // body says active true.
        doNotDisturb.setActive(true);
        controller.setDoNotDisturb(doNotDisturb);
        AppStartForJobTests.waitFor("the save", () -> !saved.isEmpty());
        // Exactly one PUT arrives, so the save is sent once.
        assertEquals(1, saved.size());
        assertTrue(saved.get(0), saved.get(0).contains("<active>true</active>"));
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // An empty body is announced with length -1, which HttpServer takes as no response body;
        // otherwise the exact byte count is given, and closing the stream ends the exchange.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
