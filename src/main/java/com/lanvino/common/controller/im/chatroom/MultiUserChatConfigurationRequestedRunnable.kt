/*
 * Answers a room configuration request by filling the server's data form from the local chat
 * room's settings and setting it back on the chat. The room comes from the cache item's unsaved
 * copy when the cached key is an InvalidJid, and from the repository otherwise. If any lookup
 * yields null, the handler returns without replying. Form fields are indexed by name so that
 * applyXmppData can work on them, and the map's values then replace the form's field list.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents
import com.rendator.sdk.pb.nano.Xmpp

internal class MultiUserChatConfigurationRequestedRunnable(
        private val handler: ChatRoomMultiUserChatHandler,
        private val chat: XmppMultiUserChat,
        private val evt: XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent
) : Runnable {

    override fun run() {
        Log.d(handler.chatRoomApiImpl.TAG, "onMultiUserChatConfigurationRequested")
        val chatJid = handler.chatRoomApiImpl.cache.getChatKeyByChat(chat) ?: return
        // For an InvalidJid key, the room is taken from the cache item's notSavedchatRoom rather
        // than looked up in the repository.
        var chatRoom = if (chatJid is InvalidJid) {
            val chatCacheItem = handler.chatRoomApiImpl.cache.getChatRoomCacheItem(chat)
            chatCacheItem
                    ?: return
            val notSavedRoom = chatCacheItem.notSavedchatRoom
                    ?: return
            notSavedRoom
        } else {
            handler.chatRoomApiImpl.chatRepo.getChatRoomByJid(chatJid)
        } ?: return
        evt.xmppDataForm.fields.forEach { field ->
            val value = field.values.joinToString("||")
            Log.d(handler.chatRoomApiImpl.TAG, "label: ${field.label} ;name: ${field.name}; required: ${field.required}; type: ${field.type}; values:$value")
        }
        val dataform = mutableMapOf<String, Xmpp.XmppDataFormField>()
        evt.xmppDataForm.fields.forEach { dataform[it.name] = it }
        // applyXmppData is called for MAX_USERS, with 512, only when the server form has no such
        // field, so a server-sent field is left alone.
        if (!dataform.containsKey(XmppDataFormConf.MAX_USERS.name)) {
            handler.applyXmppData(dataform, XmppDataFormConf.MAX_USERS, "512")
        }
        handler.applyXmppData(dataform, XmppDataFormConf.ROOM_NAME, chatRoom.name)
        handler.applyXmppData(dataform, XmppDataFormConf.ROOM_DESC, chatRoom.description)
        // These three flags follow the room kind. A collab room gets members-only 0, persistent 0
        // and public 0. A non-collab public room gets 0, 1 and 1. A non-collab non-public room
        // gets 1, 1 and 0.
        handler.applyXmppData(dataform, XmppDataFormConf.MEMBERS_ONLY, if (!chatRoom.isCollab && !chatRoom.publicRoom) "1" else "0")
        handler.applyXmppData(dataform, XmppDataFormConf.PERSISTENT_ROOM, if (chatRoom.isCollab) "0" else "1")
        handler.applyXmppData(dataform, XmppDataFormConf.PUBLIC_ROOM, if (!chatRoom.isCollab && chatRoom.publicRoom) "1" else "0")
        handler.applyXmppData(dataform, XmppDataFormConf.MAX_HISTORY_FETCH, 300.toString())
        handler.applyXmppData(dataform, XmppDataFormConf.ROOM_WHOIS, chatRoom.anonymousMode.getMucWhoIsValue())
        handler.applyXmppData(dataform, XmppDataFormConf.ROOM_ANONIMITY, chatRoom.anonymousMode.value)
        handler.applyXmppData(dataform, XmppDataFormConf.ALLOW_INVITES, "1")
        handler.applyXmppData(dataform, XmppDataFormConf.CHANGE_SUBJECT, "1")

        // The form's fields are overwritten before chat.configurations is set, so the edited
        // values are the ones sent. mutableMapOf keeps insertion order: the server's fields in
        // order, followed by any added ones.
        evt.xmppDataForm.fields = dataform.values.toTypedArray()
        chat.configurations = evt.xmppDataForm

    }
}
