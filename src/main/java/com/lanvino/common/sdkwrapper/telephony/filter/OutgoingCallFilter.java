/*
 * Accepts any event type, so only the handle check of the base class limits what the dialling
 * handler sees.
 */
package com.lanvino.common.sdkwrapper.telephony.filter;

/**
 * Every event of the conversation being dialled.
 */
public class OutgoingCallFilter extends SipCallEventFilter {

    public OutgoingCallFilter(int handle) {
        super(handle);
    }

    @Override
    protected boolean acceptEvent(Object event) {
        return true;
    }
}
