/*
 * Collects the conference list for one account as a single reactive result. From a list updated
 * event it takes every change entry, keeps those that carry conference details, and wraps the
 * resulting list with accountId and the inherited conferenceId. A query failure is reported
 * through its reason getter.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerSingle
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference.ConferenceDetails
import com.rendator.sdk.pb.VccsConference.OnConferenceListUpdated
import com.rendator.sdk.pb.VccsConference.OnQueryConferenceListFailure

internal class ConferenceListSingleListener(
    override val accountId: Int,
    listenerAccountId: Int,
    listenerConferenceId: Int,
) : ConferenceListenerSingle<EventHolder<List<ConferenceDetails>>>(listenerAccountId, listenerConferenceId) {

    override fun onConferenceListUpdated(eventSource: SipVccsConferenceApi?, event: OnConferenceListUpdated?): Int {
        reactToSingleSuccess(event, "Query list event is missing") {
            val conferenceListUpdatedEvent = it.conferenceListUpdatedEvent
            val conferenceListChange = conferenceListUpdatedEvent.conferenceListChange
            // Entries with null conferenceDetails are dropped, so three changes with one lacking
            // details give a two-item list. If none remain, the list is empty rather than an
            // error.
            val details = conferenceListChange.filter { change -> change.conferenceDetails != null }.map { change -> change.conferenceDetails }
            EventHolder(accountId, conferenceId, details)
        }
        return 0
    }

    override fun onQueryConferenceListFailure(eventSource: SipVccsConferenceApi?, error: OnQueryConferenceListFailure?): Int {
        reactToSingleError(error, OnQueryConferenceListFailure::getOnQueryConferenceListFailureReason)
        return 0
    }
}
