/*
 * Holds one cached chat with its remote address, account and account id, plus its conversation id
 * and a flag for whether database saving has begun.
 */
package com.lanvino.common.controller.im.xmpp

import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppChat

class XmppChatInfo(xmppChat : XmppChat, buddy : String, xmppAccount: XmppAccount, accountId: String ) {

    fun dbSavinginitiated() {
        this.isDbSavingInitiated = true
    }

    companion object {
        val INVALID_CONVERSATION_ID = -1L
    }

    var xmppAccount: XmppAccount
    var accountId: String

    var isDbSavingInitiated = false
        private set

    var xmppChat: XmppChat? = null
    var buddy: String? = null

    var conversationId : Long = INVALID_CONVERSATION_ID
    get() = field
    set(value) {
        field = value
        // Any new conversation id clears the flag, so saving must be marked again for it.
        isDbSavingInitiated = false
    }

    init {
        this.xmppChat = xmppChat
        this.buddy = buddy
        this.xmppAccount = xmppAccount
        this.accountId = accountId
    }
}
