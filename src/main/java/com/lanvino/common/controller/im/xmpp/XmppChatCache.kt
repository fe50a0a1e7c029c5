/*
 * Caches XmppChatInfo records in memory, one per XmppChat, linking each chat to its remote
 * address, XmppAccount and the account's userAtDomain. Lookups scan the list by chat, by account
 * plus buddy, or by conversation id. A chat is added with an invalid id, and updateConversationId
 * must run before lookups by conversation id can find it.
 */
package com.lanvino.common.controller.im.xmpp

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.chatroom.userAtDomain
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppChat

class XmppChatCache {
    private val mXmppChatInfos = mutableListOf<XmppChatInfo>()
    fun addXmppChat(xmppAccount: XmppAccount, remoteAddress: String, xmppChat: XmppChat, account: Account) {
        // A chat already in the cache is not added again, so the first address and account given
        // for it stay.
        if (!isContaining(xmppChat)) {
            mXmppChatInfos.add(XmppChatInfo(xmppChat, remoteAddress, xmppAccount, account.userAtDomain))
        }
    }

    fun isContaining(chat: XmppChat) = mXmppChatInfos.any { it.xmppChat == chat }

    fun getXmppChat(account: XmppAccount, buddy: String) = mXmppChatInfos.firstOrNull {
        it.xmppAccount == account && it.buddy == buddy
    }?.xmppChat

    /**
     * Only the first entry matching both address and account id is changed; with no match the call
     * does nothing.
     */
    fun updateConversationId(remoteAddress: String, accountId: String, conversationId: Long) {
        mXmppChatInfos.firstOrNull {
            it.buddy == remoteAddress && it.accountId == accountId
        }?.conversationId = conversationId
    }

    fun isContaining(account: XmppAccount, buddy: String) = mXmppChatInfos.any {
        it.xmppAccount == account && it.buddy == buddy
    }

    fun remove(xmppChat: XmppChat)
    = mXmppChatInfos
        .firstOrNull { it.xmppChat == xmppChat }
        ?.let {
            mXmppChatInfos.remove(it)
            true
        } ?: false

    /**
     * Unlike remove, this also ends the chat before dropping its entry.
     */
    fun removeByConversationId(conversationId: Long): Boolean {
        getInfo(conversationId)?.let { info ->
            info.xmppChat?.end()
            mXmppChatInfos.remove(info)
            return true
        }
        return false
    }

    fun clear() = mXmppChatInfos.clear()

    fun getConversationId(xmppChat: XmppChat): Long {
        val info = mXmppChatInfos.firstOrNull { it.xmppChat == xmppChat }
        return info?.conversationId ?: XmppChatInfo.INVALID_CONVERSATION_ID
    }

    fun getXmppChat(conversationId: Long) = getInfo(conversationId)?.xmppChat
    fun getInfo(conversationId: Long)
    = mXmppChatInfos.firstOrNull { it.conversationId == conversationId }

    fun getXmppChatInfo(xmppChat: XmppChat) = mXmppChatInfos.firstOrNull { it.xmppChat == xmppChat }

    fun clear(xmppAccount: XmppAccount) {
        mXmppChatInfos.removeAll{ it.xmppAccount == xmppAccount }
    }

}
