/*
 * PhoneController sends the cause first when recording starts, then CALL_RECORDING_STATE_CHANGED;
 * pausing sends only the latter.
 */
package com.lanvino.common.controller.phone;

/**
 * Why observers hear about call recording: recording was started automatically, started by a
 * call command, or its state changed otherwise (paused, resumed, stopped).
 */
public enum CallRecordingStateChanged {
    CALL_RECORDING_STATE_CHANGED,
    CALL_RECORDING_FROM_AUTO,
    CALL_RECORDING_FROM_CALL_COMMAND
}
