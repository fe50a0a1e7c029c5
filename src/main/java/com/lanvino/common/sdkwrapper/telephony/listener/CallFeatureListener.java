/*
 * Gives the requester two separate callbacks, both carrying a CallFeatureEvent, so a finished
 * action and an ended call can be handled differently.
 */
package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;

/**
 * Told when a call action requested from CallManager has completed, or when its call ended first.
 */
public interface CallFeatureListener {

    void featureCompleted(CallFeatureEvent event);

    void callTerminated(CallFeatureEvent event);
}
