/*
 * Describes what is needed to display one chat, on top of IdentifiableDataItem. Most members are
 * mutable so names, avatar, unread count, mention and ownership flags can change in place, while
 * type, isChatRoom and id are read-only. Implementations build the last message text from a
 * Context, apply a contact name and avatar through updateDisplayData, and give the chat's Jid key.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.graphics.Bitmap
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.v2.Jid

interface ChatUIData : IdentifiableDataItem {
    var firstName: String
    var lastName: String
    var avatar: Bitmap?
    var backgroundColor: Int
    var mucName: String
    var roomDescription: String
    var joinDate: String
    var lastMessageDate: String
    var creationDate: String
    var modificationTime: Long
    var state: ChatRoomState
    var isPrivate: Boolean
    var isGcActive: Boolean
    var isMultiUserChat: Boolean
    var accountId: String
    var isContactMatched: Boolean
    var hasBuddy: Boolean


    fun getLastMessageText(context: Context): String

    fun updateDisplayData(contactName: String?, avatar: Bitmap?)
    fun getChatKey(): Jid
    val type: ChatType
    val isChatRoom: Boolean
    val id: Long
    var statusResId: Int
    var isMentioned: Boolean
    var noOfUnreadMsgs: Int
    var isSMS: Boolean

    var isUserOwner: Boolean
}
