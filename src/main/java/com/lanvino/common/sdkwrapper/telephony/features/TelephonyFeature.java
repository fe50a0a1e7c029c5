/*
 * Sets the contract between the feature queue and a call action. Each action says whether it may
 * run, is run, and reports its outcome to the listeners added to it. The queue uses
 * responseReceived and terminate to choose between waiting and giving up.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;

/**
 * One call action that CallManager runs from its feature queue, one at a time: it is executed on
 * the main thread, waits for its SDK events, and tells its listeners how it ended. A feature that
 * gets no response within the queue's timeout is terminated.
 */
public interface TelephonyFeature {

    boolean canExecute();

    void execute() throws Exception;

    /** Stops waiting for the SDK and reports the feature as failed. */
    void terminate();

    /** True once an SDK event for this feature has arrived. */
    boolean responseReceived();

    int getCallId();

    void addListener(TelephonyFeatureListener listener);
}
