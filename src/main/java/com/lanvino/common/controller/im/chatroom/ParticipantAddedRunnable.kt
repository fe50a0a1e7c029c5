/*
 * Handles a participant joining a room. Public rooms, and rooms whose visibility is unknown, get
 * the participant added to the per-room map grouped by affiliation, and
 * participantChangedObservable is notified. For private rooms the member list is requested
 * instead, once the chat is ready.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class ParticipantAddedRunnable(
    private val handler: ChatRoomMultiUserChatHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {

    override fun run() {
        Log.d(
            handler.chatRoomApiImpl.TAG,
            "onParticipantAdded nickname ${msg.nickname} state nickname ${msg.state.nickname}" +
                    "jid: ${msg.state.jid} aff: ${msg.state.affiliation} role: ${msg.state.role}"
        )
        val chatKey =
            handler.chatRoomApiImpl.cache.getChatKeyByChat(
                chat
            )
        chatKey?.let {
            // The cache flag takes priority; the repository's publicRoom is read only when the
            // cache has no value.
            var isPublicRoom = handler.chatRoomApiImpl.cache.isPublic(it)
            if (isPublicRoom == null) {
                isPublicRoom = handler.chatRoomApiImpl.chatRepo.getChatRoomByJid(it)?.publicRoom
            }

            // Null counts as public, so a room unknown to both cache and repository still gets the
            // participant added.
            if (isPublicRoom != false) {
                val jid =
                    if (msg.state.jid != null && !msg.state.jid.isEmpty()) {
                        msg.state.jid
                    } else msg.state.nickname + "@" + chat.api.account.settings.domain

                val participant = Participant(
                    jid,
                    Participant.EParticipantType.XMPP,
                    chat.api.account.userAtDomain
                )
                // The room's map and the affiliation's ParticipantsSet are created on first use,
                // so the first participant of an affiliation creates its set.
                handler.chatRoomApiImpl.mapOfParticipantsPerRoom.getOrPut(
                    chatKey
                ) { mutableMapOf() }
                    .getOrPut(
                        msg.state.affiliation
                    ) { ParticipantsSet() }
                    .add(participant)
                // The value 1 is only a change signal and carries no count.
                handler.chatRoomApiImpl.participantChangedObservable.onNext(1)
            } else {
                // Nothing is added for private rooms; when the chat is not ready, the event is
                // dropped without a member-list request.
                if (handler.chatRoomApiImpl.cache.isReady(chat))
                    handler.chatRoomApiImpl.requestMemberList(
                        chat,
                        chatKey
                    )
            }
        }
    }
}
