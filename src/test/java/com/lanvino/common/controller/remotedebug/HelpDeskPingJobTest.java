/*
 * Acts as a help-desk server on the loopback address and walks the app's remote-debug controller
 * through one session. The server's address is put in the RemoteDebugServer setting. Starting the
 * controller makes it connect and send a register frame. The server then sends "#ready" and
 * "#console", waits for the console state, and exchanges ping and pong. Finally it sends "#bye"
 * and waits for the remote disconnect. Every message is a length-prefixed UTF-8 frame, read and
 * written by two helpers; the writer is shared with the help-desk screen test.
 */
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

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A help-desk session against a server on this machine, named by the RemoteDebugServer setting:
 * the app registers, a console attaches and its ping is answered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.helpdeskping")
public class HelpDeskPingJobTest {

    /**
     * The listening socket for the whole test. tearDown closes it after the controller
     * disconnects.
     */
    private ServerSocket mServer;

    @After
    public void tearDown() throws IOException {
        // The controller is disconnected before the server socket is closed, so no session is left
        // open on the app side when the test ends.
        BriaGraph.INSTANCE.getRemoteDebugController().disconnect();
        mServer.close();
    }

    @Test
    public void consolePingIsAnswered() throws Exception {
        mServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // accept() waits at most 10000 ms, then throws SocketTimeoutException; a controller that
        // never connects fails the test instead of hanging it.
        mServer.setSoTimeout(10000);
        AppStartForJobTests.start();
        // The setting takes "host:port", built from the port the system actually chose.
        BriaGraph.INSTANCE.getSettings().set(ESetting.RemoteDebugServer, "127.0.0.1:" + mServer.getLocalPort());
        RemoteDebugController controller = BriaGraph.INSTANCE.getRemoteDebugController();

        controller.start();
        // The device's socket is closed by try-with-resources however the exchange ends.
        try (Socket device = mServer.accept()) {
            // Each read times out after 10000 ms, so a missing reply fails the test.
            device.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(device.getInputStream());
            DataOutputStream out = new DataOutputStream(device.getOutputStream());
            // No account yet: the device names itself by the default.
            assertEquals("#register default@domain", readFrame(in));

            writeFrame(out, "#ready");
            writeFrame(out, "#console");
            // The ping is sent only after the controller reports the console state, so it cannot
            // reach the app before the console is attached.
            AppStartForJobTests.waitFor("the console", () -> controller.getCurrentConnectionStatus() == EHdaConnectionStatus.CONNECTED_TO_CONSOLE);
            writeFrame(out, "ping");
            assertEquals("pong", readFrame(in));

            writeFrame(out, "#bye");
            // After "#bye", the status is expected to end as DISCONNECTED_REMOTELY, meaning the
            // server ended the session.
            AppStartForJobTests.waitFor("the end of the session",
                    () -> controller.getCurrentConnectionStatus() == EHdaConnectionStatus.DISCONNECTED_REMOTELY);
        }
    }

    /**
     * Reads one frame: a 4-byte big-endian length, then that many bytes decoded as UTF-8. For
     * "pong" that is 0,0,0,4 and then four bytes.
     */
    private static String readFrame(DataInputStream in) throws IOException {
        byte[] frame = new byte[in.readInt()];
        // readFully blocks until the whole frame has arrived; if the stream ends first it throws
        // EOFException instead of returning a short frame.
        in.readFully(frame);
        return new String(frame, StandardCharsets.UTF_8);
    }

    /**
     * Writes one frame in the layout readFrame expects. It is package-private so
     * HelpDeskScreenJobTest can use it too.
     */
    static void writeFrame(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The prefix counts encoded bytes, not chars, so text outside ASCII still frames
        // correctly. "#ready" gives 6.
        out.writeInt(bytes.length);
        out.write(bytes);
        // Flushes so the frame leaves at once, since the peer may block waiting for it.
        out.flush();
    }
}
