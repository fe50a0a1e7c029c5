/*
 * Completes on the SDK's set-config confirmation and forwards its failure through
 * setConferenceConfigFailureHandler. Both callbacks return 0.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerCompletable
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

class SetConferenceConfigCompletableListener(

        override val accountId: Int,
        override val conferenceId: Int,
        listenerAccountId: Int,
        listenerConferenceId: Int
) : ConferenceListenerCompletable(listenerAccountId, listenerConferenceId) {

    override fun onSetConferenceConfig(api: SipVccsConferenceApi?, e: VccsConference.OnSetConferenceConfig?) = with(SipVccsConferenceApiImpl) {
        // No check lambda is passed, so the event's contents are not inspected, unlike the other
        // completable listeners.
        reactToCompletableSuccess(e, "Set conference config event is missing")
        0
    }

    override fun onSetConferenceConfigFailure(api: SipVccsConferenceApi?, e: VccsConference.OnSetConferenceConfigFailure?) = with(SipVccsConferenceApiImpl) {
        reactToCompletableError(e, setConferenceConfigFailureHandler)
        0
    }
}
