/*
 * Confirms a mute or unmute of one participant by checking the participant-list update the SDK
 * sends, or reports the SDK's mute-failure callback. The success lambda selects entries with
 * changeType 1, callStatus 0 and the requested participant number. It throws when any of them
 * disagrees with the mute flag.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerCompletable
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

class MuteParticipantCompletableListener(
    private val participantId: Int,
    private val mute: Boolean,

    override val accountId: Int,
    override val conferenceId: Int,
    listenerAccountId: Int,
    listenerConferenceId: Int
) : ConferenceListenerCompletable(listenerAccountId, listenerConferenceId) {

    override fun onParticipantListUpdated(api: SipVccsConferenceApi?, e: VccsConference.OnParticipantListUpdated?) = with(SipVccsConferenceApiImpl) {
        reactToCompletableSuccess(e, "Participant mute event is missing") {event ->

            val participantsThatWereRemuted = event
                    .participantListUpdatedEvent
                    .participantListUpdatedEvent
                    .filter { it.participantStatus != null }
                    .filter { it.changeType == 1 }
                    .map { it.participantStatus }
                    .filter { it.callStatus == 0 }
                    .filter { it.participantNumber == participantId }


            // An update with no matching entry passes, because any() on an empty list is false.
            // For example, mute=true and one match with isMuted=false throws.
            if (participantsThatWereRemuted.any { it.isMuted != mute }) {
                throw IllegalStateException("Participant wasn't ${if (mute) "muted" else "unmuted"}")
            }
        }
        0
    }

    override fun onMuteParticipantFailure(api: SipVccsConferenceApi?, e: VccsConference.OnMuteParticipantFailure?) = with(SipVccsConferenceApiImpl) {
        reactToCompletableError(e, muteParticipantFailureHandler)
        0
    }
}
