/*
 * Confirms that a participant was removed from the conference by inspecting the SDK's
 * participant-list update, or reports the SDK's kick-failure callback. Both callbacks pass their
 * event to helpers brought into scope from SipVccsConferenceApiImpl by with(...). The success path
 * filters the update in a lambda and throws to reject it. The failure path hands the event over
 * with kickParticipantFailureHandler.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerCompletable
import com.lanvino.common.util.Log
import com.lanvino.common.util.dumpToString
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

class KickParticipantCompletableListener(
    private val participantId: Int,

    override val accountId: Int,
    override val conferenceId: Int,
    listenerAccountId: Int,
    listenerConferenceId: Int
) : ConferenceListenerCompletable(listenerAccountId, listenerConferenceId) {

    override fun onParticipantListUpdated(api: SipVccsConferenceApi?, e: VccsConference.OnParticipantListUpdated?) = with(SipVccsConferenceApiImpl) {
        reactToCompletableSuccess(e, "Participant kick event is missing") { event ->

            val participantsThatWereRemoved = event
                    .participantListUpdatedEvent
                    .participantListUpdatedEvent
                    .filter { it.participantStatus != null }
                    .map { it.participantStatus }
                    .filter { it.participantNumber == participantId }
                    .filter { it.callStatus == 3 }

            // Exactly one match is required, so an update without the participant, or with two
            // matching entries, throws.
            if (participantsThatWereRemoved.size == 1) {
                Log.d("SipVccsConferenceApiImpl", "Participant kicked: ${event.dumpToString()}")
            } else {
                throw IllegalStateException("Participant wasn't kicked")
            }
        }
        // The SDK callback must return an Int; 0 is its result here.
        0
    }

    override fun onKickParticipantFailure(api: SipVccsConferenceApi?, e: VccsConference.OnKickParticipantFailure?) = with(SipVccsConferenceApiImpl) {
        reactToCompletableError(e, kickParticipantFailureHandler)
        0
    }
}
