/*
 * Runs a help-desk remote debug session over one TLS socket and passes the console's commands to
 * the command objects. start() sets the status to CONNECTING and starts a session thread. That
 * thread connects, registers with the primary account's name, then reads length-prefixed frames in
 * a loop. onFrame turns control frames into status changes and queues the rest on a single command
 * thread. The commands are built with this controller, whose sendResponse and other action methods
 * write their answers. mSocket and mOutput are shared by the session thread, command and reply
 * threads and callers, under the object's lock. mStatus is volatile and reaches observers through
 * setStatus. disconnect() or destroy() close the socket, which breaks the blocked read and ends
 * the session.
 */
package com.lanvino.common.controller.remotedebug;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.remotedebug.command.LogCommand;
import com.lanvino.common.controller.remotedebug.command.PingCommand;
import com.lanvino.common.controller.remotedebug.command.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.command.SnapshotCommand;
import com.lanvino.common.controller.remotedebug.command.SystemCommand;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.SyncObservableDelegate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Keeps the link to the help-desk server named by ESetting.RemoteDebugServer ("host:port"),
 * runs the console's commands through the command classes and sends their answers back.
 * <p>
 * The link is TLS: the server's certificate must be trusted by the platform and name the host.
 * Each frame on the link, both ways, is a 4-byte length followed by that many bytes of UTF-8
 * text. The device first sends "#register user@domain". The server answers "#ready" (waiting for
 * a console), "#unauthorized", "#console" (a console is attached) or "#bye" (session ended); any
 * other frame is a console command, "exit" closing the app.
 */
public class RemoteDebugController implements IRemoteDebugCtrlActions {

    /**
     * Serves both as the log tag and as the name of the session thread and of each reply thread.
     */
    private static final String TAG = "RemoteDebugController";

    /**
     * The trailing space separates the command from the device name, giving for example "#register
     * 100@pbx".
     */
    private static final String REGISTER = "#register ";
    /**
     * The control frames are matched exactly by onFrame's string switch, case and whitespace
     * included. A frame such as "#ready " therefore falls through to the command path.
     */
    private static final String READY = "#ready";
    private static final String UNAUTHORIZED = "#unauthorized";
    private static final String CONSOLE = "#console";
    private static final String BYE = "#bye";
    /**
     * Also matched before any trimming, so " exit" goes to the commands instead of closing the
     * app.
     */
    private static final String EXIT_COMMAND = "exit";
    private static final String PING_ANSWER = "pong";
    /**
     * Bounds only the TCP connect. No read timeout is set, so the TLS handshake and the frame
     * reads wait until data arrives or the socket is closed.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * 1024 * 1024 = 1,048,576 bytes. A longer or negative length ends the session before any
     * buffer is allocated.
     */
    private static final int MAX_FRAME_SIZE = 1024 * 1024;
    // Lowest level the console's call audio report knows of, in dB.
    private static final int SILENCE_DB = -96;

    private final Context mContext;
    private final ISettings<ESetting> mSettings;
    private final IAccounts mAccounts;
    private final IPhoneCtrlEvents mPhoneCtrl;
    private final SyncObservableDelegate<IRemoteDebugCtrlObserver> mObservers = new SyncObservableDelegate<>();
    /**
     * Searched in this order and the first command whose check accepts a message runs, so the
     * order decides between commands that would both match.
     */
    private final List<RemoteDebugCommand> mCommands;
    /**
     * One thread, so queued commands run one at a time in arrival order while the session thread
     * keeps reading frames.
     */
    private final ExecutorService mCommandExecutor = Executors.newSingleThreadExecutor();

    /**
     * Written by the session thread and by callers of start, disconnect and destroy, and read from
     * any thread.
     */
    private volatile EHdaConnectionStatus mStatus = EHdaConnectionStatus.DISCONNECTED;
    /**
     * Cleared by destroy while the session thread may still be running, so onFrame reads it once
     * into a local.
     */
    @Nullable private volatile HdaAppExitCommandListener mHdaAppExitCommandListener;
    /**
     * The plain socket under the TLS one. Closing it breaks the TLS reads, and the session
     * compares it by identity to tell a local close from a failure.
     */
    @Nullable private Socket mSocket;
    /**
     * Non-null only while a session has its TLS streams; writeFrame refuses to write while it is
     * null.
     */
    @Nullable private DataOutputStream mOutput;

