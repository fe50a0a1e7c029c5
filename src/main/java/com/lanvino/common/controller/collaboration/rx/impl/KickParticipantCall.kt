/*
 * Packages a kick participant request as a function applied to a SipVccsConferenceApi.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.util.Log
import com.rendator.sdk.SipVccsConferenceApi

internal class KickParticipantCall(private val participantId: Int, private val accountId: Int, private val conferenceId: Int) : (SipVccsConferenceApi) -> Int {

    override fun invoke(api: SipVccsConferenceApi): Int {
        Log.d("SipVccsConferenceApiImpl", "Kicking participant: $participantId")
        // The SDK takes account, then conference, then participant, and its return code passes
        // through unchanged.
        return api.KickParticipant(accountId, conferenceId, participantId)
    }
}
