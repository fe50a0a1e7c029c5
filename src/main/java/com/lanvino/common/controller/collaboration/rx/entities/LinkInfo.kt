/*
 * Parses a conference link twice: once by the SDK for the web socket and subscription code, and
 * once by Android's Uri for host, port and group.
 */
package com.lanvino.common.controller.collaboration.rx.entities

import android.net.Uri
import com.rendator.sdk.SipVccsAccountApi

/**
 * A conference link as the user gave it (scheme://server[:port]/group/code) and what the SDK made
 * of it: the web socket to connect to and the conference's subscription code.
 */
class LinkInfo(val original: String, crackResult: SipVccsAccountApi.CrackVCCSURLResult) {

    val webSocketUrl: String = crackResult.outWebSocketURL
    val conferenceCode: String = crackResult.outSubscriptionCode

    private val uri: Uri = Uri.parse(original)
    val serverName: String = uri.host ?: ""
    /**
     * -1 when the link has no port.
     */
    val portNumber: Int = uri.port
    /**
     * The second-to-last path segment, so /g/c gives g; fewer than two segments give an empty
     * string.
     */
    val groupName: String = uri.pathSegments.let { if (it.size > 1) it[it.size - 2] else "" }
}
