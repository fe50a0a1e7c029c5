/*
 * Thrown by sendResponse to wrap the IOException of a failed frame write; the message constructor
 * carries a text-only reason instead.
 */
package com.lanvino.common.controller.remotedebug;

/**
 * A console command could not be run or its answer could not be sent.
 */
public class RemoteDebugException extends Exception {

    public RemoteDebugException(String message) {
        super(message);
    }

    public RemoteDebugException(Throwable cause) {
        super(cause);
    }
}
