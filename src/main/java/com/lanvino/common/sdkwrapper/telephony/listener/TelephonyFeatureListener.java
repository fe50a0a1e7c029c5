/*
 * Success and failure are the two outcomes of a feature; progress is reported through its own
 * callback with the same event type.
 */
package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;

/**
 * Told how a queued telephony feature ends (success or failure) and how it progresses.
 */
public interface TelephonyFeatureListener {

    void executionSuccess(TelephonyFeatureEvent event);

    void executionFailure(TelephonyFeatureEvent event);

    void executionProgress(TelephonyFeatureEvent event);
}
