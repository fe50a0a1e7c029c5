/*
 * Each change carries the new status together with a localized message for display.
 */
package com.lanvino.common.controller.remotedebug;

/**
 * Told of each change of the help-desk connection.
 */
public interface IRemoteDebugCtrlObserver {

    void onStatusChanged(RemoteDebugStatusMessage message, EHdaConnectionStatus status);
}
