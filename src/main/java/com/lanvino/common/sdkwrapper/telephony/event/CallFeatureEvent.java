/*
 * An EventObject whose source is whatever raised it. It carries only a mutable status code, which
 * reads 0 until setStatusCode is called.
 */
package com.lanvino.common.sdkwrapper.telephony.event;

import java.util.EventObject;

/**
 * Result of a call action requested from CallManager (hold, resume, transfer ...), handed to the
 * requester's CallFeatureListener with a SIP status code.
 */
public class CallFeatureEvent extends EventObject {

    private int mStatusCode;

    public CallFeatureEvent(Object source) {
        super(source);
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
