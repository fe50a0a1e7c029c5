/*
 * A sealed hierarchy of chat-text pieces, each exposing display text; the mention variants
 * separate another buddy from the local user.
 */
package com.lanvino.common.controller.im.adapter

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

sealed class PlainTextOrMentionChunk(open val text: String) {
    data class PlainText(override val text: String) : PlainTextOrMentionChunk(text)

    data class HardcodedMention(override val text: String) : PlainTextOrMentionChunk(text)

    /**
     * Keeps both text and originalText with the mentioned XmppBuddy, so the shown string may
     * differ from its source.
     */
    data class BuddyNotSelfMention(
        override val text: String,
        val originalText: String,
        val buddy: XmppBuddy
    ) : PlainTextOrMentionChunk(text)

    data class SelfMention(
        override val text: String,
        val originalText: String,
        val self: XmppBuddy
    ) : PlainTextOrMentionChunk(text)
}
