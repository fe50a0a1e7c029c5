/*
 * Carries one status update as four values fixed at construction: the text and its type are read
 * through getters, while category and notifBar are public final fields read directly. Only INFO
 * and ERROR exist as types, and REMOTE_DEBUG is the sole category, so every message falls into it.
 */
package com.lanvino.common.controller.remotedebug;

/**
 * Told to observers with each connection status change: the text to show, its kind, and whether
 * the "remote debug is connected" notification should be in the bar.
 */
public class RemoteDebugStatusMessage {

    public enum EType {
        INFO,
        ERROR
    }

    public enum ECategory {
        REMOTE_DEBUG
    }

    private final String mMessage;
    private final EType mType;
    public final ECategory category;
    public final boolean notifBar;

    public RemoteDebugStatusMessage(String message, EType type, ECategory category, boolean notifBar) {
        mMessage = message;
        mType = type;
        this.category = category;
        this.notifBar = notifBar;
    }

    public String getMessage() {
        return mMessage;
    }

    public EType getType() {
        return mType;
    }
}
