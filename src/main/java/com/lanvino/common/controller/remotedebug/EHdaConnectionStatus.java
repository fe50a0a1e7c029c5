/*
 * RemoteDebugController treats only the two console-ready states as connected. Refusals, bye
 * frames and failed sessions all end in DISCONNECTED_REMOTELY.
 */
package com.lanvino.common.controller.remotedebug;

/**
 * Where the link to the help-desk server stands: READY_TO_CONNECT_TO_CONSOLE once the server has
 * taken the device, CONNECTED_TO_CONSOLE once an operator's console is attached to it.
 */
public enum EHdaConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    READY_TO_CONNECT_TO_CONSOLE,
    CONNECTED_TO_CONSOLE,
    DISCONNECTED_REMOTELY,
    UNAUTHORIZED,
    ERROR
}
