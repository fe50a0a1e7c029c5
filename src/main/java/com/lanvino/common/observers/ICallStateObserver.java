/*
 * Declares the callbacks a call-state observer must implement and the enums for call states and
 * media status. Each call state carries a fixed number that can be turned back into an enum value.
 */
package com.lanvino.common.observers;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.sdkwrapper.CallData;

public interface ICallStateObserver {

    public enum ECallStates {
        STATE_NULL(0),
        STATE_CALLING(1),
        STATE_INCOMING(2),
        STATE_EARLY(3),
        STATE_CONNECTING(4),
        STATE_CONFIRMED(5),
        STATE_DISCONNECTED(6),
        STATE_ATTEMPT_OUTCALL(7),
        STATE_ON_HOLD(8),
        STATE_RESET(9);

        private int _value;

        ECallStates(int Value) {
            this._value = Value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Indexes values() directly, which works because each number equals its ordinal: 5 gives
         * STATE_CONFIRMED. Any number outside 0 to 9 throws ArrayIndexOutOfBoundsException.
         */
        public static ECallStates lookup(int value) {
            return ECallStates.values()[value];
        }
    }

    public enum EMediaStatus {
        NONE,
        ACTIVE,
        INACTIVE,
        INACTIVE_HOLD,
        ACTIVE_HOLD
    }


    void onCallStateChange(int callState);

    void onTransferStatus(int transferStatus, int cookie);

    boolean handleIncomingCallRejection(final Account callAccount, final boolean canHandleChatInvite, final boolean canHandleFileTransferInvite, final CallData callData);
}
