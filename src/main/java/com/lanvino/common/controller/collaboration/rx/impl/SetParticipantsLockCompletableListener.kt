/*
 * Completes or fails a participants lock request from SDK callbacks. A set-conference-mode failure
 * goes to the error path with SetParticipantsLockModeFailure. A conference list update goes to the
 * success path with a ParticipantsLockConferenceListUpdated built from this listener and the
 * event; lock is public, so it is readable there.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerCompletable
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

internal class SetParticipantsLockCompletableListener(private val impl: SipVccsConferenceApiImpl, override val accountId: Int, override val conferenceId: Int,
                                                      val lock: Boolean, listenerAccountId: Int, listenerConferenceId: Int)
    : ConferenceListenerCompletable(listenerAccountId, listenerConferenceId) {

    override fun onSetConferenceModeFailure(api: SipVccsConferenceApi?, error: VccsConference.OnSetConferenceModeFailure?): Int {
        reactToCompletableError(error, SetParticipantsLockModeFailure)
        return 0
    }

    /**
     * The missing-event message covers the case where the SDK passes a null event.
     */
    override fun onConferenceListUpdated(api: SipVccsConferenceApi?, event: VccsConference.OnConferenceListUpdated?): Int {
        reactToCompletableSuccess(event, "Participants lock event is missing", ParticipantsLockConferenceListUpdated(this@SetParticipantsLockCompletableListener, event))
        return 0
    }
}
