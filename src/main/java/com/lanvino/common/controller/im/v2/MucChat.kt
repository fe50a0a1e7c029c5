/*
 * Abstract multi-user chat built on AbstractChat that exposes the SDK's XmppMultiUserChat handle.
 * Room settings, notification level, cache state and open flag are abstract properties that
 * subclasses must back.
 */
package com.lanvino.common.controller.im.v2

import com.lanvino.common.controller.im.chatroom.ChatRoomCacheState
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.rendator.sdk.XmppMultiUserChat

abstract class MucChat : AbstractChat() {

    abstract var chatHandle : XmppMultiUserChat

    abstract var topic : String
    abstract var chatRoomType : ChatRoomType
    abstract var persistent : Boolean
    abstract var description : String
    abstract var name : String
    abstract var moderated : Boolean
    abstract var creationTime : Long

    abstract var password : String

    abstract var notificationLevel: ChatRoomNotificationLevel

    abstract var chatRoomState: ChatRoomCacheState

    abstract var isOpen: Boolean

    abstract val color: Int

    /**
     * Wraps the single participant in a one-element list and forwards it to addParticipants;
     * removeParticipant does the same with removeParticipants.
     */
    fun addParticipant(participant: ChatParticipant) {
        addParticipants(listOf(participant))
    }

    fun removeParticipant(participant: ChatParticipant) {
        removeParticipants(listOf(participant))
    }

    // No-op
    fun removeParticipants(participants: List<ChatParticipant>) {
    }

    // No-op
    fun addParticipants(participants: List<ChatParticipant>) {
    }
}
