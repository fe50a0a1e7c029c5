/*
 * Keeps group chat entries in memory, found by room id, conversation id or SDK chat object; every
 * public method except getWaitingCollabInfos is synchronized on the cache. A room must be marked
 * through addAsConferenceRoom before its entry is added, because the collaboration flag is read
 * only once, when the entry is created.
 */
package com.lanvino.common.controller.im.xmppgroup

import com.lanvino.common.util.Log
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppMultiUserChat

/**
 * The XMPP group chats known while the app runs, the rooms that are collaboration rooms, and the
 * collaboration rooms waiting for the chat service.
 */
class XmppGroupChatCache {
    private val infos = mutableListOf<XmppGroupChatInfo>()
    private val conferenceRooms = HashSet<String>()
    private val waitingCollabInfos = mutableListOf<CollabChatInfo>()

    @Synchronized
    fun addXmppGroupChat(roomId: String, account: XmppAccount, participants: ParticipantsSet, chat: XmppMultiUserChat?): XmppGroupChatInfo {
        // Duplicates are not checked: a second entry for the same room is appended, and lookups by
        // room return the first.
        val info = XmppGroupChatInfo(roomId, account, participants, chat, conferenceRooms.contains(roomId))
        infos.add(info)
        return info
    }

    @Synchronized
    fun getXmppGroupChatInfoByRoom(roomId: String): XmppGroupChatInfo? = infos.firstOrNull { it.roomId == roomId }

    @Synchronized
    fun getXmppChatInfoByConversationId(conversationId: Long): XmppGroupChatInfo? =
            infos.firstOrNull { it.conversationId == conversationId }

    @Synchronized
    fun getMultiUserChat(conversationId: Long): XmppMultiUserChat? = getXmppChatInfoByConversationId(conversationId)?.multiUserChat

    @Synchronized
    fun getXmppChatInfo(chat: XmppMultiUserChat?): XmppGroupChatInfo? =
            if (chat == null) null else infos.firstOrNull { it.multiUserChat == chat }

    @Synchronized
    fun updateConversationId(roomId: String, conversationId: Long) {
        // An unknown room changes nothing; until this runs the entry holds
        // XmppChatInfo.INVALID_CONVERSATION_ID, so a lookup by that id matches any such entry.
        getXmppGroupChatInfoByRoom(roomId)?.conversationId = conversationId
    }

    @Synchronized
    fun addAsConferenceRoom(roomId: String) {
        conferenceRooms.add(roomId)
    }

    @Synchronized
    fun addToWaitingList(info: CollabChatInfo) {
        waitingCollabInfos.add(info)
    }

    /** The live list: the caller clears it once the rooms are retried. */
    fun getWaitingCollabInfos(): MutableList<CollabChatInfo> = waitingCollabInfos

    @Synchronized
    fun remove(chat: XmppMultiUserChat) {
        infos.removeAll { it.multiUserChat == chat }
    }

    @Synchronized
    fun clear() {
        // Empties only the entries; the collaboration room ids and the waiting list stay.
        infos.clear()
    }

    @Synchronized
    fun clear(xmppAccount: XmppAccount) {
        infos.removeAll { it.xmppAccount == xmppAccount }
    }

    @Synchronized
    fun print() {
        infos.forEach { Log.d(TAG, "room ${it.roomId} conversation ${it.conversationId} active ${it.isActive} collab ${it.isCollab}") }
    }

    companion object {
        private const val TAG = "XmppGroupChatCache"
    }
}
