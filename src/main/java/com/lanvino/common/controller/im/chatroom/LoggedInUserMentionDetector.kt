/*
 * A stateless check run over the mentions MentionsFinder extracts, so only an "@" at the start of
 * the text or after whitespace can count.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message

/**
 * Tells whether a room message mentions the user logged in to the room's account, by name
 * ("@user" of the account's user@domain) or by a mention meant for every member.
 */
object LoggedInUserMentionDetector {

    fun isLoggedInUserMentioned(message: Message, chatRoom: ChatRoom): Boolean {
        // Built from the room's accountId; case is ignored below, so "@ANN" matches when
        // getUsernameFromAddress gives "ann".
        val ownMention = "@" + ImpsUtils.getUsernameFromAddress(chatRoom.accountId)
        return MentionsFinder.findMentions(message.text).any { mention ->
            mention.equals(ownMention, ignoreCase = true) ||
                    WellKnowMention.values().any { it.atText.equals(mention, ignoreCase = true) }
        }
    }
}
