/*
 * processMentions splits the text into plain and mention chunks and checks each mention against
 * the well-known mentions, then the user's own infos, then all buddies. It appends the chunks to a
 * SpannableStringBuilder with their spans. integrateWithTextView supplies the movement method that
 * lets ClickableSpan taps reach MentionClickableSpan.onClick.
 */
package com.lanvino.common.controller.im.adapter

import android.content.Context
import android.support.annotation.ColorInt
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.MentionsFinder
import com.lanvino.common.controller.im.chatroom.WellKnowMention
import com.lanvino.common.controller.im.roomdb.entities.ChatType

/**
 * Shows the mentions of a chat room message: "@user" of a buddy becomes "@display name", coloured
 * and tappable (own mentions go to the self handler), mentions meant for every member are coloured.
 */
class ImListAdapterMentionsHelper(private val xmppBuddies: XmppBuddies) {

    /**
     * Outside chat rooms the text is returned unchanged with no spans; in rooms every chunk is
     * appended in order, so the result holds all of the text with some mentions rewritten.
     */
    fun processMentions(messageText: String, @ColorInt spanForeColor: Int, isChatRoom: Boolean,
                        onBuddyClicked: (XmppBuddy) -> Unit, onSelfClicked: (XmppBuddy) -> Unit): CharSequence {
        if (!isChatRoom) {
            return messageText
        }
        val result = SpannableStringBuilder()
        for (chunk in splitIntoChunks(messageText)) {
            // Span bounds come from the builder, not the message, since a buddy mention can be
            // shown longer than it was typed: "@ann" shown as "@Ann Lee" moves every later chunk
            // by four characters.
            val start = result.length
            result.append(chunk.text)
            val end = result.length
            when (chunk) {
                is PlainTextOrMentionChunk.PlainText -> Unit
                is PlainTextOrMentionChunk.HardcodedMention ->
                    result.setSpan(ForegroundColorSpan(spanForeColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                is PlainTextOrMentionChunk.BuddyNotSelfMention -> {
                    result.setSpan(MentionClickableSpan(chunk.buddy, onBuddyClicked), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    result.setSpan(ForegroundColorSpan(spanForeColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                is PlainTextOrMentionChunk.SelfMention -> {
                    result.setSpan(MentionClickableSpan(chunk.self, onSelfClicked), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    result.setSpan(ForegroundColorSpan(spanForeColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return result
    }

    /**
     * Lets the mentions shown in a chat room's text view be tapped.
     */
    fun integrateWithTextView(context: Context, chatType: ChatType, chatId: Long, textView: TextView?,
                              events: IDataProviderEvents) {
        // Without LinkMovementMethod a ClickableSpan never receives onClick; null views and other
        // chat types are left as they are.
        if (textView != null && chatType == ChatType.CHAT_ROOM) {
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun splitIntoChunks(messageText: String): List<PlainTextOrMentionChunk> {
        val chunks = mutableListOf<PlainTextOrMentionChunk>()
        var position = 0
        for (mention in MentionsFinder.findMentions(messageText)) {
            var start = messageText.indexOf(mention, position)
            // Skips occurrences not preceded by a delimiter, such as "@ann" inside "x@ann", so the
            // chunk lands where MentionsFinder found it.
            while (start > 0 && !MentionsFinder.isMentionDelimiter(messageText[start - 1])) {
                start = messageText.indexOf(mention, start + 1)
            }
            if (start > position) {
                chunks.add(PlainTextOrMentionChunk.PlainText(messageText.substring(position, start)))
            }
            chunks.add(toChunk(mention))
            position = start + mention.length
        }
        if (position < messageText.length) {
            chunks.add(PlainTextOrMentionChunk.PlainText(messageText.substring(position)))
        }
        return chunks
    }

    private fun toChunk(mention: String): PlainTextOrMentionChunk {
        // Well-known mentions are checked first and case-insensitively, so "@ALL" stays a
        // coloured, non-tappable mention even if some buddy's user part is all.
        if (WellKnowMention.values().any { it.atText.equals(mention, ignoreCase = true) }) {
            return PlainTextOrMentionChunk.HardcodedMention(mention)
        }
        // Own infos are tried before buddies, so a match there gets the self click handler; a
        // mention nobody matches falls through as plain text.
        val self = xmppBuddies.getSelfInfos().firstOrNull { isMentionOf(mention, it) }
        if (self != null) {
            return PlainTextOrMentionChunk.SelfMention(shownText(mention, self), mention, self)
        }
        val buddy = xmppBuddies.allBuddies.firstOrNull { isMentionOf(mention, it) }
        if (buddy != null) {
            return PlainTextOrMentionChunk.BuddyNotSelfMention(shownText(mention, buddy), mention, buddy)
        }
        return PlainTextOrMentionChunk.PlainText(mention)
    }

    /**
     * Case-insensitive match of the mention against "@" plus what ImpsUtils.getUsernameFromAddress
     * returns for the buddy's address.
     */
    private fun isMentionOf(mention: String, buddy: XmppBuddy): Boolean =
            mention.equals("@" + ImpsUtils.getUsernameFromAddress(buddy.imAddress), ignoreCase = true)

    private fun shownText(mention: String, buddy: XmppBuddy): String =
            if (buddy.displayName.isNullOrBlank()) mention else "@" + buddy.displayName

    private class MentionClickableSpan(private val buddy: XmppBuddy,
                                       private val onClicked: (XmppBuddy) -> Unit) : ClickableSpan() {
        /**
         * Hands back the buddy captured when the text was built.
         */
        override fun onClick(widget: View) {
            onClicked(buddy)
        }
    }

    companion object {
        /** The span types processMentions sets, to be kept when links are added to the text. */
        val spanTypesUsed: Collection<Class<*>> = listOf(MentionClickableSpan::class.java, ForegroundColorSpan::class.java)
    }
}
