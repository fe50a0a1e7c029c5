/*
 * Does no SDK work: execute marks a response and at once fires success with no call. Its call id
 * is -1, and clean has nothing to remove.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallManager;

/**
 * A feature with no call and no SDK work: it succeeds as soon as it runs. CallManager queues one
 * to wake its feature consumer.
 */
public class DummyFeature extends BaseTelephonyFeature {

    public DummyFeature(CallManager callMgr) {
        super(callMgr, -1);
    }

    @Override
    public void execute() throws Exception {
        responseReceived = true;
        fireSuccessEvent(null);
    }

    @Override
    void clean() {
    }
}
