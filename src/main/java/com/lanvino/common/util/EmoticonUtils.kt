/*
 * Splits the text into runs of non-white-space characters and copies the white space between them
 * unchanged. A run is swapped only when it equals a key of the map exactly.
 */
package com.lanvino.common.util

/**
 * Turns text emoticons such as ":)" into the Unicode emoji they stand for.
 */
object EmoticonUtils {

    /**
     * Keys are matched whole and case-sensitively: ":p" and ":P" are both listed, while ":d" is
     * not.
     */
    private val EMOTICONS = linkedMapOf(
            ":-)" to "\uD83D\uDE42", ":)" to "\uD83D\uDE42",
            ":-(" to "\uD83D\uDE41", ":(" to "\uD83D\uDE41",
            ";-)" to "\uD83D\uDE09", ";)" to "\uD83D\uDE09",
            ":-D" to "\uD83D\uDE00", ":D" to "\uD83D\uDE00",
            ":-P" to "\uD83D\uDE1B", ":P" to "\uD83D\uDE1B", ":-p" to "\uD83D\uDE1B", ":p" to "\uD83D\uDE1B",
            ":-O" to "\uD83D\uDE2E", ":O" to "\uD83D\uDE2E", ":-o" to "\uD83D\uDE2E", ":o" to "\uD83D\uDE2E",
            ":'(" to "\uD83D\uDE22",
            ":-*" to "\uD83D\uDE18", ":*" to "\uD83D\uDE18",
            "<3" to "\u2764\uFE0F"
    )

    /**
     * The text with each emoticon that stands alone (between white space or the ends of the text)
     * replaced by its emoji; "http://" or "a:b" are left as they are.
     */
    @JvmStatic
    fun injectEmoticons(text: String): String {
        val result = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // White space is copied one character at a time, so runs of spaces and line breaks are
            // kept.
            if (text[i].isWhitespace()) {
                result.append(text[i++])
                continue
            }
            var end = i
            while (end < text.length && !text[end].isWhitespace()) end++
            val word = text.substring(i, end)
            // Example: "ok :) :)." becomes "ok ", then the emoji, then " :).", because ":)." is
            // not a key.
            result.append(EMOTICONS[word] ?: word)
            i = end
        }
        return result.toString()
    }
}
