package com.lanvino.common.controller.collaboration.rx.entities

/**
 * What a subscription to a conference bridge asks of the collaboration server.
 */
data class SubscriptionRequest(
        val accountId: Int,
        val conferenceCode: String?,
        val capabilities: Int,
        val applicationId: String,
        val pinCode: String,
        val bridgeNumber: String?,
        val subscriptionCode: String,
        val sipAddress: String,
        val participantType: Int,
        val protocolVersion: Int,
        val xmppUsername: String?)
