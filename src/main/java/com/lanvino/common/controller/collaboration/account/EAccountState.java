/*
 * Translates the account state numbers found in SDK events into enum values; each constant keeps
 * its SDK number, which findState matches against.
 */
package com.lanvino.common.controller.collaboration.account;

/**
 * State of a collaboration account as the SDK reports it in its state change events.
 */
public enum EAccountState {
    UNREGISTERED(0),
    REGISTERING(1),
    REGISTERED(2),
    UNREGISTERING(3),
    FAILURE(4);

    private final int mSdkState;

    EAccountState(int sdkState) {
        mSdkState = sdkState;
    }

    /** A state number the SDK does not define counts as FAILURE. */
    public static EAccountState findState(int sdkState) {
        // A linear scan over the five values, so a lookup costs at most five comparisons.
        for (EAccountState state : values()) {
            if (state.mSdkState == sdkState) {
                return state;
            }
        }
        return FAILURE;
    }
}
