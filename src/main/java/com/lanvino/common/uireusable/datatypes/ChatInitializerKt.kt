/*
 * Maps a chat type to a participant type: SMS_API gives SMSAPI, types that isXmpp accepts give
 * XMPP, and all others fall back to SIP.
 */
@file:JvmName("ChatInitializerKt")

package com.lanvino.common.uireusable.datatypes

import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.isXmpp
import com.lanvino.common.util.im.Participant

fun ChatType.getParticipantType () = when {
    this === ChatType.SMS_API -> Participant.EParticipantType.SMSAPI
    this.isXmpp() -> Participant.EParticipantType.XMPP
    else -> Participant.EParticipantType.SIP
}
