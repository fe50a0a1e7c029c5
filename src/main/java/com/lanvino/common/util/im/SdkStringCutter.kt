/*
 * Limits and splits text for the SDK, all through cutIndex, which picks a cut point that never
 * separates a surrogate pair.
 */
package com.lanvino.common.util.im

import android.text.Editable

/**
 * Cuts text to the lengths the SDK accepts, never between the two halves of a surrogate pair, so
 * no character is broken.
 */
object SdkStringCutter {

    /** The text, cut to at most [maxLength] chars. */
    fun truncate(text: String, maxLength: Int): String = text.substring(0, cutIndex(text, maxLength))

    /** Cuts the editable in place to at most [maxLength] chars. */
    fun truncate(text: Editable, maxLength: Int) {
        val end = cutIndex(text, maxLength)
        if (end < text.length) {
            text.delete(end, text.length)
        }
    }

    /** The text in consecutive parts of at most [maxSize] chars each; none for empty text. */
    fun splitWithMaxSize(text: String, maxSize: Int): List<String> {
        val parts = ArrayList<String>()
        var rest = text
        while (rest.isNotEmpty()) {
            // When no cut point above zero exists (maxSize 1 with a pair first, or maxSize 0), up
            // to two chars are taken so the loop always advances. Such a part can exceed maxSize.
            val end = cutIndex(rest, maxSize).takeIf { it > 0 } ?: minOf(2, rest.length)
            parts.add(rest.substring(0, end))
            rest = rest.substring(end)
        }
        return parts
    }

    private fun cutIndex(text: CharSequence, maxLength: Int): Int {
        if (text.length <= maxLength) {
            return text.length
        }
        // Example: "ab" followed by a pair at indices 2 and 3, with maxLength 3. Index 2 is a high
        // surrogate, so the cut is at 2 and the result has two chars.
        return if (maxLength > 0 && Character.isHighSurrogate(text[maxLength - 1])) maxLength - 1 else maxLength
    }
}
