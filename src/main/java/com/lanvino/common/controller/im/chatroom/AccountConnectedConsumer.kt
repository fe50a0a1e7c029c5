/*
 * Rx consumer bound to one AccountConnectedRunnable, from which it takes both the ChatRoomApiImpl
 * and the XmppAccount.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

/**
 * Applies each joined-rooms list read from the account's server storage to the local rooms.
 */
internal class AccountConnectedConsumer(private val accountConnected: AccountConnectedRunnable) :
        Consumer<List<JoinedRoomData>> {
    /**
     * Runs for every emitted list, empty ones included, logging the count and passing the whole
     * list to applyServerData.
     */
    override fun accept(rooms: List<JoinedRoomData>) {
        Log.d(accountConnected.chatRoomApiImpl.TAG, "joined rooms from server: ${rooms.size}")
        accountConnected.chatRoomApiImpl.applyServerData(rooms, accountConnected.xmppAccount)
    }
}