    public RemoteDebugController(@NonNull Context context, @NonNull ISettings<ESetting> settings,
                                 @NonNull IAccounts accounts, @NonNull IPhoneCtrlEvents phoneCtrl) {
        mContext = context;
        mSettings = settings;
        mAccounts = accounts;
        mPhoneCtrl = phoneCtrl;
        // A fixed-size list built once. Each command gets this controller to send its answers
        // through.
        mCommands = Arrays.asList(
                new PingCommand(settings, context, this),
                new LogCommand(settings, accounts, context, this),
                new SnapshotCommand(settings, accounts, context, this),
                new SystemCommand(settings, context, this));
    }

    public IObservable<IRemoteDebugCtrlObserver> getObservable() {
        return mObservers;
    }

    public void setHdaAppExitCommandListener(@Nullable HdaAppExitCommandListener listener) {
        mHdaAppExitCommandListener = listener;
    }

    /**
     * Read from the settings on each call; start() does not consult it.
     */
    public boolean remoteDebugEnabled() {
        return mSettings.getBool(ESetting.FeatureRemoteDebug);
    }

    public EHdaConnectionStatus getCurrentConnectionStatus() {
        return mStatus;
    }

    public boolean isConnected() {
        // CONNECTING counts as not connected, yet start() still treats it as busy.
        return mStatus == EHdaConnectionStatus.READY_TO_CONNECT_TO_CONSOLE
                || mStatus == EHdaConnectionStatus.CONNECTED_TO_CONSOLE;
    }

    /** Connects to the help-desk server on a thread of its own, unless a link is already up. */
    public synchronized void start() {
        // Keeps a second start() from opening a parallel session. After disconnect() the status is
        // DISCONNECTED, so a new session may begin.
        if (mStatus == EHdaConnectionStatus.CONNECTING || isConnected()) {
            return;
        }
        // Set under the lock before the thread exists, so a start() racing this one sees
        // CONNECTING and returns.
        setStatus(EHdaConnectionStatus.CONNECTING, R.string.tRemoteDebugConnecting, RemoteDebugStatusMessage.EType.INFO);
        new Thread(this::runSession, TAG).start();
    }

    public void disconnect() {
        // Closing only after the status change means closeSocket nulls mSocket first. The failing
        // read then finds mSocket no longer its socket and leaves DISCONNECTED in place of
        // DISCONNECTED_REMOTELY.
        setStatus(EHdaConnectionStatus.DISCONNECTED, R.string.tRemoteDebugDisconnected, RemoteDebugStatusMessage.EType.INFO);
        closeSocket();
    }

    public void destroy() {
        mHdaAppExitCommandListener = null;
        closeSocket();
        // Unlike disconnect(), the status changes here without telling the observers.
        mStatus = EHdaConnectionStatus.DISCONNECTED;
        // Interrupts a running command and drops the queued ones; the executor accepts no work
        // afterwards.
        mCommandExecutor.shutdownNow();
    }

