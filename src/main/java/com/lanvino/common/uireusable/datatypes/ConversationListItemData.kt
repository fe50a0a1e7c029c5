/*
 * Builds a conversation-list row from either a chat room or an IM/SMS conversation. Each secondary
 * constructor fills the fields its source has and leaves the rest at their defaults. Both read the
 * last message synchronously on the calling thread, and the chat-room one also reads the unread
 * count, so building a row waits on those repositories. Times become text through relativeDate,
 * and updateDisplayData can later swap in a contact's name and avatar.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.graphics.Bitmap
import android.text.format.DateUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.v2.ChatModule
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.im.ParticipantsSet

/**
 * One row of the conversation list, read once from a chat room or from an IM/SMS conversation and
 * its last message. Dates are day-granular relative texts; an empty last message date means the
 * conversation holds no message yet.
 */
class ConversationListItemData private constructor(
        override val id: Long,
        override val type: ChatType,
        private val chatKey: Jid
) : ChatUIData {

    override var firstName: String = ""
    override var lastName: String = ""
    override var avatar: Bitmap? = null
    override var backgroundColor: Int = -1
    override var mucName: String = ""
    override var roomDescription: String = ""
    override var joinDate: String = ""
    override var lastMessageDate: String = ""
    override var creationDate: String = ""
    override var modificationTime: Long = 0L
    override var state: ChatRoomState = ChatRoomState.ACTIVE
    override var isPrivate: Boolean = false
    override var isGcActive: Boolean = false
    override var isMultiUserChat: Boolean = false
    override var accountId: String = ""
    override var isContactMatched: Boolean = false
    override var hasBuddy: Boolean = false
    /**
     * Stays the Unknown icon unless a one-to-one conversation's buddy has a presence status.
     */
    override var statusResId: Int = EPresenceStatus.Unknown.iconResourceId
    override var isMentioned: Boolean = false
    override var noOfUnreadMsgs: Int = 0
    override var isSMS: Boolean = false
    override var isUserOwner: Boolean = false

    /**
     * Exposed through getLastMessageText, which ignores its context.
     */
    private var lastMessageText: String = ""

    override val isChatRoom: Boolean
        get() = type == ChatType.CHAT_ROOM

    constructor(context: Context, chatRoom: ChatRoom) : this(chatRoom.id, ChatType.CHAT_ROOM, chatRoom.chatKey) {
        mucName = chatRoom.name
        roomDescription = chatRoom.description
        backgroundColor = chatRoom.color
        state = chatRoom.state
        isPrivate = !chatRoom.publicRoom
        // A chat room is always a multi-user chat.
        isMultiUserChat = true
        accountId = chatRoom.accountId
        isUserOwner = chatRoom.isUserOwner
        modificationTime = chatRoom.modTime
        creationDate = relativeDate(chatRoom.creationTime)
        joinDate = relativeDate(chatRoom.joinTime)
        val chatRepo = BriaGraph.imData.chatRepo
        noOfUnreadMsgs = chatRepo.getNumberOfUnreadMessagesForChatRoom(chatRoom.id)
        // blockingGet waits for the repository; a null result, meaning no message, leaves the text
        // and date empty.
        chatRepo.getLastMessageForChatRoom(chatRoom.id).blockingGet()?.let {
            lastMessageText = it.text
            lastMessageDate = relativeDate(it.creationTime)
        }
    }

    /**
     * Builds a row from an IM/SMS conversation: a missing id becomes -1, and the chat key is an
     * InvalidJid.
     */
    constructor(context: Context, conversation: ImConversationData) :
            this(conversation.id ?: -1L, ChatModule.typeFromInt(conversation.type), InvalidJid()) {
        val participants = ParticipantsSet(conversation.participants ?: "")
        // A blank or null display name falls back to the short participant list; for example, "  "
        // is blank, so the participants are shown.
        firstName = conversation.displayName.takeUnless { it.isNullOrBlank() }
                ?: participants.getShortParticipantList(context)
        isMultiUserChat = conversation.isGroupChat
        // Only group chats ask chatApi whether they are active; one-to-one chats stay false.
        isGcActive = isMultiUserChat && BriaGraph.chatApi.isActive(id)
        isSMS = conversation.isSMSType
        accountId = conversation.accountId ?: ""
        modificationTime = conversation.modTime
        if (!isMultiUserChat) {
            // A one-to-one conversation shows its buddy's presence and avatar when the buddy is known.
            participants.firstParticipant?.buddy?.let { buddy ->
                hasBuddy = true
                avatar = buddy.avatarIcon
                buddy.presence?.status?.let { statusResId = it.iconResourceId }
            }
        }
        BriaGraph.imData.getLastMessageForConversation(id)?.let {
            // A null message text becomes an empty string, while its date is still set.
            lastMessageText = it.message ?: ""
            lastMessageDate = relativeDate(it.time)
        }
    }

    override fun getChatKey(): Jid = chatKey

    /**
     * The id in decimal: 42 gives "42", and a conversation without an id gives "-1".
     */
    override fun getUniqueIdentifier(): String = id.toString()

    override fun getLastMessageText(context: Context): String = lastMessageText

    /**
     * A blank name is ignored; a non-blank one replaces firstName and clears lastName, so the
     * whole name sits in firstName. A null avatar keeps the current one.
     */
    override fun updateDisplayData(contactName: String?, avatar: Bitmap?) {
        if (!contactName.isNullOrBlank()) {
            firstName = contactName
            lastName = ""
        }
        if (avatar != null) {
            this.avatar = avatar
        }
    }

    /**
     * Zero or negative times give an empty string. Other times are given relative to now at day
     * resolution, with FORMAT_SHOW_DATE for those shown as a date.
     */
    private fun relativeDate(time: Long): String =
            if (time <= 0L) "" else DateUtils.getRelativeTimeSpanString(
                    time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE).toString()
}
