package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey

import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.im.ParticipantsSet

/**
 * A chat room as stored in the "rooms" table. Callers may pass null for any object field; null
 * stands for the field's empty value.
 */
@Entity(tableName = "rooms")
class ChatRoom(
        id: Long = 0,
        chatType: Int = ChatType.CHAT_ROOM.typeId,
        chatKey: Jid? = null,
        jid: Jid? = null,
        name: String? = null,
        description: String? = null,
        owners: ParticipantsSet? = null,
        members: ParticipantsSet? = null,
        invited: ParticipantsSet? = null,
        password: ChatRoomPassword? = null,
        color: Int = 0,
        accountId: String? = null,
        publicRoom: Boolean = false,
        modTime: Long = 0,
        creationTime: Long = 0,
        state: ChatRoomState? = null,
        joinTime: Long = 0,
        topic: String? = null,
        notificationsLevel: ChatRoomNotificationLevel? = null,
        open: Boolean = false,
        moderated: Boolean = false,
        persistent: Boolean = false,
        roomCreator: String? = null,
        anonymousMode: ChatRoomAnonymousMode? = null
) {
    @PrimaryKey(autoGenerate = true)
    var id: Long = id
    var type: Long = chatType.toLong()
    var chatKey: Jid = chatKey ?: InvalidJid()
    var jid: Jid = jid ?: InvalidJid()
    var name: String = name ?: ""
    var description: String = description ?: ""
    var owners: ParticipantsSet = owners ?: ParticipantsSet()
    var members: ParticipantsSet = members ?: ParticipantsSet()
    var invited: ParticipantsSet = invited ?: ParticipantsSet()
    var password: ChatRoomPassword = password ?: ChatRoomPassword("")
    var color: Int = color
    var accountId: String = accountId ?: ""
    var publicRoom: Boolean = publicRoom
    var modTime: Long = modTime
    var creationTime: Long = creationTime
    var state: ChatRoomState = state ?: ChatRoomState.ACTIVE
    var joinTime: Long = joinTime
    var topic: String = topic ?: ""
    var notificationsLevel: ChatRoomNotificationLevel = notificationsLevel ?: ChatRoomNotificationLevel.ALL
    @ColumnInfo(name = "isOpen")
    var open: Boolean = open
    @ColumnInfo(name = "isModerated")
    var moderated: Boolean = moderated
    @ColumnInfo(name = "isPersistent")
    var persistent: Boolean = persistent
    var roomCreator: String = roomCreator ?: ""
    var anonymousMode: ChatRoomAnonymousMode = anonymousMode ?: ChatRoomAnonymousMode.NON_ANONYMOUS

    /** Time (ms) of the last message the user viewed, from the joined-rooms storage; not stored here. */
    @Ignore
    var lastViewedMessage: Long = 0

    /** The user (accountId) is among the owners. */
    val isUserOwner: Boolean
        get() = owners.list.any { it.remoteAddress == accountId }

    val isCollab: Boolean
        get() = type == ChatType.GROUPCHAT_COLLAB.typeId.toLong()

    val isOffline: Boolean
        get() = state == ChatRoomState.OFFLINE

    val joinTimeInSec: Long
        get() = joinTime / 1000

    fun copy(): ChatRoom = ChatRoom(id, type.toInt(), chatKey, jid, name, description,
            ParticipantsSet(owners.serializedParticipantKeys), ParticipantsSet(members.serializedParticipantKeys),
            ParticipantsSet(invited.serializedParticipantKeys), password, color, accountId, publicRoom, modTime,
            creationTime, state, joinTime, topic, notificationsLevel, open, moderated, persistent, roomCreator,
            anonymousMode).also { it.lastViewedMessage = lastViewedMessage }

    private fun fields(): List<Any> = listOf(id, type, chatKey, jid, name, description,
            owners.serializedParticipantKeys, members.serializedParticipantKeys, invited.serializedParticipantKeys,
            password, color, accountId, publicRoom, modTime, creationTime, state, joinTime, topic,
            notificationsLevel, open, moderated, persistent, roomCreator, anonymousMode)

    override fun equals(other: Any?): Boolean = other is ChatRoom && fields() == other.fields()

    override fun hashCode(): Int = fields().hashCode()
}
