/*
 * Walks the view's text word by word and colours, in each word, the prefix matched by the longest
 * query token. The text is then replaced by a spannable copy.
 */
package com.lanvino.common.ui.util

import android.support.annotation.ColorInt
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import java.util.Locale

/**
 * Shows in the given colour the starts of a contact name's words that the query words match.
 */
class ContactsSearchQueryColorizer(@ColorInt private val color: Int) {

    /**
     * @param queryTokens the lower case query words (see FilterQueryMatcher.queryTokens)
     */
    fun colorizeContactQuerySearch(textView: TextView, queryTokens: List<String>) {
        val text = textView.text?.toString() ?: return
        val spannable = SpannableString(text)
        // Lowercased to compare with the lower case tokens; offsets found here are applied to the
        // original text.
        val lowerText = text.lowercase(Locale.getDefault())
        var wordStart = 0
        while (wordStart < lowerText.length) {
            // Skips whitespace. After trailing whitespace this reaches the end, and the empty word
            // below matches nothing.
            while (wordStart < lowerText.length && lowerText[wordStart].isWhitespace()) wordStart++
            var wordEnd = wordStart
            while (wordEnd < lowerText.length && !lowerText[wordEnd].isWhitespace()) wordEnd++
            val word = lowerText.substring(wordStart, wordEnd)
            // The longest prefix wins: for "Maria" with tokens "m" and "mar", the first three
            // letters are coloured. A token matches only at a word's start, and empty tokens are
            // dropped because every word starts with them.
            val longest = queryTokens.filter { it.isNotEmpty() && word.startsWith(it) }.maxByOrNull { it.length }
            if (longest != null) {
                spannable.setSpan(ForegroundColorSpan(color), wordStart, wordStart + longest.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            wordStart = wordEnd
        }
        textView.text = spannable
    }
}
