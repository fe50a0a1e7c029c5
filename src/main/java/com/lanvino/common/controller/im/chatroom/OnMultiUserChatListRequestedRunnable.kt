/*
 * Builds a set of XMPP participant keys from the JIDs in a multi-user chat list event. For a
 * non-public room that receives list type 4, it replaces the stored room's members with that set.
 * The room is found through the cache entry for the chat and then loaded from the chat repository.
 * If a stored room is found, it is written back through the repository.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class OnMultiUserChatListRequestedRunnable constructor(
    private val handler: ChatRoomMultiUserChatHandler,
    private val args: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatListRequestedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        Log.d(handler.chatRoomApiImpl.TAG, "onMultiUserChatListRequested type: " + args.xmppMultiUserChatListType)
        val room: Jid? = handler.chatRoomApiImpl.cache.getChatKeyByChat(chat)

        if (null != room) {
            Log.d(
                handler.chatRoomApiImpl.TAG,
                "Room: " + room + "; type: " + args.xmppMultiUserChatListType
            )
            // If the cached key has no stored room, the handler returns without writing anything.
            val chatRoom: ChatRoom = handler.chatRoomApiImpl.chatRepo.getChatRoomByJid(room) ?: return
            val participants = ParticipantsSet()
            for (item in args.configurationsListItemsList) {
                val key = BuddyKeyUtils.getNewBuddyKey(
                    Participant.EParticipantType.XMPP,
                    chatRoom.accountId,
                    item.jid
                )
                participants.add(Participant(key))
            }
            // List type 4 carries the room's member list
            if (args.xmppMultiUserChatListType == 4 && !chatRoom.publicRoom) {
                // Clearing before adding makes the members exactly the listed participants, so an
                // empty list leaves the room with no members.
                chatRoom.members.clear()
                chatRoom.members.addAll(participants)
            }
            // The update runs for every list type, even when the members were left unchanged.
            handler.chatRoomApiImpl.chatRepo.updateChatRoom(chatRoom)
        }
    }
}
