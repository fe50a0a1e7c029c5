package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message

/**
 * Identifies a chat across the tables: its row id together with its type.
 */
data class ChatId(val dbId: Long, val type: ChatType) {
    companion object {
        private val INVALID = ChatId(-1, ChatType.INVALID)

        fun getInvalidChatID(): ChatId = INVALID
    }
}

/** The chat a message belongs to. */
fun Message.getChatId(): ChatId = ChatId(chatId, chatType)
