/*
 * Sets up joined-room syncing when an XMPP account connects. The account is added to the active
 * set, and any earlier sync object for it is replaced by a new JoinedRoomSyncApiImpl built on the
 * shared executor and chat repository. Its room-list change stream is subscribed with the three
 * AccountConnected handlers, and the resulting disposable is stored per account. A fetch is then
 * started.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApi
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApiImpl
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppAccount

internal class AccountConnectedRunnable(val chatRoomApiImpl: ChatRoomApiImpl, val xmppAccount: XmppAccount) : Runnable {
    override fun run() {
        Log.d(chatRoomApiImpl.TAG, "accountConnected ${xmppAccount.userAtDomain}")
        chatRoomApiImpl.activeAccounts.add(xmppAccount)
        if (chatRoomApiImpl.joinedRoomSyncApis.containsKey(xmppAccount)) {
            chatRoomApiImpl.joinedRoomSyncApis.remove(xmppAccount)
        }
        val joinedRoomSyncApi: JoinedRoomSyncApi = JoinedRoomSyncApiImpl(xmppAccount, chatRoomApiImpl.imExecutorService, chatRoomApiImpl.chatRepo)
        chatRoomApiImpl.joinedRoomSyncApis.put(xmppAccount, joinedRoomSyncApi)
        // The subscription is made before fetchAndUpdate below, so changes emitted by that fetch
        // already have a subscriber.
        val disposable = joinedRoomSyncApi.joinRoomsListChangedObservable()
                .subscribe(
                        AccountConnectedConsumer(this),
                        AccountConnectedErrorConsumer(this),
                        AccountConnectedAction
                )
        chatRoomApiImpl.syncDisposables[xmppAccount] = disposable
        joinedRoomSyncApi.fetchAndUpdate()
    }
}
