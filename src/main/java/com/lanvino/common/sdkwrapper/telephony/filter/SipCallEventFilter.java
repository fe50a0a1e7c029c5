/*
 * Splits the match in two parts: a fixed handle test done here, and a per-subclass event-type test
 * in acceptEvent.
 */
package com.lanvino.common.sdkwrapper.telephony.filter;

import com.rendator.sdk.SipConversation;

/**
 * Picks the SDK conversation events that one listener of a SipCallListener is to receive: those
 * of one conversation (the handle given) and of the event types the filter names.
 */
public abstract class SipCallEventFilter {

    protected final int mHandle;

    protected SipCallEventFilter(int handle) {
        mHandle = handle;
    }

    public boolean accept(SipConversation conversation, Object event) {
        // The handle is compared first, so acceptEvent runs only for events of this conversation.
        // A filter built with handle 5 rejects every event of conversation 6.
        return conversation.handle() == mHandle && acceptEvent(event);
    }

    protected abstract boolean acceptEvent(Object event);
}
