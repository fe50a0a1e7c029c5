/*
 * Mutable record of one joined room, defaulting to an invalid Jid, empty strings and zero times.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid

data class JoinedRoomData(
    var roomJid: Jid = InvalidJid(),
    var roomCreator: String = "",
    var joinTime: Long = 0L,
    var lastViewed: Long = 0L,
    var lastViewedMsgId: String = "",
    var roomName: String = "",
    val undefinedElements: HashMap<String, String> = hashMapOf()
) {
    /**
     * Compares only userAtDomain, so Jids differing elsewhere still match.
     */
    fun hasSameChatKey(chatKey: Jid): Boolean = roomJid.userAtDomain == chatKey.userAtDomain
}
