/*
 * Splits a string into user-perceived characters with the default character BreakIterator, then
 * joins into two-symbol flags the regional indicators that the iterator left apart.
 */
package com.lanvino.common.util

import java.text.BreakIterator

/**
 * Splits text where the reader sees one character end and the next begin.
 */
object TextBoundaries {

    /**
     * The graphemes of the text in order: a letter with its combining marks, an emoji sequence or
     * a flag (a pair of regional indicators) each stay whole.
     */
    @JvmStatic
    fun findGraphemesAndFlags(text: String): List<String> {
        val graphemes = ArrayList<String>()
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        var start = iterator.first()
        var end = iterator.next()
        // Each pair of successive boundaries encloses one grapheme; an empty string has no second
        // boundary and gives an empty list.
        while (end != BreakIterator.DONE) {
            graphemes.add(text.substring(start, end))
            start = end
            end = iterator.next()
        }
        return mergeFlags(graphemes)
    }

    /** Joins regional indicator symbols that a character iterator returned apart into pairs. */
    private fun mergeFlags(graphemes: List<String>): List<String> {
        val result = ArrayList<String>(graphemes.size)
        var i = 0
        while (i < graphemes.size) {
            val current = graphemes[i]
            // Pairs form greedily from the left, so five indicators in a row give two flags and
            // one lone symbol.
            if (i + 1 < graphemes.size && isRegionalIndicator(current) && isRegionalIndicator(graphemes[i + 1])) {
                result.add(current + graphemes[i + 1])
                i += 2
            } else {
                result.add(current)
                i++
            }
        }
        return result
    }

    private fun isRegionalIndicator(s: String): Boolean =
            s.codePointCount(0, s.length) == 1 && s.codePointAt(0) in 0x1F1E6..0x1F1FF
}
