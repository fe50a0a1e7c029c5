/*
 * Logs errors from the chat room state subscription under the presenter's tag, keeping only the
 * message text.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

internal class ConvPresenterRoomErrorConsumer(private val consumer: ConvPresenterInitConsumer) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        Log.e(consumer.presenter.TAG, "prepareChatRoomById error " + e.message)
    }
}
