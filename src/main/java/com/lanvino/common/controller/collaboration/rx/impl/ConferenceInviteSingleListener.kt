/*
 * Produces a single reactive result for a conference invite query. The whole
 * OnQueryConferenceInvite event, not a field of it, is wrapped in an EventHolder with the
 * constructor's accountId and conferenceId. A failure callback is turned into an error through
 * reactToSingleError.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerSingle
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference.OnQueryConferenceInvite
import com.rendator.sdk.pb.VccsConference.OnQueryConferenceInviteFailure

internal class ConferenceInviteSingleListener(
    override val accountId: Int,
    override val conferenceId: Int,
    listenerAccountId: Int,
    listenerConferenceId: Int,
) : ConferenceListenerSingle<EventHolder<OnQueryConferenceInvite>>(listenerAccountId, listenerConferenceId) {

    override fun onQueryConferenceInvite(eventSource: SipVccsConferenceApi?, event: OnQueryConferenceInvite?): Int {
        // Subscribers receive the raw SDK invite message as the holder's payload.
        reactToSingleSuccess(event, "Conference invite event is missing") { EventHolder(accountId, conferenceId, it) }
        // The outcome reaches the caller through the reactive single, not through this return
        // value, which is 0 on every path.
        return 0
    }

    override fun onQueryConferenceInviteFailure(eventSource: SipVccsConferenceApi?, error: OnQueryConferenceInviteFailure?): Int {
        reactToSingleError(error, OnQueryConferenceInviteFailure::getOnXMPPAccountInfoFailureReason)
        return 0
    }
}
