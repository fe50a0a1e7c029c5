/*
 * Turns the SDK's subscribe callbacks into one single-value result: a subscribe event yields an
 * EventHolder wrapping its inner subscribeEvent, and a subscribe failure goes to
 * reactToSingleError with subscribeFailureHandler.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.entities.SubscriptionRequest
import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerSingle
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

class SubscribeSingleListener(
    private val request: SubscriptionRequest,
    listenerAccountId: Int,
    listenerConferenceId: Int
) : ConferenceListenerSingle<EventHolder<VccsConference.SubscribeEvent>>(listenerAccountId, listenerConferenceId) {
    override fun onSubscribe(
        api: SipVccsConferenceApi?,
        event: VccsConference.OnSubscribe?
    ): Int {
        reactToSingleSuccess(event, "Subscription event is missing") {
            // The account id comes from the original request, but the conference id is the event's
            // vccsConferenceHandle rather than listenerConferenceId.
            EventHolder(
                request.accountId,
                it.subscribeEvent.vccsConferenceHandle,
                it.subscribeEvent
            )
        }
        // Both callbacks return 0 whatever the event holds.
        return 0
    }

    override fun onSubscribeFailure(
        api: SipVccsConferenceApi?,
        error: VccsConference.OnSubscribeFailure?
    ): Int {
        reactToSingleError(error, subscribeFailureHandler)
        return 0
    }
}
