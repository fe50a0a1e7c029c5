/*
 * Tests whether every word of a query is the start of some word in a set of texts, ignoring case.
 */
package com.lanvino.common.uireusable.dataprovider

import java.util.Locale

/**
 * Matches items against a search query: the query is split into words, and an item matches when
 * each query word starts one of the words of the item's texts (ignoring case).
 */
class FilterQueryMatcher(query: String) {

    val queryTokens: List<String> = tokenize(query)

    fun isMatch(vararg texts: String?): Boolean {
        val words = texts.filterNotNull().flatMap { tokenize(it) }
        // Example: the query "jo sm" matches "John Smith" but not "Joan Adams"; an empty or blank
        // query has no tokens and matches everything.
        return queryTokens.all { token -> words.any { it.startsWith(token) } }
    }

    private companion object {
        private val WHITESPACE = Regex("\\s+")

        fun tokenize(text: String): List<String> =
            text.trim().lowercase(Locale.getDefault()).split(WHITESPACE).filter { it.isNotEmpty() }
    }
}
