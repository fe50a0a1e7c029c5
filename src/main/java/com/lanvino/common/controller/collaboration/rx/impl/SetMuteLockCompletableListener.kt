/*
 * Completes or fails a mute lock request from SDK callbacks. A set-conference-mode failure goes to
 * the base class error path with SetMuteLockModeFailure. A conference list update goes to the
 * success path, together with a MuteLockConferenceListUpdated built from this listener and the
 * event. lock is public, so it can be read from the listener passed in.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerCompletable
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference

internal class SetMuteLockCompletableListener(private val impl: SipVccsConferenceApiImpl, override val accountId: Int, override val conferenceId: Int, val lock: Boolean,
                                              listenerAccountId: Int, listenerConferenceId: Int) : ConferenceListenerCompletable(listenerAccountId, listenerConferenceId) {

    override fun onSetConferenceModeFailure(api: SipVccsConferenceApi?, error: VccsConference.OnSetConferenceModeFailure?): Int {
        reactToCompletableError(error, SetMuteLockModeFailure)
        return 0
    }

    /**
     * The missing-event message is passed along for the case where the SDK delivers a null event.
     */
    override fun onConferenceListUpdated(api: SipVccsConferenceApi?, event: VccsConference.OnConferenceListUpdated?): Int {
        reactToCompletableSuccess(event, "Mute lock event is missing", MuteLockConferenceListUpdated(this@SetMuteLockCompletableListener, event))
        return 0
    }
}
