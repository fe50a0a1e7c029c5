/*
 * Defines the Room entity stored in the "chats" table, with one row per conversation holding its
 * type, participant Jids, account, modification time, display name and deleted flag. The extension
 * functions on ChatType below sort each type into IM, XMPP, group and SMS families and map it to
 * an account type. The entity's isImType and isSmsType delegate to these functions. Only the
 * constructor columns are persisted.
 */
package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey

import com.lanvino.common.controller.im.roomdb.ChatId
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.branding.EAccountType

@Entity(tableName = "chats")
data class ChatData(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0,

    @ColumnInfo(name = "type")
    var type: ChatType = ChatType.XMPP,

    @ColumnInfo(name = "participants")
    var participants: HashSet<Jid> = HashSet(),

    @ColumnInfo(name = "accountID")
    var accountId: String = "",

    @ColumnInfo(name = "modTime")
    var modificationTime: Long = 0,

    @ColumnInfo(name = "displayName")
    var displayName: String = "",

    @ColumnInfo(name = "deleted")
    var deleted: Boolean = false
) {
    /**
     * Room ignores this field, so it is not stored and reads back as false on every loaded row.
     */
    @Ignore
    var syncMe: Boolean = false

    /**
     * Generates ChatID based on current instance's data. Returns invalid chat ID should
     * ChatId fail on validation.
     */
    fun getChatId() =
        if (id == -1L || type == ChatType.INVALID) ChatId.getInvalidChatID() else ChatId(id, type)

    /**
     * isImType is a function and isSmsType is a property, but both only delegate to the ChatType
     * extensions below.
     */
    fun isImType() = type.isIm()
    val isSmsType get() = type.isSMS()

    /**
     * If the chat has several participants, this returns whichever one the HashSet iterates first.
     * An empty set gives an empty string.
     */
    val remoteAddress: String
        get() {
            return if (participants.size > 0)
                participants.first().userAtDomain
            else
                ""
        }
}

/**
 * Only the direct XMPP and SIP types count as one-to-one IM. SMS and SMS_API return false.
 */
fun ChatType.isOnetoOneIm(): Boolean = this == ChatType.XMPP || this == ChatType.SIP

/**
 * The one-to-one and group forms of XMPP and SIP, plus GROUPCHAT_COLLAB, return true. The SMS
 * types, CHAT_ROOM and INVALID return false.
 */
fun ChatType.isIm(): Boolean = when (this) {
    ChatType.XMPP,
    ChatType.SIP,
    ChatType.GROUPCHAT_SIP,
    ChatType.GROUPCHAT_XMPP,
    ChatType.GROUPCHAT_COLLAB -> true
    else -> false
}

fun ChatType.isXmpp(): Boolean = when (this) {
    ChatType.XMPP,
    ChatType.GROUPCHAT_XMPP,
    ChatType.GROUPCHAT_COLLAB -> true
    else -> false
}

fun ChatType.isGroupChat(): Boolean = when (this) {
    ChatType.GROUPCHAT_XMPP,
    ChatType.GROUPCHAT_SIP,
    ChatType.GROUPCHAT_SMS,
    ChatType.GROUPCHAT_COLLAB -> true

    else -> false
}

fun ChatType.isSMS(): Boolean = when (this) {
    ChatType.SMS,
    ChatType.SMS_API,
    ChatType.GROUPCHAT_SMS -> true

    else -> false
}

/**
 * This when has no else branch, so it covers every ChatType and must be extended when a constant
 * is added. CHAT_ROOM maps to Xmpp even though isXmpp returns false for it, and INVALID falls back
 * to Sip.
 */
fun ChatType.getAccountType() = when (this) {
    ChatType.XMPP,
    ChatType.GROUPCHAT_XMPP,
    ChatType.GROUPCHAT_COLLAB,
    ChatType.CHAT_ROOM -> EAccountType.Xmpp

    ChatType.SIP,
    ChatType.GROUPCHAT_SIP,
    ChatType.SMS,
    ChatType.GROUPCHAT_SMS,
    ChatType.INVALID -> EAccountType.Sip

    ChatType.SMS_API -> EAccountType.SmsApi
}
