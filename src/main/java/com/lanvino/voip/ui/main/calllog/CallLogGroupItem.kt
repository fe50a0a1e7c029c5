/*
 * A mutable header model. The constructor fixes the call's identity and account, while the lists
 * and flags start empty or false and are changed later by whatever builds and refreshes the list.
 */
package com.lanvino.voip.ui.main.calllog

import android.graphics.Bitmap
import com.lanvino.common.controller.calllog.db.CallType

/**
 * Header row for a run of consecutive calls with the same number; items holds every call of the
 * run, callTypes the types shown as icons. The contact fields are filled by the contact lookup.
 */
class CallLogGroupItem(
    override val id: String,
    val number: String,
    var displayName: String,
    val date: Long,
    val accountId: Int,
    val accountDomain: String,
    val remoteDomain: String,
    val hostedCollab: Boolean
) : CallLogItemModel() {
    /**
     * Kept separate from items, so either list can change without the other.
     */
    val callTypes: MutableList<CallType> = mutableListOf()
    val items: MutableList<CallLogContentItem> = mutableListOf()
    var isExpanded: Boolean = false
    var isSelected: Boolean = false
    /**
     * The only flag that starts as true.
     */
    var isCallButtonVisible: Boolean = true
    var isContactInfoDeprecated: Boolean = false
    var contactId: String = ""
    var buddyKey: String? = null
    var contactPhoto: Bitmap? = null
    var numberType: String = ""
    var externalId: String = ""

    /**
     * Always true for this class.
     */
    override fun isGroup() = true
}
