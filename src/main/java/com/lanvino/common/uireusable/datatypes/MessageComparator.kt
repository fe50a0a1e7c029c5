/*
 * Orders messages by time, earliest first; sign maps the difference to -1, 0 or 1.
 */
package com.lanvino.common.uireusable.datatypes

import kotlin.math.sign

object MessageComparator : Comparator<MessageListItemData> {
    override fun compare(o1: MessageListItemData, o2: MessageListItemData) = (o1.time - o2.time).sign
}
