/*
 * Error consumer for XmppChatApi's conversation-removed subscription; it ignores every Throwable.
 */
package com.lanvino.common.controller.im.xmpp

import io.reactivex.functions.Consumer

internal object ConversationRemovedErrorIgnorer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // do nothing
    }
}
