/*
 * Holds the outcome of chat parsing with every field null by default; parsed is true once any one
 * field is set, so all null means nothing resolved.
 */
package com.lanvino.common.uireusable.datatypes

import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

data class ChatParserResult(
        val chatRoom: ChatRoom? = null,
        val imConversationData: ImConversationData? = null,
        val chatData: ChatData? = null


) {
    val parsed: Boolean
        get() = chatRoom != null || imConversationData != null || chatData != null
}
