package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches for each conversation id whether its account is syncable, so repeated checks avoid a
 * storage lookup. An id sits in at most one of the two maps; updateSyncableAccounts moves entries
 * between them.
 */
class SyncableHandler {
    //used to determine which conversations are from syncable and non syncable accounts. Both maps use Long as key and String as value.
    //Key represents conversationId and String represents accountId.
    private val syncableConversations: ConcurrentHashMap<Long, String> = ConcurrentHashMap<Long, String>()
    private val nonSyncableConversations: ConcurrentHashMap<Long, String> = ConcurrentHashMap<Long, String>()
    /**
     * Plain HashSet, unlike the maps; it is cleared and refilled in place by
     * updateSyncableAccounts.
     */
    private var syncableAccounts: MutableSet<String> = HashSet()
    internal var localStorage: ImLocalStorage? = null

    fun isChatSyncable(chatId: Long): Boolean {
        //checking in the syncable conversations map and then in the non syncable one
        if (syncableConversations.containsKey(chatId)) {
            return true
        } else if (nonSyncableConversations.containsKey(chatId)) {
            return false
        }
        //now check in the database
        var isSyncable = false

        //at this point we don't have this conversation in any of our cached maps
        if (localStorage != null) {
            // Only reached on a cache miss. A conversation missing from storage is reported as not
            // syncable and is not cached, so it is looked up again next time.
            val conversation = localStorage?.getConversationById(chatId)

            if (conversation != null) {
                // Cache values and syncableAccounts entries use the form "<account
                // type>|<accountId>", so callers of isAccountSyncable and updateSyncableAccounts
                // must pass keys in this same form.
                val acc = ImpsUtils.getAccountTypeFromConversationType(conversation.type).toString() + "|" + conversation.accountId
                if (syncableAccounts.contains(acc)) {
                    isSyncable = true
                    syncableConversations[chatId] = acc
                } else {
                    nonSyncableConversations[chatId] = acc
                }
            }
        }
        return isSyncable
    }

    fun isAccountSyncable(accountId: String): Boolean {
        return syncableAccounts.contains(accountId)
    }

    fun updateSyncableAccounts(accounts: Set<String>): ArrayList<ImConversationData> {
        syncableAccounts.clear()
        syncableAccounts.addAll(accounts)

        //update lists of syncable and non syncable conversations
        //get conversations from syncable accounts
        val newSyncableConversations: ConcurrentHashMap<Long, String> = ConcurrentHashMap()

        //get conversations from non syncable accounts
        val newNonSyncableConversations: ConcurrentHashMap<Long, String> = ConcurrentHashMap()

        //get conversations that are in the syncable list but their accounts are no longer syncable and move them in nonsyncable list
        for ((key, value) in syncableConversations) {
            // Values are compared against the new account set, so an entry whose account left the
            // set moves to the non-syncable side.
            if (!syncableAccounts.contains(value)) {
                newNonSyncableConversations[key] = value
            }
        }
        //get conversations that are in the nonsyncable list but their accounts are now syncable and move them in syncable list
        for ((key, value) in nonSyncableConversations) {
            if (syncableAccounts.contains(value)) {
                newSyncableConversations[key] = value
            }
        }

        //remove syncable conversations that are on the nonsyncable list from the syncable list
        for ((key, value) in newNonSyncableConversations) {
            // Moves are collected first and applied afterwards, so neither map is changed while it
            // is being iterated.
            syncableConversations.remove(key)
            nonSyncableConversations[key] = value
        }

        //remove nonsyncable conversations that are now on the syncable list from the nonsyncable list
        for ((key, value) in newSyncableConversations) {
            syncableConversations[key] = value
            nonSyncableConversations.remove(key)
        }

        //return updated conversation list
        var updateConversationList = ArrayList<ImConversationData>()
        // Without localStorage the maps are still updated, but an empty list is returned.
        localStorage?.also { storage ->
            for (account in syncableAccounts) {
                updateConversationList.addAll(storage.getConversationByAccount(account))
            }
            // With no syncable accounts, or none with stored conversations, every stored
            // conversation is returned instead.
            if (updateConversationList.isEmpty()) {
                updateConversationList = ArrayList(storage.getAllConversations())
            }
        }
        return updateConversationList
    }

    fun hasSyncableAccounts(): Boolean {
        return syncableAccounts.isNotEmpty()
    }
}
