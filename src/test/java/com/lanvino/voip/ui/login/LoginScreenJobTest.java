/*
 * Checks the provisioning login screen against a local HTTP server on a free loopback port. The
 * server answers the login endpoint and an announcement endpoint, and the app's settings point at
 * it. The login handler reports success only when the request body holds the expected user and
 * password attributes. On success it also returns core settings that enable announcements at the
 * same server, plus one account. The test types a wrong password and checks the refusal on screen,
 * then the right one, and waits in turn for the main activity, the logged-in state, the account's
 * registration and the announcement.
 */
package com.lanvino.voip.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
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

/**
 * With provisioning on, the start opens the login screen; a login typed there against a
 * provisioning server on this machine (named by the server-URL setting) shows the server's
 * refusal on the screen, and the right password logs in and opens the main activity, where the
 * account the server sent registers and the announcements the server's settings name load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.login.screen")
public class LoginScreenJobTest {

    /**
     * Kept in a field so tearDown can stop the server after a failed test as well.
     */
    private HttpServer mServer;

    @After
    public void tearDown() {
        mServer.stop(0);
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndTheRightOneLogsInWithTheServersAccount() throws Exception {
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // The whole request body is read and searched for the quoted attributes. Any other pair,
        // for example the right user with the password wrong, gets success false and the refusal
        // message.
        mServer.createContext("/login", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean right = body.contains("user=\"alice\"") && body.contains("password=\"right\"");
            // The success flag is written as boolean text. The settings and account blocks are
            // appended only on success; a refusal adds an empty string there.
            answer(exchange, "<cpc_mobile version=\"1.0\"><login_response success=\"" + right + "\" message=\""
                    + (right ? "OK" : "Unknown user or wrong password") + "\"/>"
                    + (right ? "<core_data><data name=\"FeatureSimplifiedServiceMessages\" value=\"true\"/>"
                            + "<data name=\"SsmEnabled\" value=\"true\"/><data name=\"SsmQueryServerUrl\" value=\"" + url + "/ssm\"/>"
                            + "<data name=\"SsmBaseServerUrl\" value=\"" + url + "\"/></core_data>"
                            + "<account_list><account><data name=\"UserName\" value=\"carol\"/><data name=\"Password\" value=\"secret\"/>"
                            + "<data name=\"Domain\" value=\"sip.carol.example\"/></account></account_list>" : "")
                    + "</cpc_mobile>");
        });
        // The single announcement carries a relative content URL, which the final assertion
        // expects joined to the base server URL the login sent.
        mServer.createContext("/ssm", exchange -> answer(exchange, "[{\"messageId\":7,\"contentURL\":\"/news\"}]"));
        mServer.start();
        // Accounts are enabled only in a licensed app.
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        // Every setting is written before the device starts, because the start is what must open
        // the login screen.
        settings.set(ESetting.FeatureProvisioning, true);
        // the brand's web onboarding would come first
        settings.set(ESetting.FeatureOnboarding, false);
        // The login request goes to this path, which the /login context answers.
        settings.set(ESetting.ProvisioningServerUrl, url + "/login");

        AppDevice device = new AppDevice();
        Activity login = device.start();
        // describe() is the failure message, so it shows which activity opened instead.
        assertTrue(device.describe(), login instanceof LoginActivity);

        TextView error = login.findViewById(R.id.login_screen_error);
        ((EditText) login.findViewById(R.id.login_screen_username)).setText("alice");
        ((EditText) login.findViewById(R.id.login_screen_password)).setText("wrong");
        login.findViewById(R.id.login_screen_login).performClick();
        // The wait accepts any text. The following checks require it to be visible, to equal the
        // server's message word for word, and the login activity to still be current.
        device.runUntil(() -> error.getText().length() > 0, "the server's answer");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Unknown user or wrong password", error.getText().toString());
        assertTrue(device.current() == login);

        ((EditText) login.findViewById(R.id.login_screen_password)).setText("right");
        login.findViewById(R.id.login_screen_login).performClick();
        // The login switches to the user's own settings, which keep the device's, and the main activity opens.
        device.runUntil(() -> device.current() instanceof MainActivity, "the main activity");
        // The logged-in state is checked only after the main activity is current.
        assertEquals(EProvisioningState.LoggedIn, BriaGraph.INSTANCE.getProvisioning().getLoginState());
        // The server's account registers and its announcements load in the login's session.
        device.runUntil(() -> BriaGraph.INSTANCE.getAccounts().getAccounts().size() == 1
                && BriaGraph.INSTANCE.getAccounts().getAccounts().get(0).getState() == ERegistrationState.Registered, "carol to register");
        // The user name comes from the account list the server sent, not from the name typed on
        // the login screen.
        assertEquals("carol", BriaGraph.INSTANCE.getAccounts().getAccounts().get(0).getStr(EAccountSetting.UserName));
        device.runUntil(() -> BriaGraph.INSTANCE.getSsmController().isAnnouncementAvailable(), "the announcement");
        assertEquals(url + "/news", BriaGraph.INSTANCE.getSsmController().getCurrentAnnouncementLink());
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        // Sends status 200 with the exact byte length of the UTF-8 body, then writes it. Closing
        // the stream in try-with-resources ends the exchange.
        byte[] answer = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
