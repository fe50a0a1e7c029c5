/*
 * Every SDK multi-user chat callback does one of two things. It either wraps the event, with this
 * handler and the chat or account, in its own runnable and queues it on chatRoomApiImpl's IM
 * executor, or it only logs that the event is unused and drops it. The callbacks thus return at
 * once on the SDK's thread, and all handling of an event happens in its runnable. applyXmppData is
 * a helper for filling room configuration forms.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.handler.XmppMultiUserChatHandler
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents
import com.rendator.sdk.pb.nano.Xmpp

/**
 * Receives the SDK's multi-user chat events and hands each one, as its runnable, to the IM
 * executor, so the chat room state is only changed there.
 */
class ChatRoomMultiUserChatHandler(val chatRoomApiImpl: ChatRoomApiImpl) : XmppMultiUserChatHandler {

    /**
     * Queues the runnable rather than running it, so no event handling happens on the caller's
     * thread.
     */
    private fun post(runnable: Runnable) {
        chatRoomApiImpl.imExecutorService.execute(runnable)
    }

    /** Puts the value in the form field of the given configuration entry, adding the field if the form lacks it. */
    fun applyXmppData(dataform: MutableMap<String, Xmpp.XmppDataFormField>, conf: XmppDataFormConf, value: String) {
        // Reuses the field under conf.name when present; otherwise it creates one with that name
        // and puts it into the map, so the caller's map gains the field.
        val field = dataform.getOrPut(conf.name) { Xmpp.XmppDataFormField().also { it.name = conf.name } }
        // Replaces any existing values with exactly one: a field holding ["a", "b"] ends as
        // [value].
        field.values = arrayOf(value)
    }

    /**
     * Service availability, readiness, state and subject changes, new messages, participant
     * changes, invitations, errors, leaving and list requests are all queued with their chat and
     * event.
     */
    override fun onServiceAvailability(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.ServiceAvailabilityEvent) =
            post(ServiceAvailabilityRunnable(this, event, chat))

    /**
     * List retrieval is tied to the account rather than a chat, so the runnable gets the account.
     */
    override fun onRoomListRetrieved(account: XmppAccount, event: XmppMultiUserChatEvents.RoomListRetrievedEvent) =
            post(RoomListRetrievedRunnable(this, account, event))

    /**
     * Bookmarks are only logged; nothing is queued for them.
     */
    override fun onRoomBookmarksReceived(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.RoomBookmarksReceivedEvent) {
        Log.d(chatRoomApiImpl.TAG, "onRoomBookmarksReceived: not used")
    }

    override fun onMultiUserChatReady(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.MultiUserChatReadyEvent) =
            post(OnMultiUserChatReadyRunnable(this, event, chat))

    override fun onMultiUserChatRoomStateChanged(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent) =
            post(ChatRoomStateChangedRunnable(this, event, chat))

    override fun onMultiUserChatSubjectChanged(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent) =
            post(ChatRoomSubjectChangedRunnable(this, event, chat))

    override fun onMultiUserChatNewMessage(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.MultiUserChatNewMessageEvent) =
            post(OnMultiUserChatNewMessageRunnable(this, event, chat))

    /**
     * Send results pass no chat to the runnable, only the event.
     */
    override fun onSendMessageSuccess(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.SendMessageSuccessEvent) =
            post(SendMessageSuccessRunnable(this, event))

    override fun onSendMessageFailure(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.SendMessageFailureEvent) =
            post(SendMessageFailureRunnable(this, event))

    override fun onParticipantAdded(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.ParticipantAddedEvent) =
            post(ParticipantAddedRunnable(this, event, chat))

    override fun onParticipantRemoved(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.ParticipantRemovedEvent) =
            post(ParticipantRemovedRunnable(this, event, chat))

    /**
     * Participant updates, self updates and chat states are logged and dropped, so no runnable
     * sees them.
     */
    override fun onParticipantUpdated(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.ParticipantUpdatedEvent) {
        Log.d(chatRoomApiImpl.TAG, "onParticipantUpdated: not used")
    }

    override fun onParticipantSelfUpdated(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent) {
        Log.d(chatRoomApiImpl.TAG, "onParticipantSelfUpdated: not used")
    }

    override fun onParticipantChatStateReceived(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.ParticipantChatStateEvent) {
        Log.d(chatRoomApiImpl.TAG, "onParticipantChatStateReceived: not used")
    }

    override fun onMultiUserChatInvitationReceived(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent) =
            post(MultiUserChatInvitationReceivedRunnable(this, chat, event))

    override fun onMultiUserChatInvitationDeclined(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent) {
        Log.d(chatRoomApiImpl.TAG, "onMultiUserChatInvitationDeclined: not used")
    }

    override fun onMultiUserChatError(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.MultiUserChatErrorEvent) =
            post(MultiUserChatErrorRunnable(this, chat, event))

    override fun onLocalUserLeft(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.LocalUserLeftEvent) =
            post(LocalUserLeftRunnable(this, event, chat))

    override fun onMultiUserChatConfigurationRequested(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent) =
            post(MultiUserChatConfigurationRequestedRunnable(this, chat, event))

    override fun onMultiUserChatListRequested(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.MultiUserChatListRequestedEvent) =
            post(OnMultiUserChatListRequestedRunnable(this, event, chat))
}
