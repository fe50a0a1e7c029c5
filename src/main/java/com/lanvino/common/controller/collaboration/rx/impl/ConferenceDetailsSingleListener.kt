/*
 * Answers a single query for one conference's details by listening for a conference list update.
 * The success path hands the update to ConferenceDetailsListUpdatedMapper, which is given this
 * listener itself. The failure path reports the list query's failure reason.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerSingle
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference.ConferenceDetails
import com.rendator.sdk.pb.VccsConference.OnConferenceListUpdated
import com.rendator.sdk.pb.VccsConference.OnQueryConferenceListFailure

internal class ConferenceDetailsSingleListener(
    private val impl: SipVccsConferenceApiImpl,
    override val conferenceId: Int,
    override val accountId: Int,
    listenerAccountId: Int,
    listenerConferenceId: Int,
) : ConferenceListenerSingle<EventHolder<ConferenceDetails>>(listenerAccountId, listenerConferenceId) {

    override fun onConferenceListUpdated(eventSource: SipVccsConferenceApi?, event: OnConferenceListUpdated?): Int {
        // Mapping is delegated rather than done inline, and the mapper receives this listener,
        // whose accountId and conferenceId are the ones passed to the constructor.
        reactToSingleSuccess(event, "Query conference details event is missing", ConferenceDetailsListUpdatedMapper(this))
        return 0
    }

    override fun onQueryConferenceListFailure(eventSource: SipVccsConferenceApi?, error: OnQueryConferenceListFailure?): Int {
        reactToSingleError(error, OnQueryConferenceListFailure::getOnQueryConferenceListFailureReason)
        return 0
    }
}
