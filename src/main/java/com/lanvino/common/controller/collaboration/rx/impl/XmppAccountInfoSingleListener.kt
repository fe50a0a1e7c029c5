/*
 * Delivers XMPP account info for a conference as a single reactive result. A success callback
 * wraps the xmppAccountInfoEvent field in an EventHolder with the constructor's accountId and
 * conferenceId. A failure callback hands its reason getter to reactToSingleError.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerSingle
import com.rendator.sdk.SipVccsConferenceApi
import com.rendator.sdk.pb.VccsConference.OnXMPPAccountInfo
import com.rendator.sdk.pb.VccsConference.OnXMPPAccountInfoFailure
import com.rendator.sdk.pb.VccsConference.XMPPAccountInfoEvent

internal class XmppAccountInfoSingleListener(
    override val accountId: Int,
    override val conferenceId: Int,
    listenerAccountId: Int,
    listenerConferenceId: Int,
) : ConferenceListenerSingle<EventHolder<XMPPAccountInfoEvent>>(listenerAccountId, listenerConferenceId) {

    override fun onXMPPAccountInfo(eventSource: SipVccsConferenceApi?, event: OnXMPPAccountInfo?): Int {
        // The payload is the nested event, not the OnXMPPAccountInfo wrapper, and the string
        // passed in describes a missing event.
        reactToSingleSuccess(event, "XMPP account info event is missing") { EventHolder(accountId, conferenceId, it.xmppAccountInfoEvent) }
        return 0
    }

    override fun onXMPPAccountInfoFailure(eventSource: SipVccsConferenceApi?, error: OnXMPPAccountInfoFailure?): Int {
        reactToSingleError(error, OnXMPPAccountInfoFailure::getOnXMPPAccountInfoFailureReason)
        return 0
    }
}
