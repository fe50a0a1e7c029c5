package com.lanvino.common.controller.remotedebug;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;

/**
 * The help-desk screen's Connect against a help-desk server on this machine (named by the
 * RemoteDebugServer setting): with nothing listening, and with a TLS server that refuses the device,
 * the screen tells why and offers Connect again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.helpdeskscreen")
// The JDK's own TLS: with Conscrypt first among the providers it fails to start.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HelpDeskScreenJobTest {

    @Test
    public void aFailedOrRefusedConnectionIsShownAndConnectOfferedAgain() throws Exception {
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        main.getCoordinator().flow().goTo(EScreenList.HELP_DESK);
        device.runUntil(() -> main.findViewById(R.id.more_hda_screen_connection_button) != null, "the help desk");
        Button connect = main.findViewById(R.id.more_hda_screen_connection_button);
        TextView status = main.findViewById(R.id.more_hda_screen_status_text);

        int closedPort;
        try (ServerSocket nothing = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = nothing.getLocalPort();
        }
        BriaGraph.INSTANCE.getSettings().set(ESetting.RemoteDebugServer, "127.0.0.1:" + closedPort);
        connect.performClick();
        device.runUntil(() -> connect.isEnabled() && status.getText().length() > 0, "the failure");
        assertEquals("Could not reach the help desk.", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.more_hda_screen_progress_bar).getVisibility());

        SSLContext previousTls = SSLContext.getDefault();
        SSLContext tls = HelpDeskPingJobTest.testTls();
        SSLContext.setDefault(tls);
        try (ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            BriaGraph.INSTANCE.getSettings().set(ESetting.RemoteDebugServer, "127.0.0.1:" + server.getLocalPort());
            connect.performClick();
            try (Socket connection = server.accept()) {
                HelpDeskPingJobTest.writeFrame(new DataOutputStream(connection.getOutputStream()), "#unauthorized");
                device.runUntil(() -> connect.isEnabled() && !status.getText().toString().startsWith("Could not"), "the refusal");
            }
        } finally {
            SSLContext.setDefault(previousTls);
        }
        assertEquals("The help desk refused this device.", status.getText().toString());
        assertEquals("Connect", connect.getText().toString());
    }
}
