/*
 * Exception carrying the account and conference ids a failed request was about, built either with
 * a message or around a cause.
 */
package com.lanvino.common.controller.collaboration.rx.exceptions

/**
 * A conference request that could not be made or whose answer did not come as expected.
 */
class CollabConferenceException : Exception {

    val accountId: Int
    val conferenceId: Int

    constructor(accountId: Int, conferenceId: Int, message: String) : super(message) {
        this.accountId = accountId
        this.conferenceId = conferenceId
    }

    /**
     * Exception(Throwable) takes its message from the cause's toString.
     */
    constructor(accountId: Int, conferenceId: Int, cause: Exception) : super(cause) {
        this.accountId = accountId
        this.conferenceId = conferenceId
    }
}
