/*
 * Tracks one group chat's state: the room id and SDK chat can be replaced through setters while
 * read-only properties expose them, and joined participants build up as buddy keys. isCollab is
 * fixed at construction and picks the ChatType that type reports.
 */
package com.lanvino.common.controller.im.xmppgroup

import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.xmpp.XmppChatInfo
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppMultiUserChat

/**
 * One XMPP group chat (or collaboration room) the account is in: its room, SDK chat, conversation
 * and which participants have joined it.
 */
class XmppGroupChatInfo(
        roomId: String,
        val xmppAccount: XmppAccount,
        private val participants: ParticipantsSet,
        multiUserChat: XmppMultiUserChat?,
        val isCollab: Boolean
) {
    private var mRoomId = roomId
    private var mMultiUserChat = multiUserChat
    private val activeParticipants = HashSet<String>()

    val roomId: String
        get() = mRoomId

    val multiUserChat: XmppMultiUserChat?
        get() = mMultiUserChat

    /**
     * Holds XmppChatInfo.INVALID_CONVERSATION_ID until XmppGroupChatCache.updateConversationId or
     * another caller sets it.
     */
    var conversationId: Long = XmppChatInfo.INVALID_CONVERSATION_ID
    var isActive = false
    var isTyping = false

    /** Participants to invite once the room is ready. */
    var waitingInvitation = ParticipantsSet()

    val type: Int
        get() = if (isCollab) ChatType.GROUPCHAT_COLLAB.typeId else ChatType.GROUPCHAT_XMPP.typeId

    val participantsString: String
        get() = participants.serializedParticipantKeys

    fun setRoomId(roomId: String) {
        mRoomId = roomId
    }

    fun setChat(chat: XmppMultiUserChat) {
        mMultiUserChat = chat
    }

    fun activate() {
        isActive = true
    }

    /**
     * Keys only accumulate; nothing here removes one, so a key once added stays active.
     */
    fun setParticipantActive(buddyKey: String) {
        activeParticipants.add(buddyKey)
    }

    /**
     * Compares participant.key with the stored keys, so setParticipantActive must be given keys in
     * that same form.
     */
    fun isParticipantActive(participant: Participant): Boolean = activeParticipants.contains(participant.key)

    /** Counts every known participant of the room as joined. */
    fun updateParticipants() {
        activeParticipants.addAll(participants.setOfBuddyKeys)
    }
}
