/*
 * Narrows the base handle check to creation, state change, media change and transfer progress
 * events of the conference leg's handle.
 */
package com.lanvino.common.sdkwrapper.telephony.filter;

import com.rendator.sdk.pb.Conversation.ConversationEvents;

/**
 * The events of the conference leg of a server conference: its creation, state and media changes, and the progress of the calls transferred into it.
 */
public class ConferenceFeatureFilter extends SipCallEventFilter {

    public ConferenceFeatureFilter(int handle) {
        super(handle);
    }

    @Override
    protected boolean acceptEvent(Object event) {
        // Unlike the other filters it takes NewConversationEvent and state changes but not
        // ConversationEndedEvent, so the end of this conversation never passes through it.
        return event instanceof ConversationEvents.NewConversationEvent
                || event instanceof ConversationEvents.ConversationStateChangedEvent
                || event instanceof ConversationEvents.ConversationMediaChangedEvent
                || event instanceof ConversationEvents.TransferProgressEvent;
    }
}
