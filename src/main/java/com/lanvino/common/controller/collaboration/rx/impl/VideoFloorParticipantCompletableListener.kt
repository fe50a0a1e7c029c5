/*
 * Waits for a participant-list update that shows the video floor in the state this listener
 * expects, and sends mixer-option command failures to reactToCompletableError with
 * videoFloorMixerOptionsCommandFailureHandler.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerCompletable
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

class VideoFloorParticipantCompletableListener(
    private val participantId: Int,
    override val accountId: Int,
    override val conferenceId: Int,
    listenerAccountId: Int,
    listenerConferenceId: Int
) : ConferenceListenerCompletable(listenerAccountId, listenerConferenceId) {
    override fun onParticipantListUpdated(
        api: SipVccsConferenceApi?,
        event: VccsConference.OnParticipantListUpdated?
    ): Int {
        // Only entries that carry a participantStatus, have changeType 1 and have callStatus 0 are
        // checked. The update matches when, for participantId -1, no remaining status holds the
        // floor, or otherwise when exactly one holds it with participantNumber equal to
        // participantId.
        reactToCompletableSuccess(event, "Video floor assignment event is missing") {
            // A participant id of -1 means nobody should hold the video floor any more
            val hasChanged: Boolean =
                it.participantListUpdatedEvent.participantListUpdatedEvent.filter {
                    it.participantStatus != null
                }
                    .filter { it.changeType == 1 }
                    .map { it.participantStatus }
                    .filter { it.callStatus == 0 }
                    .let {
                        // Example: with participantId 7, statuses [7 with floor, 3 without] give
                        // true, while [7 with floor, 7 with floor] give false.
                        if (participantId == -1) {
                            if (it.filter { it.hasVideoFloor }.size == 0) {
                                true
                            } else false
                        } else {
                            if (it.filter {
                                    it.hasVideoFloor && it.participantNumber == this.participantId
                                }.size == 1) {
                                true
                            } else false
                        }
                    }

            // An update that does not match the expected floor state ends the lambda with an
            // IllegalStateException.
            if (!hasChanged) {
                throw IllegalStateException("Video floor hasn't changed")
            }
        }

        return 0
    }

    override fun onMixerOptionsCommandFailure(
        api: SipVccsConferenceApi?,
        error: VccsConference.OnMixerOptionsCommandFailure?
    ): Int {
        reactToCompletableError(error, videoFloorMixerOptionsCommandFailureHandler)
        return 0
    }
}
