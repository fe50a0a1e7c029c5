/*
 * Completes on the SDK's unsubscribe callback and fails on its unsubscribe-failure callback, which
 * goes to reactToCompletableError with unsubscribeFailureHandler. The success path reads no field
 * of the event; it only hands the event and a missing-event message to reactToCompletableSuccess.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerCompletable
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

class UnsubscribeCompletableListener(
    override val accountId: Int,
    listenerAccountId: Int,
    listenerConferenceId: Int
) : ConferenceListenerCompletable(listenerAccountId, listenerConferenceId) {
    override fun onUnsubscribe(
        api: SipVccsConferenceApi?,
        event: VccsConference.OnUnsubscribe?
    ): Int {
        reactToCompletableSuccess(event, "Unsubscription event is missing")
        return 0
    }

    override fun onUnsubscribeFailure(
        api: SipVccsConferenceApi?,
        error: VccsConference.OnUnsubscribeFailure?
    ): Int {
        reactToCompletableError(error, unsubscribeFailureHandler)
        return 0
    }

}
