/*
 * Searches a lowercased copy of the text and colours the same offsets in the original. The
 * spannable is set back even when nothing matched, which drops any earlier colouring.
 */
package com.lanvino.common.ui.util

import android.support.annotation.ColorInt
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import java.util.Locale

/**
 * Shows the places where a search query occurs in a text view's text in the given colour.
 */
class SearchQueryColorizer(@ColorInt private val color: Int) {

    /**
     * Colours every occurrence of the query (ignoring case); an empty query leaves the text plain.
     */
    fun colorize(textView: TextView, query: String?) {
        // A null text leaves the view unchanged.
        val text = textView.text?.toString() ?: return
        val spannable = SpannableString(text)
        if (!query.isNullOrEmpty()) {
            val lowerText = text.lowercase(Locale.getDefault())
            val lowerQuery = query.lowercase(Locale.getDefault())
            var start = lowerText.indexOf(lowerQuery)
            while (start >= 0) {
                spannable.setSpan(ForegroundColorSpan(color), start, start + lowerQuery.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The search resumes after the match, so occurrences never overlap: query "aa"
                // colours 0–2 and 2–4 in "aaaa", and only 0–2 in "aaa".
                start = lowerText.indexOf(lowerQuery, start + lowerQuery.length)
            }
        }
        textView.text = spannable
    }
}
