/*
 * Completes or fails a network recording request from SDK callbacks. A set-conference-mode failure
 * is reported with SetNetworkRecordingModeFailure. A conference list update is accepted as success
 * only after the block below checks that it belongs to this listener's account.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerCompletable
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

internal class SetNetworkRecordingCompletableListener(override val accountId: Int,
                                                      override val conferenceId: Int,
                                                      listenerAccountId: Int,
                                                      listenerConferenceId: Int) : ConferenceListenerCompletable(listenerAccountId, listenerConferenceId) {

    override fun onSetConferenceModeFailure(api: SipVccsConferenceApi?, error: VccsConference.OnSetConferenceModeFailure?): Int {
        reactToCompletableError(error, SetNetworkRecordingModeFailure)
        return 0
    }

    override fun onConferenceListUpdated(api: SipVccsConferenceApi?, event: VccsConference.OnConferenceListUpdated?): Int {
        reactToCompletableSuccess(event, "Network recording event is missing") {
            // The check compares against accountId, the constructor's own account, not
            // listenerAccountId passed to the base class. A null event or an update for another
            // account makes the block throw instead of returning normally.
            if (event == null || accountId != event.vccsAccountHandle)
                throw IllegalArgumentException("Invalid account ID")
        }
        return 0
    }
}
