/*
 * Narrows the base handle check to the two event types it passes: the conversation ended, or a
 * hangup request arrived.
 */
package com.lanvino.common.sdkwrapper.telephony.filter;

import com.rendator.sdk.pb.Conversation.ConversationEvents;

/**
 * The end of the conversation being ended, or the remote side's hangup request.
 */
public class CancelFeatureFilter extends SipCallEventFilter {

    public CancelFeatureFilter(int handle) {
        super(handle);
    }

    @Override
    protected boolean acceptEvent(Object event) {
        // Every other event type of the same conversation, such as a media change, is rejected
        // here.
        return event instanceof ConversationEvents.ConversationEndedEvent
                || event instanceof ConversationEvents.HangupRequestEvent;
    }
}
