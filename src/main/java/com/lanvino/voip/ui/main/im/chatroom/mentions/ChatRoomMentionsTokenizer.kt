/*
 * Gives MultiAutoCompleteTextView the bounds of the mention being typed and the text that replaces
 * it once a suggestion is chosen; MentionsFinder decides which characters are delimiters.
 */
package com.lanvino.voip.ui.main.im.chatroom.mentions

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.widget.MultiAutoCompleteTextView
import com.lanvino.common.controller.im.chatroom.MentionsFinder

/**
 * Splits a message into mention tokens for the members suggestions: a token runs from an "@" at
 * the start of the text or after a delimiter up to the cursor (display names may hold spaces), and
 * a chosen mention is followed by a space.
 */
class ChatRoomMentionsTokenizer : MultiAutoCompleteTextView.Tokenizer {

    override fun findTokenStart(text: CharSequence, cursor: Int): Int {
        // Scans back from the character before the cursor without stopping at delimiters; for
        // "@Ann" with the cursor at 4, it reaches index 0 and returns 0.
        var i = cursor - 1
        while (i >= 0) {
            if (text[i] == '@' && (i == 0 || MentionsFinder.isMentionDelimiter(text[i - 1]))) {
                return i
            }
            i--
        }
        // No mention before the cursor: an empty token, so nothing is suggested.
        return cursor
    }

    /**
     * Runs forward from the cursor to the first delimiter, or to the text's length when none
     * follows.
     */
    override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
        var i = cursor
        while (i < text.length && !MentionsFinder.isMentionDelimiter(text[i])) {
            i++
        }
        return i
    }

    override fun terminateToken(text: CharSequence): CharSequence {
        // A choice that already ends in a delimiter is kept as is; otherwise one space is added,
        // so "@Ann" becomes "@Ann " and an empty choice becomes a single space.
        if (text.isNotEmpty() && MentionsFinder.isMentionDelimiter(text[text.length - 1])) {
            return text
        }
        if (text is Spanned) {
            // Keeps the mention spans on the chosen text.
            val terminated = SpannableString("$text ")
            TextUtils.copySpansFrom(text, 0, text.length, Any::class.java, terminated, 0)
            return terminated
        }
        return "$text "
    }
}
