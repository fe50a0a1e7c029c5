/*
 * Logs every error raised by the joined-room list subscription made in AccountConnectedRunnable,
 * with message and stack trace.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

internal class AccountConnectedErrorConsumer(private val accountConnected: AccountConnectedRunnable) :
        Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.e(accountConnected.chatRoomApiImpl.TAG, "on Error: ${throwable.message} ${throwable.stackTrace.joinToString()}")
    }

}
