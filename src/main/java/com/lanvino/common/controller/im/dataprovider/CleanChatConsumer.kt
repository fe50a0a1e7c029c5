/*
 * Adapts InstantMessageDataProvider.clean to an RxJava Consumer, resetting the provider whenever a
 * chat list arrives, whatever its contents.
 */
package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.controller.im.roomdb.entities.ChatData
import io.reactivex.functions.Consumer

/**
 * Cleans the provider data
 */
internal class CleanChatConsumer(private val provider: InstantMessageDataProvider): Consumer<List<ChatData>> {
    override fun accept(list: List<ChatData>?) {
        provider.clean()
    }
}
