/*
 * Success, the two failure forms and cancel report how a send ended. The default methods report
 * the earlier packing step, so implementers may leave them out.
 */
package com.lanvino.common.util;

/**
 * Told, on the main thread, how sending the log with {@link SendLog} ended.
 */
public interface ISendLogObserver {

    /** @param refId the reference the log server gave the upload, or null */
    void onSendLogSuccess(String refId);

    void onSendLogFailed();

    void onSendLogFailed(String message);

    void onSendLogCanceled();

    /** The log bundle was packed and is about to be sent. */
    default void onSendLogArchiveCreated() {}

    /** The log bundle could not be packed. */
    default void onSendLogArchiveCreationFailed() {}
}
