/*
 * Subclasses supply only an id and isGroup; no other data is shared between the row kinds.
 */
package com.lanvino.voip.ui.main.calllog

/**
 * A row of the flat call-log list: either a group header (CallLogGroupItem) or one of its calls
 * (CallLogContentItem).
 */
abstract class CallLogItemModel {
    abstract val id: String
    abstract fun isGroup(): Boolean
}
