/*
 * Narrows the base handle check to a media change or the end of the conversation, the two ways a
 * hold or resume can conclude.
 */
package com.lanvino.common.sdkwrapper.telephony.filter;

import com.rendator.sdk.pb.Conversation.ConversationEvents;

/**
 * The media change that a hold or resume of the conversation brings, or its end.
 */
public class HoldFeatureFilter extends SipCallEventFilter {

    public HoldFeatureFilter(int handle) {
        super(handle);
    }

    @Override
    protected boolean acceptEvent(Object event) {
        // An ended event also passes, so a listener waiting on a hold learns that the call is
        // gone.
        return event instanceof ConversationEvents.ConversationMediaChangedEvent
                || event instanceof ConversationEvents.ConversationEndedEvent;
    }
}
