/*
 * Holds one transfer message's id, external id, status and progress, built by the two fromMessage
 * overloads from either stored message type.
 */
package com.lanvino.common.controller.im.filetransfer

import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus

data class MessageInfo(
    var id: Long?,
    val externalId: String,
    var status: MessageStatus,
    var progress: Int,
) {

    /**
     * Because it is declared outside the constructor, filePath is left out of the data class's
     * equals, hashCode, copy and toString.
     */
    var filePath: String? = null

    companion object {
        fun fromMessage(msg: Message): MessageInfo {
            return MessageInfo(
                msg.id,
                msg.externalId,
                MessageStatus.fromStatusId(msg.status),
                msg.fileProgress
            )
        }

        /**
         * Unlike the other overload, progress here is taken from fileTransferState, not
         * fileProgress.
         */
        fun fromMessage(msg: InstantMessageData): MessageInfo {
            return MessageInfo(
                msg.id,
                msg.externalId,
                MessageStatus.fromStatusId(msg.status),
                msg.fileTransferState,
            )
        }
    }
}
