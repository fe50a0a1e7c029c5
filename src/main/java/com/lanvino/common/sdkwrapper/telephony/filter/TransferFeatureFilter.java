/*
 * Narrows the base handle check to transfer progress, media changes and media change requests, and
 * the end of the conversation.
 */
package com.lanvino.common.sdkwrapper.telephony.filter;

import com.rendator.sdk.pb.Conversation.ConversationEvents;

/**
 * The transfer progress of the conversation, its media changes and requests, or its end.
 */
public class TransferFeatureFilter extends SipCallEventFilter {

    public TransferFeatureFilter(int handle) {
        super(handle);
    }

    @Override
    protected boolean acceptEvent(Object event) {
        // ConversationMediaChangeRequestEvent passes here and through no other filter in this
        // package. TransferRequestEvent is not accepted.
        return event instanceof ConversationEvents.TransferProgressEvent
                || event instanceof ConversationEvents.ConversationMediaChangeRequestEvent
                || event instanceof ConversationEvents.ConversationMediaChangedEvent
                || event instanceof ConversationEvents.ConversationEndedEvent;
    }
}
