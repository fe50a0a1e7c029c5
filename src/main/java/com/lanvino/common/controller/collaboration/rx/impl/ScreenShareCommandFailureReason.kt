/*
 * Pulls the participant failure reason text out of a screen share command failure, callable as a
 * function.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.rendator.sdk.pb.VccsConference

object ScreenShareCommandFailureReason : (VccsConference.OnScreenShareCommandFailure) -> String {


    override fun invoke(failure: VccsConference.OnScreenShareCommandFailure): String {
        return failure.vccsConferenceParticipantFailureReason
    }
}
