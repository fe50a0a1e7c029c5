/*
 * Tracks one file transfer for a chat and account: the XmppFileTransfer, its messages keyed by
 * Int, a state code, a retry count and an optional remote address. allItemsFinished logs each
 * message's status, then reports whether every message has left the in-progress and
 * outgoing-pending states. The companion lists integer state codes from PENDING (0) to REJECTED
 * (7).
 */
package com.lanvino.common.controller.im.filetransfer

import com.lanvino.common.controller.im.storiodb.entities.getStatusDescription
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppFileTransfer
import java.util.HashMap

data class FileTransferInfo(
    var chatId: Long,
    var accountId: String,
    var fileTransfer: XmppFileTransfer,
    var messages: HashMap<Int, MessageInfo>,
    var state: Int,
    val retries: Int,
    var remoteAddress: String?
) {


    /**
     * check does we have some files which still in progress
     *
     */
    fun allItemsFinished(): Boolean {
        for (messageInfo in messages.values) {
            Log.d("FileTransferApi","${messageInfo.id} :  ${messageInfo.getStatusDescription()}")
        }
        // This returns true for an empty map, since none finds no match; one message still in
        // progress or outgoing-pending makes it false.
        return messages.values.none {
            it.status.isInProgress() || it.status.isOutgoingPending
        }
    }

    companion object {
        const val PENDING = 0
        const val SENDING = 1
        const val RECEIVING = 2
        const val SENT = 3
        const val FAILED_TO_SENT = 4
        const val RECEIVE = 5
        const val FAILED_TO_RECEIVE = 6
        const val REJECTED = 7

        @Retention(AnnotationRetention.SOURCE)
        annotation class FileTransferState
    }
}
