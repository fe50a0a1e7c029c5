package com.lanvino.common.controller.collaboration.rx.exceptions

/**
 * Failure of a collaboration conference action.
 *
 *
 * Carries the account and conference it concerns together with the reason.
 */
data class CollabConferenceFailure(
    val accountId: Int,
    val conferenceId: Int,
    val failureReason: String
) : Exception(failureReason)
