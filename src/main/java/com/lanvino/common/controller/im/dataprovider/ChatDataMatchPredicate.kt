package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.controller.im.roomdb.entities.ChatData
import io.reactivex.functions.Predicate

/**
 * Checks whether any ChatData in the list matches the provider's current chat
 */
internal class ChatDataMatchPredicate(private val provider: InstantMessageDataProvider): Predicate<List<ChatData>> {
    /**
     * Matches on both database id and chat type, since the id alone may repeat across types.
     */
    override fun test(it: List<ChatData>): Boolean =
        it.any { it.id == provider.chatId.dbId && it.type == provider.chatId.type }
}
