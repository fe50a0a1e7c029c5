/*
 * Implemented by RemoteDebugController and handed to each console command, which answers through
 * these methods.
 */
package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.util.ISendLogObserver;

/**
 * What console commands use to answer: every answer goes back to the help-desk console. Also
 * told how a log upload started by a command ended.
 */
public interface IRemoteDebugCtrlActions extends ISendLogObserver {

    /** Told when the console orders the app to exit. */
    interface HdaAppExitCommandListener {
        void onHdaAppExitCommand();
    }

    /**
     * Throws when no session is up or the write fails.
     */
    void sendResponse(String response) throws RemoteDebugException;

    /** Sends the response from a new thread, for callers on the main thread. */
    void sendResponseNewThread(String response);

    /**
     * Sends the fixed ping answer as a response.
     */
    void sendPing() throws RemoteDebugException;

    void logSettingsToLog();

    MicrophoneAndSpeakerLevel getMicrophoneAndSpeakerLevel();
}
