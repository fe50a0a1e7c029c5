/*
 * Turns the SDK's one-shot conference config query callbacks into a single reactive result. On
 * success the config event is wrapped in an EventHolder tagged with this listener's accountId and
 * conferenceId. On failure the error goes to reactToSingleError together with
 * ConferenceConfigFailureReason.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerSingle
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference.ConferenceConfigEvent
import com.rendator.sdk.pb.VccsConference.OnQueryConferenceConfig
import com.rendator.sdk.pb.VccsConference.OnQueryConferenceConfigFailure

internal class ConferenceConfigSingleListener(
    override val accountId: Int,
    override val conferenceId: Int,
    listenerAccountId: Int,
    listenerConferenceId: Int,
) : ConferenceListenerSingle<EventHolder<ConferenceConfigEvent>>(listenerAccountId, listenerConferenceId) {

    override fun onQueryConferenceConfig(eventSource: SipVccsConferenceApi?, event: OnQueryConferenceConfig?): Int {
        // The holder carries the accountId and conferenceId given to the constructor, not the
        // listener ids handed to the base class.
        reactToSingleSuccess(event, "Fetch conference config event is missing") { EventHolder(accountId, conferenceId, it.conferenceConfigEvent) }
        return 0
    }

    override fun onQueryConferenceConfigFailure(eventSource: SipVccsConferenceApi?, error: OnQueryConferenceConfigFailure?): Int {
        reactToSingleError(error, ConferenceConfigFailureReason)
        return 0
    }
}