    private void runSession() {
        // A new socket per session, so a thread left over from an earlier session fails its
        // identity checks and cannot clear a newer session's fields.
        final Socket socket = new Socket();
        synchronized (this) {
            mSocket = socket;
        }
        try {
            final String server = mSettings.getStr(ESetting.RemoteDebugServer);
            // lastIndexOf splits at the last colon: "hd:7000" gives host "hd" and port 7000. With
            // no colon, substring(0, -1) throws, and like a bad port this ends in the catch below.
            final int colon = server.lastIndexOf(':');
            final InetSocketAddress address = new InetSocketAddress(server.substring(0, colon),
                    Integer.parseInt(server.substring(colon + 1)));
            socket.connect(address, CONNECT_TIMEOUT_MS);
            // TLS over the connected socket, with the platform's trust and the server's name checked
            // against its certificate; closing the socket still ends the session.
            final SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, address.getHostString(), address.getPort(), true);
            // From Android 7 the "HTTPS" endpoint identification makes the handshake reject a
            // certificate not naming the host. That handshake runs on the first write, the
            // register frame.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final SSLParameters parameters = tls.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
            } else if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(address.getHostString(), tls.getSession())) {
                // Before Android 7 the socket has no name check of its own.
                throw new SSLPeerUnverifiedException("The certificate does not name " + address.getHostString());
            }
            final DataInputStream input = new DataInputStream(tls.getInputStream());
            synchronized (this) {
                // Published under the lock because writeFrame reads mOutput from the command and
                // reply threads.
                mOutput = new DataOutputStream(tls.getOutputStream());
            }
            writeFrame(REGISTER + getDeviceName());
            while (true) {
                // Blocks until four bytes arrive. A stream closed by either end throws
                // EOFException, which reaches the catch.
                final int length = input.readInt();
                if (length < 0 || length > MAX_FRAME_SIZE) {
                    throw new IOException("Bad frame length " + length);
                }
                final byte[] frame = new byte[length];
                // readFully waits for exactly length bytes, so a frame split across TCP reads is
                // still read whole.
                input.readFully(frame);
                // onFrame answers false only for #unauthorized and #bye, which end the loop
                // normally.
                if (!onFrame(new String(frame, StandardCharsets.UTF_8))) {
                    break;
                }
            }
        } catch (Exception e) {
            // A socket closed by disconnect() or destroy() ends the session quietly. A failed or
            // refused session ends as one the server ended: an INFO message, which the help-desk
            // screen shows with Connect offered again.
            if (mSocket == socket) {
                Log.w(TAG, "Help desk session failed", e);
                setStatus(EHdaConnectionStatus.DISCONNECTED_REMOTELY, R.string.tRemoteDebugError, RemoteDebugStatusMessage.EType.INFO);
            }
        } finally {
            synchronized (this) {
                // Clears the fields only if they still belong to this session, so a session that
                // start() began after a disconnect() keeps its own.
                if (mSocket == socket) {
                    mSocket = null;
                    mOutput = null;
                }
            }
            try {
                // Closed here on every path. A second close of a socket closeSocket already closed
                // has no effect.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** @return false when the session is over */
    private boolean onFrame(String frame) {
        switch (frame) {
            case READY:
                setStatus(EHdaConnectionStatus.READY_TO_CONNECT_TO_CONSOLE, R.string.tRemoteDebugWaitingForConsole, RemoteDebugStatusMessage.EType.INFO);
                return true;
            case CONSOLE:
                setStatus(EHdaConnectionStatus.CONNECTED_TO_CONSOLE, R.string.tRemoteDebugConsoleConnected, RemoteDebugStatusMessage.EType.INFO);
                return true;
            case UNAUTHORIZED:
                setStatus(EHdaConnectionStatus.DISCONNECTED_REMOTELY, R.string.tRemoteDebugUnauthorized, RemoteDebugStatusMessage.EType.INFO);
                return false;
            case BYE:
                setStatus(EHdaConnectionStatus.DISCONNECTED_REMOTELY, R.string.tRemoteDebugDisconnectedRemotely, RemoteDebugStatusMessage.EType.INFO);
                return false;
            case EXIT_COMMAND:
                // Read once, since destroy() may set the field to null between the check and the
                // call.
                final HdaAppExitCommandListener listener = mHdaAppExitCommandListener;
                if (listener != null) {
                    // Runs the listener on the main thread. The session keeps reading and the
                    // frame answers true.
                    new Handler(Looper.getMainLooper()).post(listener::onHdaAppExitCommand);
                }
                return true;
            default:
                // Surrounding whitespace is trimmed before the commands check it.
                final RemoteDebugMessage message = new RemoteDebugMessage(frame.trim());
                for (RemoteDebugCommand command : mCommands) {
                    if (command.check(message)) {
                        mCommandExecutor.execute(command);
                        return true;
                    }
                }
                // Echoes the frame untrimmed. The reply goes through a thread of its own, so the
                // read loop does not wait on the write.
                sendResponseNewThread("Unknown command: " + frame + "\n");
                return true;
        }
    }

    private String getDeviceName() {
        final Account account = mAccounts.getPrimaryAccount();
        // Without a primary account the device registers as "default@domain". Otherwise UserName
        // and Domain are joined, for example "100" and "pbx" become "100@pbx".
        return account == null ? "default@domain"
                : account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain);
    }

    private void setStatus(EHdaConnectionStatus status, int messageId, RemoteDebugStatusMessage.EType type) {
        // Stored before the message is built so that isConnected() in it already reflects the new
        // status.
        mStatus = status;
        final RemoteDebugStatusMessage message = new RemoteDebugStatusMessage(mContext.getString(messageId), type,
                RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG, isConnected());
        mObservers.notifyObservers(observer -> observer.onStatusChanged(message, status));
    }

    /**
     * Shares the object's lock with writeFrame, so mOutput never becomes null partway through a
     * frame.
     */
    private synchronized void closeSocket() {
        final Socket socket = mSocket;
        mSocket = null;
        mOutput = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "closeSocket", e);
            }
        }
    }

    /**
     * Holds the lock for the whole frame, so frames from the session, command and reply threads
     * never interleave. "pong" goes out as 00 00 00 04 followed by its four bytes.
     */
    private synchronized void writeFrame(String text) throws IOException {
        if (mOutput == null) {
            throw new IOException("Not connected to the help desk");
        }
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        mOutput.writeInt(bytes.length);
        mOutput.write(bytes);
        mOutput.flush();
    }

    @Override
    public void sendResponse(String response) throws RemoteDebugException {
        try {
            // A null response is sent as an empty frame, a length of 0 with no bytes.
            writeFrame(response == null ? "" : response);
        } catch (IOException e) {
            throw new RemoteDebugException(e);
        }
    }

    @Override
    public void sendResponseNewThread(String response) {
        // Each call starts its own thread, so the order of several replies sent this way is not
        // fixed.
        new Thread(() -> {
            try {
                sendResponse(response);
            } catch (RemoteDebugException e) {
                Log.w(TAG, "sendResponseNewThread", e);
            }
        }, TAG).start();
    }

    @Override
    public void sendPing() throws RemoteDebugException {
        sendResponse(PING_ANSWER);
    }

    @Override
    public void logSettingsToLog() {
        LogUtils.logSettingsToLog(mContext, mSettings, mAccounts.getAccounts());
    }

    /** Microphone at 0 dB unless muted; speaker from the call stream's volume step. */
    @Override
    public MicrophoneAndSpeakerLevel getMicrophoneAndSpeakerLevel() {
        final int microphone = mPhoneCtrl.isMicrophoneMuted() ? SILENCE_DB : 0;
        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Multiplying before dividing keeps the integer steps. With max 5 and volume 2, -96 * 2 /
        // 5 is -38 (truncated toward zero), giving -96 + 38 = -58. Volume 5 gives 0 and volume 0
        // gives -96; a maximum of 0 yields -96 and avoids dividing by zero.
        final int speaker = max == 0 ? SILENCE_DB
                : SILENCE_DB - SILENCE_DB * audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) / max;
        return new MicrophoneAndSpeakerLevel(microphone, 0, speaker, 0);
    }

    @Override
    public void onSendLogSuccess(String refId) {
        // A null refId leaves out the reference, sending "Log sent\n". Otherwise the frame reads,
        // for example, "Log sent, reference 42\n".
        sendResponseNewThread("Log sent" + (refId == null ? "" : ", reference " + refId) + "\n");
    }

    @Override
    public void onSendLogFailed() {
        sendResponseNewThread("Sending the log failed\n");
    }

    @Override
    public void onSendLogFailed(String message) {
        sendResponseNewThread("Sending the log failed: " + message + "\n");
    }

    @Override
    public void onSendLogCanceled() {
        sendResponseNewThread("Sending the log was canceled\n");
    }
}
