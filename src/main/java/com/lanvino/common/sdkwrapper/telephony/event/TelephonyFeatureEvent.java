/*
 * An immutable event built by BaseTelephonyFeature's fire methods, with the feature as its source.
 * The status code is boxed from an int parameter, so getStatusCode never returns null. The call
 * can be null, as in DummyFeature's success event.
 */
package com.lanvino.common.sdkwrapper.telephony.event;

import com.lanvino.common.sdkwrapper.CallData;

import java.util.EventObject;

/**
 * Outcome or progress of a telephony feature: the call it concerns (null when the feature has no
 * single call) and a SIP status code.
 */
public class TelephonyFeatureEvent extends EventObject {

    private final CallData mCall;
    private final Integer mStatusCode;

    public TelephonyFeatureEvent(Object source, CallData call, int statusCode) {
        super(source);
        mCall = call;
        mStatusCode = statusCode;
    }

    public CallData getCall() {
        return mCall;
    }

    public Integer getStatusCode() {
        return mStatusCode;
    }
}
