/*
 * Sorts XmppChat elements by ascending modTime; any other element type throws ClassCastException
 * when compared.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.v2.XmppChat

class XmppChatModTimeComparator<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        return compareValues((o as XmppChat).modTime, (o1 as XmppChat).modTime)
    }
}
