package com.lanvino.common.controller.remotedebug;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A help-desk session against a TLS server on this machine, named by the RemoteDebugServer setting:
 * the app registers, a console attaches and its ping is answered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.helpdeskping")
// The JDK's own TLS: with Conscrypt first among the providers it fails to start.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HelpDeskPingJobTest {

    private SSLContext mPreviousTls;
    private ServerSocket mServer;

    @After
    public void tearDown() throws IOException {
        BriaGraph.INSTANCE.getRemoteDebugController().disconnect();
        mServer.close();
        SSLContext.setDefault(mPreviousTls);
    }

    @Test
    public void consolePingIsAnswered() throws Exception {
        mPreviousTls = SSLContext.getDefault();
        SSLContext tls = testTls();
        SSLContext.setDefault(tls);
        mServer = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        mServer.setSoTimeout(10000);
        AppStartForJobTests.start();
        BriaGraph.INSTANCE.getSettings().set(ESetting.RemoteDebugServer, "127.0.0.1:" + mServer.getLocalPort());
        RemoteDebugController controller = BriaGraph.INSTANCE.getRemoteDebugController();

        controller.start();
        try (Socket device = mServer.accept()) {
            device.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(device.getInputStream());
            DataOutputStream out = new DataOutputStream(device.getOutputStream());
            // No account yet: the device names itself by the default.
            assertEquals("#register default@domain", readFrame(in));

            writeFrame(out, "#ready");
            writeFrame(out, "#console");
            AppStartForJobTests.waitFor("the console", () -> controller.getCurrentConnectionStatus() == EHdaConnectionStatus.CONNECTED_TO_CONSOLE);
            writeFrame(out, "ping");
            assertEquals("pong", readFrame(in));

            writeFrame(out, "#bye");
            AppStartForJobTests.waitFor("the end of the session",
                    () -> controller.getCurrentConnectionStatus() == EHdaConnectionStatus.DISCONNECTED_REMOTELY);
        }
    }

    /**
     * TLS with the test certificate (helpdesk.p12, self-signed for 127.0.0.1): its key for the server,
     * its certificate as the only trust for the app once made the default. The JDK's own provider.
     */
    static SSLContext testTls() throws Exception {
        char[] password = "helpdesk".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = HelpDeskPingJobTest.class.getResourceAsStream("helpdesk.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    private static String readFrame(DataInputStream in) throws IOException {
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        return new String(frame, StandardCharsets.UTF_8);
    }

    static void writeFrame(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }
}
