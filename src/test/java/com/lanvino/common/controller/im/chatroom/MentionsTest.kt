/*
 * Robolectric tests of MentionsFinder and MentionsSpanner. Mentions are extracted from plain text
 * only where '@' starts a word and is followed by a name. A mention is spanned over display text
 * while keeping the wire text separately, with its colour span recorded alongside it.
 */
package com.lanvino.common.controller.im.chatroom

import android.app.Application
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A member's mention is found in a message only where it starts a word, and is spanned with its wire text. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MentionsTest {

    @Test
    fun mentionOfMemberIsFoundAndSpanned() {
        // The '@' inside the mail address is skipped, and mentions come back in text order.
        assertEquals(listOf("@ann", "@all"), MentionsFinder.findMentions("hi @ann mail bob@example.org @all"))

        val text = SpannableStringBuilder("hi Ann Smith ")
        // Spans offsets 3 to 12, covering "Ann Smith". The display text differs from the wire text
        // kept in the span.
        MentionsSpanner.setSpans(text, Color.BLUE, 3, 12, "@ann")
        val info = text.getSpans(0, text.length, MentionsSpanner.MentionInfo::class.java).single()
        assertEquals("@ann", info.wireText)
        assertEquals(3, text.getSpanStart(info))
        // The length comes from the span range, 12 - 3 = 9, not from the length of "@ann".
        assertEquals(9, info.length)
        val color = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        assertEquals(Color.BLUE, color.foregroundColor)
        // The colour span added with the mention is recorded in the MentionInfo, so both can be
        // handled together.
        assertEquals(listOf<Any>(color), info.otherSpans)
    }

    @Test
    fun atInsideWordOrAloneIsNoMention() {
        // An '@' inside a word and an '@' followed by a space both yield no mention.
        assertEquals(emptyList<String>(), MentionsFinder.findMentions("bob@example.org @ x"))
        assertEquals(true, MentionsFinder.isMentionDelimiter(' '))
        assertEquals(false, MentionsFinder.isMentionDelimiter('@'))
    }
}
