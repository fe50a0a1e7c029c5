/*
 * Consumer that removes from the XmppChatApi chat cache each entry whose conversation id matches
 * an XMPP chat in the list. It ignores other chat types.
 */
package com.lanvino.common.controller.im.xmpp

import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatType

import io.reactivex.functions.Consumer

private class ChatDataRemover(private val api: XmppChatApi) : Consumer<List<ChatData>> {
    override fun accept(chats: List<ChatData>) {
        chats.filter { chatData -> chatData.type == ChatType.XMPP }
                .forEach { chatData -> api.mXmppChatCache.removeByConversationId(chatData.id) }
    }
}
