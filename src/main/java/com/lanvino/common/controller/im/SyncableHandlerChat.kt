package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.ChatDao
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import java.util.concurrent.ConcurrentHashMap

/**
 * Same caching as SyncableHandler, but backed by ChatDao. An id sits in at most one of the two
 * maps; updateSyncableAccounts moves entries between them.
 */
class SyncableHandlerChat {
    //used to determine which conversations are from syncable and non syncable accounts. Both maps use Long as key and String as value.
    //Key represents conversationId and String represents accountId.
    private val syncableConversations: ConcurrentHashMap<Long, String> = ConcurrentHashMap<Long, String>()
    private val nonSyncableConversations: ConcurrentHashMap<Long, String> = ConcurrentHashMap<Long, String>()
    private var syncableAccounts: MutableSet<String> = HashSet()
    internal var chatDao: ChatDao? = null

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
        if (chatDao != null) {
            val chat = chatDao!!.getChatById(chatId)

            if (chat != null) {
                // blockingGet waits for the query on the calling thread, so this check can block
                // when the id is not cached yet.
                val chatData = chat.blockingGet()

                if (chatData != null) {
                    // Keys take the form "<account type>|<accountId>" and must match the entries
                    // passed to updateSyncableAccounts.
                    val acc = ImpsUtils.getAccountTypeFromConversationType(chatData.type.typeId).toString() + "|" + chatData.accountId
                    if (syncableAccounts.contains(acc)) {
                        isSyncable = true
                        syncableConversations[chatId] = acc
                    } else {
                        // A chat from an account not in the current set is cached as non-syncable
                        // until the account set changes.
                        nonSyncableConversations[chatId] = acc
                    }
                }
            }
        }
        return isSyncable
    }

    fun isAccountSyncable(accountId: String): Boolean {
        return syncableAccounts.contains(accountId)
    }

    fun updateSyncableAccounts(accounts: Set<String>): ArrayList<ChatData> {
        syncableAccounts.clear()
        syncableAccounts.addAll(accounts)

        //update lists of syncable and non syncable conversations
        //get conversations from syncable accounts
        val newSyncableConversations: ConcurrentHashMap<Long, String> = ConcurrentHashMap()

        //get conversations from non syncable accounts
        val newNonSyncableConversations: ConcurrentHashMap<Long, String> = ConcurrentHashMap()

        //get conversations that are in the syncable list but their accounts are no longer syncable and move them in nonsyncable list
        for ((key, value) in syncableConversations) {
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
            // Moves are applied only after both maps have been scanned, so each entry is
            // classified against the new set alone.
            syncableConversations.remove(key)
            nonSyncableConversations[key] = value
        }

        //remove nonsyncable conversations that are now on the syncable list from the nonsyncable list
        for ((key, value) in newSyncableConversations) {
            syncableConversations[key] = value
            nonSyncableConversations.remove(key)
        }

        //return updated conversation list
        var updateConversationList = ArrayList<ChatData>()
        // Without chatDao the maps are still updated, but an empty list is returned.
        chatDao?.also { storage ->
            for (account in syncableAccounts) {
                // Runs one blocking query per syncable account; results are appended in the set's
                // iteration order.
                updateConversationList.addAll(storage.getAllChatsForAccount(account).blockingGet())
            }
            // With no syncable accounts, or none with stored chats, every stored chat is returned
            // instead.
            if (updateConversationList.isEmpty()) {
                updateConversationList = ArrayList(storage.getAllChats().blockingGet())
            }
        }
        return updateConversationList
    }

    fun hasSyncableAccounts(): Boolean {
        return syncableAccounts.isNotEmpty()
    }
}
