/*
 * Consumer that writes the id of each XMPP chat in the list into the XmppChatApi chat cache, keyed
 * by remote address and account. It skips chats of other types.
 */
package com.lanvino.common.controller.im.xmpp

import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatType

import io.reactivex.functions.Consumer

private class ChatDataIdUpdater(private val api: XmppChatApi) : Consumer<List<ChatData>> {
    override fun accept(chats: List<ChatData>) {
        chats.filter { chatData -> chatData.type == ChatType.XMPP }
                .forEach { chatData -> api.mXmppChatCache.updateConversationId(chatData.remoteAddress, chatData.accountId, chatData.id) }
    }
}
