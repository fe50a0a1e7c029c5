/*
 * Bridges the SDK's connection info callbacks into one reactive result for a single account.
 * Success yields an EventHolder of the connection info event, and failure yields an error built
 * with the failure's own reason getter. Unlike the config listener, no conference id is fixed when
 * this listener is built.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerSingle
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference.ConferenceConnectionInfoEvent
import com.rendator.sdk.pb.VccsConference.OnConferenceConnectionInfo
import com.rendator.sdk.pb.VccsConference.OnConferenceConnectionInfoFailure

internal class ConferenceConnectionInfoSingleListener(
    override val accountId: Int,
    listenerAccountId: Int,
    listenerConferenceId: Int,
) : ConferenceListenerSingle<EventHolder<ConferenceConnectionInfoEvent>>(listenerAccountId, listenerConferenceId) {

    override fun onConferenceConnectionInfo(eventSource: SipVccsConferenceApi?, event: OnConferenceConnectionInfo?): Int {
        // The conference id in the holder comes from the event's vccsConferenceHandle, so it is
        // whichever conference the SDK reported for this connection info.
        reactToSingleSuccess(event, "Conference connection event is missing") { EventHolder(accountId, it.vccsConferenceHandle, it.conferenceConnectionInfoEvent) }
        return 0
    }

    override fun onConferenceConnectionInfoFailure(eventSource: SipVccsConferenceApi?, error: OnConferenceConnectionInfoFailure?): Int {
        reactToSingleError(error, OnConferenceConnectionInfoFailure::getOnConferenceConnectionInfoFailureReason)
        return 0
    }
}
