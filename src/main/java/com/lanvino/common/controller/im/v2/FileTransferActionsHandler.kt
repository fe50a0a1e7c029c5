/*
 * Callbacks for acting on a file transfer shown as a message list item: accept, reject or retry
 * it.
 */
package com.lanvino.common.controller.im.v2

import com.lanvino.common.uireusable.datatypes.MessageListItemData

interface FileTransferActionsHandler {
    fun accept(messageListItemData: MessageListItemData)
    fun reject(messageListItemData: MessageListItemData)
    fun retry(item: MessageListItemData)
}
