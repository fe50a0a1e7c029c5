/*
 * Handles the SDK's report that a group chat service is available for an account. It records the
 * service and requests the room list. It then applies join data that was waiting for the service
 * and replays collab setups that were deferred. Finally it publishes the set of accounts that now
 * have a service.
 */
package com.lanvino.common.controller.im.chatroom

import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

class ServiceAvailabilityRunnable(
        private val handler: ChatRoomMultiUserChatHandler,
        private val evt: Xmppmultiuserchat.XmppMultiUserChatEvents.ServiceAvailabilityEvent,
        private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        Log.d(handler.chatRoomApiImpl.TAG, "onServiceAvailability() - " + evt.available + " " + evt.service)
        // Acts only for an available, non-empty service on a chat whose API and account are
        // present, and only for an account the app knows.
        if (evt.available && !TextUtils.isEmpty(evt.service) && chat.api != null && chat.api.account != null) {
            val account = BriaGraph.accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(chat.api.account))
            if (account != null) {
                chat.api.getRoomList()
                // The entry is added before the pending data and collab setups are applied, so
                // initCollabSync now passes its service check instead of putting the request back
                // on the waiting list.
                handler.chatRoomApiImpl.serviceForAccount.put(chat.api.account.userAtDomain, evt.service)
                val rooms = handler.chatRoomApiImpl.pendingRoomSyncing[chat.api.account]
                if (rooms != null && rooms.isNotEmpty()) {
                    handler.chatRoomApiImpl.applyServerData(rooms, chat.api.account)
                }
                // Reset so the room list requested above does not queue detail downloads.
                handler.chatRoomApiImpl.downloadRoomInfos[chat.api.account] = false

                val setup = handler.chatRoomApiImpl.cache.waitingCollabList
                // Each CollabChatInfo is unpacked into room Jid, name, password and account. Each
                // initCollabChat call runs later on imExecutorService, and errors are only logged.
                for ((jid, name, password, xmppAccount) in setup) {
                    handler.chatRoomApiImpl.initCollabChat(jid, name, password, xmppAccount).subscribe({ }, {
                        Log.e("CHAT_ROOM", "initCollabChat", it)
                    })
                }
                // Cleared right after the replays are queued, so a later availability event does
                // not replay them again.
                setup.clear()

                handler.chatRoomApiImpl.serviceAvailabilityObservable.onNext(handler.chatRoomApiImpl.serviceForAccount.keys)
            }
        }
    }

}
