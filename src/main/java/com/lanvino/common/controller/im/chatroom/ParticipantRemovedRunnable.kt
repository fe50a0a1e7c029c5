/*
 * Handles a participant leaving a room, on behalf of ChatRoomApiImpl. In a private room that is
 * ready, the member list is requested again. A public room, or a room whose type is unknown, has
 * the participant removed from every group of the shared participant map, and the debounced merge
 * is triggered so the stored public room is rewritten.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

class ParticipantRemovedRunnable(
        private val handler: ChatRoomMultiUserChatHandler,
        private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantRemovedEvent,
        private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        Log.d(handler.chatRoomApiImpl.TAG, "onParticipantRemoved" + msg.nickname + " jid: " + msg.jid)
        val chatKey = handler.chatRoomApiImpl.cache.getChatKeyByChat(chat)
        if (chatKey != null) {
            // The cache's public flag is tried first, then the stored row. When neither knows the
            // room, isPublic is null, and the room is handled like a public one.
            val isPublic = handler.chatRoomApiImpl.cache.isPublic(chatKey) ?: handler.chatRoomApiImpl.chatRepo.getChatRoomByJid(chatKey)?.publicRoom
            if (isPublic == false) {
                // The member list is requested only when the cache marks the chat ready.
                if (handler.chatRoomApiImpl.cache.isReady(chat)) {
                    handler.chatRoomApiImpl.requestMemberList(chat, chatKey)
                }
            } else {
                // Uses the real JID when the event carries one, otherwise nickname and account domain.
                val participantAddress = if (msg.jid.isNotEmpty()) msg.jid else msg.nickname + "@" + chat.api.account.settings.domain
                val participant = Participant(participantAddress, Participant.EParticipantType.XMPP, chat.api.account.userAtDomain)
                val participantMap = handler.chatRoomApiImpl.mapOfParticipantsPerRoom

                var chatroomParticipants = participantMap[chatKey]
                if (chatroomParticipants == null){
                    // An empty map is stored for a room seen for the first time, so later
                    // additions for this room go into the same map object.
                    chatroomParticipants = LinkedHashMap()
                    participantMap[chatKey] = chatroomParticipants
                }
                chatroomParticipants.forEach {
                    it.value.removeAll { removed -> removed == participant }
                }
                // Triggers the debounced merge in ChatRoomApiImpl, which rewrites the owners and
                // members of public rooms.
                handler.chatRoomApiImpl.participantChangedObservable.onNext(0)
            }
        }
    }
}
