/*
 * Keeps an in-memory registry of multi-user chat rooms, pairing each XmppMultiUserChat with its
 * room key and tracking readiness, membership state and public or collab flags. Lookups match
 * either by the chat's handle() or by key equality, and always take the first matching entry, so
 * insertion order decides which duplicate wins. A separate set of collab keys sits beside the
 * entries and outlives their removal. Most methods are synchronized on the cache instance.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.im.xmppgroup.CollabChatInfo
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppMultiUserChat

class ChatRoomCache {

    companion object {
        const val MEMBERS_LIST_TYPE = 0
        const val OWNERS_LIST_TYPE = 4
    }

    /**
     * Entries may share a key, because add with a Jid removes only by chat handle; key lookups
     * then return the earliest entry.
     */
    val items: MutableList<ChatRoomCacheItem> = mutableListOf()
    /**
     * Only addAsCollabChat adds to this set and no method here removes from it, so isCollab stays
     * true after the room's entry is removed or cleared.
     */
    private val collabChats = mutableSetOf<Jid>()

    /**
     * waiting list of collab chats
     */
    private val collabWaitingList = mutableListOf<CollabChatInfo>()

    /**
     * Hands out the backing list itself, so callers' changes alter the cache's waiting list.
     */
    val waitingCollabList: MutableList<CollabChatInfo>
        get() = collabWaitingList

    @Synchronized
    fun getChatKeyByChat(xmppChat: XmppMultiUserChat) : Jid? {
        val item = items.firstOrNull {
            // Compares handle() values, so two distinct chat objects with equal handles count as
            // the same room.
            it.xmppChat.handle() == xmppChat.handle()
        }
        return item?.chatKey
    }

    @Synchronized
    fun getChatRoomCacheItem(xmppChat: XmppMultiUserChat) : ChatRoomCacheItem? {
        return items.find { xmppChat.handle() == it.xmppChat.handle() }
    }

    @Synchronized
    fun getChatRoomCacheItem(chatRoomKey: Jid) : ChatRoomCacheItem? {
        return items.find { chatRoomKey == it.chatKey }
    }

    @Synchronized
    fun getXmppChat(chatRoomKey: Jid) : XmppMultiUserChat? {
        val item = items.firstOrNull { chatRoomKey == it.chatKey }
        return item?.xmppChat
    }

    @Synchronized
    fun add(xmppChat: XmppMultiUserChat, notSavedChatRoom: ChatRoom) {
        // No existing entry is removed first, so the same chat handle can be listed twice, with
        // handle lookups returning the earlier one.
        items.add(ChatRoomCacheItem(xmppChat = xmppChat, chatKey = InvalidJid(), notSavedchatRoom = notSavedChatRoom))
    }

    @Synchronized
    fun add(xmppChat: XmppMultiUserChat, jid: Jid, isCollab: Boolean = false, state: ChatRoomCacheState = ChatRoomCacheState.NOT_IN_CHAT_ROOM) {
        // Replaces the first entry with the same handle; the new entry starts with ready false,
        // isPublic null and no unsaved ChatRoom.
        this.remove(xmppChat)
        items.add(ChatRoomCacheItem(xmppChat = xmppChat, chatKey = jid, state = state, isCollab = isCollab))
    }

    @Synchronized
    fun remove(xmppChat: XmppMultiUserChat) {
        val item = items.firstOrNull { xmppChat.handle() == it.xmppChat.handle() }
        item?.let { items.remove(it) }
    }

    @Synchronized
    fun remove(jid: Jid) {
        val item = items.firstOrNull { jid == it.chatKey }
        item?.let { items.remove(it) }
    }

    @Synchronized
    fun deleteChatRoom(jid: Jid) {
        val itemList = mutableListOf<ChatRoomCacheItem>()
        // Only the first entry with this key is removed, as in remove(jid).
        items.firstOrNull { it.chatKey == jid }?.let { item ->
            itemList.add(item)
        }

        items.removeAll(itemList)
    }

    @Synchronized
    fun setReady(jid: Jid) {
        items.firstOrNull { it.chatKey == jid }?.ready = true
    }

    @Synchronized
    fun isReady(chat: XmppMultiUserChat) : Boolean {
        return items.firstOrNull { chat.handle() == it.xmppChat.handle() }?.ready ?: false
    }

    @Synchronized
    fun clearCacheForAccount(account: XmppAccount) {
        Log.d("ChatRoomApi", "clearCacheForAccount old size: ${items.size}")
        val itemsToRemove = mutableListOf<ChatRoomCacheItem>()

        items.forEach {
            val accountBelongingToItem: XmppAccount = it.xmppChat.api.account
            // Accounts match by userAtDomain text, not by object identity.
            if (accountBelongingToItem.userAtDomain == account.userAtDomain) {
                itemsToRemove.add(it)
            }
        }

        Log.d("ChatRoomApi", "clearCacheForAccount to remove: ${itemsToRemove.joinToString()}")
        items.removeAll(itemsToRemove)
        Log.d("ChatRoomApi", "clearCacheForAccount new size: ${items.size}")
    }

    @Synchronized
    fun addAsCollabChat(jid: Jid) {
        collabChats.add(jid)
        getChatRoomCacheItem(jid)?.let {
            // Only an existing entry is flagged; a later add with this key defaults isCollab to
            // false while isCollab(jid) still reports true.
            it.isCollab = true
        }
    }

    fun addToCollabWaitingList(collabChatInfo: CollabChatInfo) {
        collabWaitingList.add(collabChatInfo)
    }

    @Synchronized
    fun isCollab(jid: Jid): Boolean {
        return collabChats.contains(jid)
    }

    fun isPublic(jid: Jid) : Boolean? {
        return items.firstOrNull { it.chatKey == jid }?.isPublic
    }

    fun setPublic(jid: Jid, isPublic: Boolean) {
        items.firstOrNull { it.chatKey == jid }?.isPublic = isPublic
    }


    @Synchronized
    fun joined(jid: Jid): Boolean {
        return items.find{it.chatKey == jid}?.let {
            // For example an entry in JOINED_WAITING_FOR_SYNC counts as joined, while an unknown
            // key yields false.
            it.state == ChatRoomCacheState.JOINED_SYNCED || it.state == ChatRoomCacheState.JOINED_WAITING_FOR_SYNC
        } ?: false
    }

    @Synchronized
    fun isPlanningToJoin(jid: Jid): Boolean {
        // An unknown key gives null, which never equals WAITING_TO_JOIN, so the result is false.
        return items.find{ it.chatKey == jid}?.state == ChatRoomCacheState.WAITING_TO_JOIN
    }

    @Synchronized
    fun setState(stateEvent: ChatRoomStateEvent) {
        items.find { it.chatKey == stateEvent.key }?.let {
            Log.d("ChatRoomApi","set State ${stateEvent.state} to: ${it.chatKey}")
            it.state = stateEvent.state }
    }

    @Synchronized
    fun setState(chat: XmppMultiUserChat, state: ChatRoomCacheState) {
        getChatRoomCacheItem(chat)?.let {
            Log.d("ChatRoomApi","set State $state to: ${it.chatKey}")
            it.state = state
        }
    }

    @Synchronized
    fun hasWaitingToJoinChats(): Boolean {
        return !items.none { it.state == ChatRoomCacheState.WAITING_TO_JOIN }
    }

    @Synchronized
    fun getState(jid: Jid): ChatRoomCacheState? {
        return items.find { it.chatKey == jid}?.state
    }

    fun isLeft(jid: Jid): Boolean {
        // An unknown key makes getState return null, matching neither left state, so the result is
        // false.
        return listOf(ChatRoomCacheState.REMOTELY_LEFT, ChatRoomCacheState.LOCALLY_LEFT).find{ it == getState(jid)} != null
    }
}
