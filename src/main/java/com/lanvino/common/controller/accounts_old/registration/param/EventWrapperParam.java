/*
 * Immutable value that the registration statechart's guards and actions read. Whether the
 * connection is null is what marks a login: ValidConnection checks it, and
 * TryingToRegisterEntryAction enables the SDK account only when it is set.
 */
package com.lanvino.common.controller.accounts_old.registration.param;

import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * The parameter of a registration event: the status (the SDK's account status, or the id of the
 * app's own event), the SDK reason (1 no network, 2 restricted network), the response code and
 * text, and for a login the connection it is made over.
 */
public class EventWrapperParam implements Parameter {

    private final INetworkObserver.ENetworkType mConnection;
    private final int mStatus;
    private final int mReason;
    private final int mCode;
    private final String mText;

    /**
     * Delegates with a null connection; both SDK wrappers use this constructor, so their
     * connection is always null.
     */
    public EventWrapperParam(int status, int reason, int code, String text) {
        this(null, status, reason, code, text);
    }

    /**
     * Nothing is checked: status, reason and code are stored as given, and text may be null or
     * empty.
     */
    public EventWrapperParam(INetworkObserver.ENetworkType connection, int status, int reason, int code, String text) {
        mConnection = connection;
        mStatus = status;
        mReason = reason;
        mCode = code;
        mText = text;
    }

    /** The connection of a login; null for every other event. */
    public INetworkObserver.ENetworkType getConnection() {
        return mConnection;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getReason() {
        return mReason;
    }

    public int getCode() {
        return mCode;
    }

    public String getText() {
        return mText;
    }
}
