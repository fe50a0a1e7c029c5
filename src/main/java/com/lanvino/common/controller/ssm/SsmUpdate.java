/*
 * An immutable notification that carries one message id, fixed at construction. It tells observers
 * which message to refresh.
 */
package com.lanvino.common.controller.ssm;

/**
 * Tells observers which server message changed; id 0 is the announcement.
 */
public class SsmUpdate {

    private final int mSsmId;

    public SsmUpdate(int ssmId) {
        mSsmId = ssmId;
    }

    public int getSsmId() {
        return mSsmId;
    }
}
