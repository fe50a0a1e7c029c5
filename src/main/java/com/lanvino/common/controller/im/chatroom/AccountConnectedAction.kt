/*
 * A stateless singleton Action whose run only writes a debug log line under the ChatRoomApi tag.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log

import io.reactivex.functions.Action

/**
 * End of an account's joined-rooms stream, which comes when its sync is destroyed.
 */
internal object AccountConnectedAction : Action {
    override fun run() {
        Log.d("ChatRoomApi", "joined rooms sync completed")
    }
}
