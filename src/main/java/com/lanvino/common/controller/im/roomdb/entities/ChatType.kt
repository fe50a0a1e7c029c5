package com.lanvino.common.controller.im.roomdb.entities

/**
 * typeId is the value stored in the database, so existing ids must never be renumbered; group
 * types use 11 and up.
 */
enum class ChatType(var typeId: Int) {

    /**
     * Chat with XMPP server directly.
     */
    XMPP(1),

    /**
     * Chat with SIP server directly.
     */
    SIP(2),

    /**
     * Chat with carrier SMS.
     */
    SMS(3),

    /**
     * 1on1 IM with SMS API.
     */
    SMS_API(4),

    /**
     * Group chat with XMPP server.
     */
    GROUPCHAT_XMPP(11),

    /**
     * Group chat with SIP server.
     */
    GROUPCHAT_SIP(12),

    /**
     * Group chat with SMS (a.k.a MMS).
     */
    GROUPCHAT_SMS(13),

    /**
     * Group chat with XMPP server using collaboration.
     */
    GROUPCHAT_COLLAB(14),

    /**
     * Counted neither as IM nor as group chat by the ChatType helpers, yet it maps to an Xmpp
     * account.
     */
    CHAT_ROOM(-10),

    /**
     * Invalid chat.
     */
    INVALID(-1)
}
