/*
 * Completes or fails a request to turn recording on or off for one participant. A set-is-recording
 * failure is reported with SetParticipantRecordingIsRecordingFailure. On a participant list
 * update, the block passed to reactToCompletableSuccess checks that participantId, among changes
 * of type 1 in call status 0, now has isRecording equal to record.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerCompletable
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

internal class SetParticipantRecordingCompletableListener(private val participantId: Int,
                                                          private val record: Boolean,
                                                          override val accountId: Int,
                                                          override val conferenceId: Int,
                                                          listenerAccountId: Int,
                                                          listenerConferenceId: Int) : ConferenceListenerCompletable(listenerAccountId, listenerConferenceId) {

    override fun onSetIsRecordingFailure(api: SipVccsConferenceApi?, error: VccsConference.OnSetIsRecordingFailure?): Int {
        reactToCompletableError(error, SetParticipantRecordingIsRecordingFailure)
        return 0
    }

    override fun onParticipantListUpdated(api: SipVccsConferenceApi?, event: VccsConference.OnParticipantListUpdated?): Int {
        reactToCompletableSuccess(event, "Participant recording event is missing") {
            // For example, with participantId 7 and record true, an entry for participant 7 with
            // isRecording false makes all false. If participant 7 is absent from the update, the
            // filtered list is empty and all returns true.
            val all = it.participantListUpdatedEvent
                    .participantListUpdatedEvent
                    .filter { it.participantStatus != null }
                    .filter { it.changeType == 1 }
                    .map { it.participantStatus }
                    .filter { it.callStatus == 0 }
                    .filter { it.participantNumber == participantId }
                    .all { it.isRecording == record }
            // A mismatch throws from inside the success block, unlike the mute-others listener,
            // which ignores a mismatched update and keeps waiting.
            if (!all) {
                throw IllegalStateException("Participant wasn't flagged for recording")
            }
        }
        return 0
    }
}
