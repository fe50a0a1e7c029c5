/*
 * Passes only the room state events whose key equals the conversation's room key parsed as a Jid.
 * The key is read again on every event.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.chatroom.ChatRoomStateEvent
import com.lanvino.common.controller.im.v2.Jid

import io.reactivex.functions.Predicate

internal class ConvPresenterRoomKeyFilter(private val consumer: ConvPresenterInitConsumer) : Predicate<ChatRoomStateEvent> {

    override fun test(it: ChatRoomStateEvent): Boolean {
        return it.key == Jid.fromString(consumer.presenter.conversationData.getChatRoomKey())
    }
}
