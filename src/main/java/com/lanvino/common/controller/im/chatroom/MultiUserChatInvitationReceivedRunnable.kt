/*
 * Handles an incoming room invitation. It builds the room's JID and acts only if the chat is
 * uncached or NOT_IN_CHAT_ROOM. Any stored room with that JID is set back to ACTIVE, and a new
 * unsaved ChatRoom is built from the invitation. The inviter is recorded as an owner, as the room
 * creator, and as a participant under key 3 of the per-room participant map. Finally the chat is
 * cached as INVITED with the unsaved room attached, and roomInfo is read.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent

internal class MultiUserChatInvitationReceivedRunnable(private val handler: ChatRoomMultiUserChatHandler,
                                                       private val chat: XmppMultiUserChat,
                                                       private val msg: MultiUserChatInvitationReceivedEvent) : Runnable {

    override fun run() {
        val hostname = handler.chatRoomApiImpl.serviceForAccount[chat.api.account.userAtDomain]
        // A bare room name gets the account's service host appended: "team" with host "h" becomes
        // "team@h". A name that already contains '@', or one with no host available, is used
        // unchanged.
        val roomJid = if (!msg.room.contains('@')) {
            if (!hostname.isNullOrBlank()) msg.room + "@$hostname" else msg.room
        } else {
            msg.room
        }
        val chatJid = Jid.fromString(roomJid)
        val state = handler.chatRoomApiImpl.cache.getChatRoomCacheItem(chat)?.state
        when (state) {
            ChatRoomCacheState.NOT_IN_CHAT_ROOM, null -> {
            }
            ChatRoomCacheState.INVITED -> {
                // A repeated invite for an already invited chat only reads roomInfo and changes
                // nothing else.
                chat.roomInfo
                return
            }
            else -> {
                Log.d(handler.chatRoomApiImpl.TAG, "Received invite, but status was: $state")
                return
            }
        }

        Log.d(handler.chatRoomApiImpl.TAG, "onMultiUserChatInvitationReceived: ${chatJid.userAtDomain}")
        val userAtDomain = chat.api.account.userAtDomain
        val chatRoomByJid = handler.chatRoomApiImpl.chatRepo.getChatRoomByJid(chatJid)
        if (chatRoomByJid != null) {
            chatRoomByJid.state = ChatRoomState.ACTIVE
            handler.chatRoomApiImpl.chatRepo.updateChatRoom(chatRoomByJid)
        }
        val accountId = ImpsUtils.removePortFromDomain(userAtDomain)
        // The room's timestamp is the sum of the event's timeStamp and millisecond fields. The
        // read and last-modified times are both set to the current time.
        val timestamp = (msg.timeStamp + msg.millisecond)
        val readTimeStamp = System.currentTimeMillis()
        val lastModified = System.currentTimeMillis()
        val typeId = ChatType.CHAT_ROOM.typeId

        // This room has id 0 and is not written to the repository here. It is kept only as the
        // cache item's notSavedchatRoom, which the configuration handler uses for InvalidJid keys.
        val room = ChatRoom(0, typeId, chatJid, null, null, null, null, null, null, null, 0,
                accountId, false, readTimeStamp, timestamp, null, lastModified, null, null, false, false,false, null,null)
        room.state = ChatRoomState.ACTIVE

        val invitor = Participant(Jid.fromString(msg.jid).userAtDomain, Participant.EParticipantType.XMPP, room.accountId)
        handler.chatRoomApiImpl.mapOfParticipantsPerRoom
                .getOrPut(room.chatKey) { mutableMapOf() }
                .getOrPut(3) { ParticipantsSet() }
                .add(invitor)
        room.owners.add(invitor)
        room.roomCreator = invitor.remoteAddress
        // Any cache entry keyed by this JID is removed before the chat is added. This keeps an
        // older chat object for the same room from staying cached.
        handler.chatRoomApiImpl.cache.remove(chatJid)
        handler.chatRoomApiImpl.cache.add(chat, chatJid)
        handler.chatRoomApiImpl.cache.setState(chat, ChatRoomCacheState.INVITED)
        handler.chatRoomApiImpl.cache.getChatRoomCacheItem(chat)?.notSavedchatRoom = room
        chat.roomInfo
    }
}
