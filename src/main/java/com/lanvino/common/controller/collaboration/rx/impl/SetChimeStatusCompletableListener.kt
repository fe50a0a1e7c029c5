/*
 * Checks that a conference-mode update flags the entry/exit tone setting as changed to
 * chimeEnabled. The SDK's set-mode failure is forwarded through setConferenceModeFailureHandler.
 * Both callbacks use helpers from SipVccsConferenceApiImpl and return 0.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerCompletable
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

class SetChimeStatusCompletableListener(
    private val chimeEnabled: Boolean,

    override val accountId: Int,
    override val conferenceId: Int,
    listenerAccountId: Int,
    listenerConferenceId: Int
) : ConferenceListenerCompletable(listenerAccountId, listenerConferenceId) {

    override fun onConferenceModeUpdated(api: SipVccsConferenceApi?, e: VccsConference.OnConferenceModeUpdated?) = with(SipVccsConferenceApiImpl) {
        reactToCompletableSuccess(e, "Chime change event is missing") { event ->
            if (event.entryExitTonesEnabledChanged && event.entryExitTonesEnabled == chimeEnabled) {
                // Ok
            } else {
                // Throws when the tones are not flagged as changed, or when they are but to the
                // other value. For example, chimeEnabled=true with entryExitTonesEnabled=false
                // fails.
                throw IllegalStateException("Chime enabled status hasn't changed!")
            }
        }
        0
    }

    override fun onSetConferenceModeFailure(api: SipVccsConferenceApi?, e: VccsConference.OnSetConferenceModeFailure?) = with(SipVccsConferenceApiImpl) {
        reactToCompletableError(e, setConferenceModeFailureHandler)
        0
    }
}
