package com.lanvino.voip.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * With provisioning on, the start opens the login screen; a login typed there against a
 * provisioning server on this machine (named by the server-URL setting) shows the server's
 * refusal on the screen, and the right password logs in and opens the main activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.login.screen")
public class LoginScreenJobTest {

    private HttpServer mServer;

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndTheRightOneLogsIn() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/login", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean right = body.contains("user=\"alice\"") && body.contains("password=\"right\"");
            byte[] answer = ("<cpc_mobile version=\"1.0\"><login_response success=\"" + right + "\" message=\""
                    + (right ? "OK" : "Unknown user or wrong password") + "\"/></cpc_mobile>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        mServer.start();
        AppDevice.finishWizard();
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        settings.set(ESetting.FeatureProvisioning, true);
        // the brand's web onboarding would come first
        settings.set(ESetting.FeatureOnboarding, false);
        settings.set(ESetting.ProvisioningServerUrl, "http://127.0.0.1:" + mServer.getAddress().getPort() + "/login");

        AppDevice device = new AppDevice();
        Activity login = device.start();
        assertTrue(device.describe(), login instanceof LoginActivity);

        TextView error = login.findViewById(R.id.login_screen_error);
        ((EditText) login.findViewById(R.id.login_screen_username)).setText("alice");
        ((EditText) login.findViewById(R.id.login_screen_password)).setText("wrong");
        login.findViewById(R.id.login_screen_login).performClick();
        device.runUntil(() -> error.getText().length() > 0, "the server's answer");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Unknown user or wrong password", error.getText().toString());
        assertTrue(device.current() == login);

        ((EditText) login.findViewById(R.id.login_screen_password)).setText("right");
        login.findViewById(R.id.login_screen_login).performClick();
        // The login switches to the user's own settings, which keep the device's, and the main activity opens.
        device.runUntil(() -> device.current() instanceof MainActivity, "the main activity");
        assertEquals(EProvisioningState.LoggedIn, BriaGraph.INSTANCE.getProvisioning().getLoginState());
    }
}
