/*
 * Orders mention spans by their start offset in text, latest first, because the arguments are
 * swapped. Non-MentionInfo elements throw ClassCastException.
 */
package com.lanvino.voip.ui.main.im

import android.text.Spanned

import com.lanvino.common.controller.im.chatroom.MentionsSpanner

class MentionSpanComparator<T>(private val text: Spanned) : Comparator<T> {

    override fun compare(o: T, o1: T): Int {
        return compareValues(text.getSpanStart(o1 as MentionsSpanner.MentionInfo), text.getSpanStart(o as MentionsSpanner.MentionInfo))
    }

}
