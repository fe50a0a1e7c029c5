/*
 * Completes or fails a request to mute or unmute the other participants. A set-conference-mode
 * failure is reported with SetMuteOthersModeFailure. A participant list update completes the
 * request only once the reported mute state agrees with mute.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerCompletable
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

internal class SetMuteOthersCompletableListener(private val mute: Boolean, override val accountId: Int, override val conferenceId: Int,
                                                listenerAccountId: Int, listenerConferenceId: Int) : ConferenceListenerCompletable(listenerAccountId, listenerConferenceId) {

    override fun onSetConferenceModeFailure(api: SipVccsConferenceApi?, error: VccsConference.OnSetConferenceModeFailure?): Int {
        reactToCompletableError(error, SetMuteOthersModeFailure)
        return 0
    }

    /**
     * The check looks only at non-moderators in call status 0 with change type 1, so moderators
     * never block completion. For example, with mute true, an unmuted non-moderator keeps the
     * listener waiting, while an unmuted moderator is skipped. If no entry survives the filters,
     * all returns true, so the update counts as a match.
     */
    override fun onParticipantListUpdated(api: SipVccsConferenceApi?, event: VccsConference.OnParticipantListUpdated?): Int {
        // Updates whose mute state does not match the request are ignored, so the
        // completable waits for a matching update.
        if (event != null && !isMutedAsRequested(event)) return 0
        // A null event skips the mute check above and reaches here, so the missing-event message
        // can apply.
        reactToCompletableSuccess(event, "Mute others event is missing")
        return 0
    }

    // Only non-moderators in call status 0 among changes of type 1 are checked
    private fun isMutedAsRequested(event: VccsConference.OnParticipantListUpdated): Boolean =
            event.participantListUpdatedEvent
                    .participantListUpdatedEvent
                    .filter { it.participantStatus != null }
                    .filter { it.changeType == 1 }
                    .map { it.participantStatus }
                    .filter { !it.isModerator && it.callStatus == 0 }
                    .all { it.isMuted == mute }
}
