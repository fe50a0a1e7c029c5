/*
 * Narrows the base handle check to a media change or the end of the conversation.
 */
package com.lanvino.common.sdkwrapper.telephony.filter;

import com.rendator.sdk.pb.Conversation.ConversationEvents;

/**
 * The media change that joining the conversation to a local conference brings, or its end.
 */
public class ConfFeatureFilter extends SipCallEventFilter {

    public ConfFeatureFilter(int handle) {
        super(handle);
    }

    @Override
    protected boolean acceptEvent(Object event) {
        // Accepts the same two event types as HoldFeatureFilter; only the purpose of the listener
        // differs.
        return event instanceof ConversationEvents.ConversationMediaChangedEvent
                || event instanceof ConversationEvents.ConversationEndedEvent;
    }
}
