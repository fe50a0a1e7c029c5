/*
 * setSpans puts both spans over the same range, and the MentionInfo keeps the colour span in
 * otherSpans so code handling the mention can find its companion.
 */
package com.lanvino.common.controller.im.chatroom

import android.support.annotation.ColorInt
import android.text.Spannable
import android.text.style.ForegroundColorSpan

/**
 * Marks a mention in an editable text: a colour span for the look and a MentionInfo span that
 * holds the text sent in place of the shown one.
 */
object MentionsSpanner {

    /**
     * wireText is sent instead of the covered text; length is the number of characters the mention
     * covered when set, and otherSpans the spans set with it, removed together with it.
     */
    class MentionInfo(val wireText: String, val length: Int, val otherSpans: List<Any>)

    fun setSpans(text: Spannable, @ColorInt spanForeColor: Int, start: Int, end: Int, wireText: String) {
        val colorSpan = ForegroundColorSpan(spanForeColor)
        text.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        /**
         * EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the mention out of both
         * spans; for start 4 and end 12, length is 8.
         */
        text.setSpan(MentionInfo(wireText, end - start, listOf(colorSpan)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
