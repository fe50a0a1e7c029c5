/*
 * Turns the SDK's screen-share presenter callbacks into one single-value result: a presenter event
 * is used only when it names the participantId this listener was built for, and a command failure
 * goes to reactToSingleError with ScreenShareCommandFailureReason.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerSingle
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

class ScreenSharePresenterSingleListener(
    private val participantId: Int,
    override val accountId: Int,
    override val conferenceId: Int,
    listenerAccountId: Int,
    listenerConferenceId: Int
) : ConferenceListenerSingle<EventHolder<VccsConference.OnSetScreenSharePresenter>>(
    listenerAccountId,
    listenerConferenceId
) {
    override fun onSetScreenSharePresenter(
        api: SipVccsConferenceApi?,
        event: VccsConference.OnSetScreenSharePresenter?
    ): Int {
        reactToSingleSuccess(event, "Screenshare presenter event is missing") {
            // A presenter change for any other participant handle ends the lambda with an
            // IllegalStateException, so the EventHolder below is built only for the expected
            // participantId.
            if (it.vccsConferenceParticipantHandle != participantId) {
                throw IllegalStateException("Screenshare presenter wasn't changed!")
            }
            // The holder is tagged with the constructor's accountId and conferenceId, not with ids
            // read from the event.
            EventHolder(accountId, conferenceId, it)
        }
        return 0
    }

    override fun onScreenShareCommandFailure(
        api: SipVccsConferenceApi?,
        error: VccsConference.OnScreenShareCommandFailure?
    ): Int {
        reactToSingleError(error, ScreenShareCommandFailureReason)
        return 0
    }
}
