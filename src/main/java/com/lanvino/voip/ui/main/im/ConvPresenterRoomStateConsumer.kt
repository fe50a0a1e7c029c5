/*
 * Handles the room state events that pass the key filter. It logs the room key and the name of the
 * new state, then fires CONVERSATION_UPDATED on the presenter.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.chatroom.ChatRoomStateEvent
import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

internal class ConvPresenterRoomStateConsumer(private val consumer: ConvPresenterInitConsumer) : Consumer<ChatRoomStateEvent> {

    override fun accept(event: ChatRoomStateEvent) {
        Log.d(consumer.presenter.TAG, "Room " + event.key + " state changed to " + event.state.name)
        consumer.presenter.firePresenterEvent(ConvPresenter.Events.CONVERSATION_UPDATED)
    }
}
