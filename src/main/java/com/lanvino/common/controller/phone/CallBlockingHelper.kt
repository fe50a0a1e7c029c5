/*
 * Keeps a capped list of blocked call entries stored in Settings under CallBlockingList. Every
 * operation reads the whole list from settings, changes it and writes it back with settings.set,
 * so nothing is cached between calls. Adds are limited by MAX_SIZE in total and MAX_PROVIS_SIZE
 * for provisionable entries, and removal only touches non-provisionable entries.
 */
package com.lanvino.common.controller.phone

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log

class CallBlockingHelper(
    private val settings: Settings
) {

    val TAG = "CallBlockingHelper"

    var MAX_SIZE = 20
    var MAX_PROVIS_SIZE = 10


    fun getBlockedCallList() : List<CallBlockingItem> {
        return settings.getList(ESetting.CallBlockingList, CallBlockingItem::class.java)
    }

    fun addCallBlockingItem(callBlockingItem: CallBlockingItem): Boolean {
        val callBlockingList = getBlockedCallList() as ArrayList<CallBlockingItem>

        // The total cap is checked first, so with 20 entries stored even a non-provisionable item
        // is rejected.
        if (callBlockingList.size >= MAX_SIZE) {
            Log.i(TAG, "Cannot add anymore, CallBlockingList is full")
            return false
        }

        val provisioningList = callBlockingList.filter { it.provisionable }
        // Counts provisionable entries already stored, so once there are MAX_PROVIS_SIZE of them,
        // any new provisionable item is rejected.
        if (callBlockingItem.provisionable && provisioningList.size >= MAX_PROVIS_SIZE) {
            Log.i(TAG, "Cannot add anymore CallBlockingItem with provisinable attribute")
            return false
        }

        callBlockingList.add(callBlockingItem)

        settings.set(ESetting.CallBlockingList, callBlockingList)
        return true
    }

    /**
     * Removes only the first non-provisionable entry with this number. Provisionable entries with
     * the same number stay, and nothing is saved if no entry matches.
     */
    fun removeCallBlockingItem(number: String) {
        val callBlockingList = getBlockedCallList() as ArrayList<CallBlockingItem>
        val numberOfItems = callBlockingList.size

        for (i in 0 until numberOfItems) {
            val callBlockingItem = callBlockingList[i]
            if(!callBlockingItem.provisionable && callBlockingItem.number == number){
                callBlockingList.removeAt(i)
                settings.set(ESetting.CallBlockingList, callBlockingList)
                // Returning right after the removal keeps the index loop from reading past the
                // shortened list.
                return
            }
        }
    }

    /**
     * Returns true unless a non-provisionable entry with this number exists. A provisionable entry
     * with the same number does not count.
     */
    fun shouldAddCallBlockingItem(number: String): Boolean {
        return !getBlockedCallList().containsCallBlockingItem(CallBlockingItem(number, false))
    }

    fun isAnonymousBlockCallEnabled(): Boolean {

        // The !! throws if the setting comes back null.
        return settings.getBool(ESetting.CallBlockingUnknownEnabled)!!
    }

    // Checks the stored list, not the receiver.
    fun List<CallBlockingItem>.containsCallBlockingItem(callBlockingItem: CallBlockingItem): Boolean {
        (this@CallBlockingHelper.getBlockedCallList() as ArrayList<CallBlockingItem>).forEach {
            // An entry matches only when both the number and the provisionable flag are equal.
            if(it.number == callBlockingItem.number && it.provisionable == callBlockingItem.provisionable){
                return true
            }
        }
        return false
}
}
