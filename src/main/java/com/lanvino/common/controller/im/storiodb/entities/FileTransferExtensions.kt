/*
 * Stores file and image transfer state in one integer status field. The high byte names the
 * transfer kind (256 outgoing file, 512 outgoing image, 768 incoming file, 1024 incoming image, as
 * the description table at the end shows), and the low byte names the stage; bit 0 of an incoming
 * status is a read flag. The moveTo functions rewrite the stage but keep the prefix, and keep the
 * read bit where needed; they also reset or fill the progress field. The predicates split the
 * status back apart to choose list icons, texts, progress bars and buttons. The same logic is
 * repeated for each receiver type, so any change to the encoding must be made in every copy.
 */
package com.lanvino.common.controller.im.storiodb.entities

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.im.filetransfer.MessageInfo
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.notification.FileTransferNotificationData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import java.io.File

/**
 * Sets the progress to 100 and the stage to 7, so an outgoing file at 257 becomes 263
 * (OUTGOING_FT_SENT).
 */
fun InstantMessageData.moveToSentStatus() {
    fileTransferState = 100
    status = getStatusPrefix() or 7
}

fun InstantMessageData.moveToNotExists() {
    fileTransferState = 0
    status = getStatusPrefix() or 0x0A
}

fun InstantMessageData.moveToFailToSend() {
    fileTransferState = 0
    status = getStatusPrefix() or 6
}

/**
 * Keeps the read bit, so an incoming file that was receiving and read, 771, becomes 768 or 1 or 4
 * = 773 (INCOMING_FT_FAILED_TO_RECEIVE_READ).
 */
fun InstantMessageData.moveToFailToReceive() {
    fileTransferState = 0
    status = getStatusPrefix() or (status and 1) or 4
}

fun InstantMessageData.moveToLocalCancel() {
    fileTransferState = 0
    status = getStatusPrefix() or 8
}

fun InstantMessageData.moveToRemoteCancel() {
    fileTransferState = 0
    status = getStatusPrefix() or 9
}

fun InstantMessageData.moveToUnknownError() {
    fileTransferState = 0
    status = getStatusPrefix() or 0x0B
}

/**
 * Stage 0x12 is 18. A prompt that was already read, 769, becomes 768 or 18 or 1 = 787
 * (WAITING_FOR_USER_PROMPT_SHOW_INFO_READ), which isWaitingForUserPrompt still counts as waiting.
 */
fun InstantMessageData.moveToShowInfo() {
    fileTransferState = 0
    status = getStatusPrefix() or 0x12 or (status and 1)
}

/**
 * The progress value is left untouched here. Only the stage and the read bit change.
 */
fun InstantMessageData.moveToProgress() {
    // An incoming transfer keeps its read bit: 769 becomes 771.
    if (isIncomingFT()) {
        status = getStatusPrefix() or 2 or (status and 1)
    } else {
        // An outgoing transfer has no read bit, so 256 or 512 simply gains stage 1 and becomes 257
        // or 513.
        status = getStatusPrefix() or 1
    }
}

fun InstantMessageData.getStatusDescription(): String = status.getStatusDescription()
// The high byte of the status holds the transfer kind (file/image, incoming/outgoing)
fun InstantMessageData.getStatusPrefix() = status and 0xFF00
/**
 * Depends only on the masked stage (1 or 2), not on the direction prefix.
 */
fun InstantMessageData.isInProgress() = isOutgoingTransferSending() || isIncomingReceiving()
/**
 * Only the incoming file and incoming image prefixes count. Any other high byte, including 0 for
 * plain messages, is not incoming.
 */
fun InstantMessageData.isIncomingFT() = getStatusPrefix() in intArrayOf(768, 1024)
fun InstantMessageData.isOutgoingFT() = getStatusPrefix() in intArrayOf(256, 512)
fun InstantMessageData.isOutgoingImage() =  getStatusPrefix() == 512
// Incoming statuses keep the read flag in bit 0, which is masked out here
fun InstantMessageData.getStatusWithoutPrefix() = status and (if(isIncomingFT()) 254 else 255)
fun InstantMessageData.isOutgoingTransferSending() = getStatusWithoutPrefix() == 1
fun InstantMessageData.isIncomingReceiving() = getStatusWithoutPrefix() == 2
/**
 * Plain message statuses such as 10 or 20 have prefix 0, so they are never transfers.
 */
fun InstantMessageData.isTransfer() = getStatusPrefix() in intArrayOf(768, 1024, 256, 512)
/**
 * Stage 0 also matches a plain status of 0 or a bare prefix such as 768, because no direction
 * check is made here.
 */
fun InstantMessageData.isOutgoingPending() = getStatusWithoutPrefix() == 0
/**
 * Stage 6 and stage 16 both count as received. For example, an incoming image at 1041 masks with
 * 254 to 16.
 */
fun InstantMessageData.isIncomingReceived() = isIncomingFT() && (getStatusWithoutPrefix() == 6 || getStatusWithoutPrefix() == 16)
/**
 * Both stage 8 and stage 10 count. Under the incoming mask, 778 and 779 both reduce to 10.
 */
fun InstantMessageData.isLocalCancel() = getStatusWithoutPrefix() == 8 || getStatusWithoutPrefix() == 10
/**
 * Outgoing transfers qualify at any stage. Incoming ones qualify only once the file is actually
 * there.
 */
fun InstantMessageData.isTransferValidForForwarding() = isTransfer() && (isOutgoingFT() || isIncomingReceived())

/**
 * An incoming transfer has bit 0 set. Otherwise the plain unread statuses 10 and 12 both become 11
 * (INCOMING_READ), and any other status is left alone.
 */
fun InstantMessageData.markRead() {
    if (isIncomingFT()) status = status or 1
    else if (status == 10 || status == 12) status = 11
}

/**
 * Unread means an incoming transfer whose bit 0 is still clear, for example 770 but not 771.
 */
fun InstantMessageData.isFileTransferUnread() = isIncomingFT() && (status and 1) == 0

/**
 * Same state machine as the InstantMessageData versions above, but this copy writes fileProgress
 * instead of fileTransferState.
 */
fun Message.moveToSentStatus() {
    fileProgress = 100
    status = getStatusPrefix() or 7
}

fun Message.moveToNotExists() {
    fileProgress = 0
    status = getStatusPrefix() or 0x0A
}

fun Message.moveToFailToSend() {
    fileProgress = 0
    status = getStatusPrefix() or 6
}

/**
 * Keeps the prefix and the read bit, then sets stage 4.
 */
fun Message.moveToFailToReceive() {
    fileProgress = 0
    status = getStatusPrefix() or (status and 1) or 4
}

fun Message.moveToLocalCancel() {
    fileProgress = 0
    status = getStatusPrefix() or 8
}

fun Message.moveToRemoteCancel() {
    fileProgress = 0
    status = getStatusPrefix() or 9
}

fun Message.moveToUnknownError() {
    fileProgress = 0
    status = getStatusPrefix() or 0x0B
}

fun Message.moveToShowInfo() {
    fileProgress = 0
    status = getStatusPrefix() or 0x12 or (status and 1)
}

/**
 * Incoming transfers keep their read bit. Outgoing ones get stage 1. The progress value is not
 * touched.
 */
fun Message.moveToProgress() {
    if (isIncomingFT()) {
        status = getStatusPrefix() or 2 or (status and 1)
    } else {
        status = getStatusPrefix() or 1
    }
}

fun Message.getStatusDescription(): String = status.getStatusDescription()
fun Message.getStatusPrefix() = status and 0xFF00
fun Message.isInProgress() = isOutgoingTransferSending() || isIncomingReceiving()
fun Message.isIncomingFT() = getStatusPrefix() in intArrayOf(768, 1024)
fun Message.isOutgoingFT() = getStatusPrefix() in intArrayOf(256, 512)
fun Message.isOutgoingImage() =  getStatusPrefix() == 512
/**
 * For incoming statuses, mask 254 drops the read bit, so 775 and 774 both give 6. Outgoing
 * statuses keep all low bits.
 */
fun Message.getStatusWithoutPrefix() = status and (if(isIncomingFT()) 254 else 255)
fun Message.isOutgoingTransferSending() = getStatusWithoutPrefix() == 1
fun Message.isIncomingReceiving() = getStatusWithoutPrefix() == 2
fun Message.isTransfer() = getStatusPrefix() in intArrayOf(768, 1024, 256, 512)
fun Message.isOutgoingPending() = getStatusWithoutPrefix() == 0
fun Message.isIncomingReceived() = isIncomingFT() && (getStatusWithoutPrefix() == 6 || getStatusWithoutPrefix() == 16)
fun Message.isLocalCancel() = getStatusWithoutPrefix() == 8 || getStatusWithoutPrefix() == 10
fun Message.isTransferValidForForwarding() = isTransfer() && (isOutgoingFT() || isIncomingReceived())

/**
 * Mirrors InstantMessageData.markRead: incoming transfers set bit 0, and plain statuses 10 and 12
 * become 11.
 */
fun Message.markRead() {
    if (isIncomingFT()) status = status or 1
    else if (status == 10 || status == 12) status = 11
}

fun Message.isFileTransferUnread() = isIncomingFT() && (status and 1) == 0

/**
 * This read-only copy for list items adds finer kind checks. Unlike the Message copies, its
 * sending and receiving checks also test the direction.
 */
fun MessageListItemData.isFileTransferUnread() = isIncomingFT() && (status and 1) == 0
fun MessageListItemData.isTransfer() = getStatusPrefix() in intArrayOf(768, 1024, 256, 512)
fun MessageListItemData.isIncomingFT() = getStatusPrefix() in intArrayOf(768, 1024)
fun MessageListItemData.isOutgoingFT() = getStatusPrefix() in intArrayOf(256, 512)
fun MessageListItemData.isOutgoingFile() = getStatusPrefix() == 256
fun MessageListItemData.isIncomingFile() = getStatusPrefix() == 768
fun MessageListItemData.isOutgoingImage() = getStatusPrefix() == 512
fun MessageListItemData.isIncomingImage() = getStatusPrefix() == 1024
fun MessageListItemData.isIncomingReceived() = isIncomingFT() && (getStatusWithoutPrefix() == 6 || getStatusWithoutPrefix() == 16)
fun MessageListItemData.isIncomingReceiving() = isIncomingFT() && (getStatusWithoutPrefix() == 2)
/**
 * Requires an outgoing prefix, so an unread incoming prompt (768, stage 0) is not counted as
 * pending.
 */
fun MessageListItemData.isOutgoingTransferPending() = isOutgoingFT() && getStatusWithoutPrefix() == 0
fun MessageListItemData.isOutgoingTransferSending() = isOutgoingFT() && getStatusWithoutPrefix() == 1
fun MessageListItemData.isOutgoingTransferSent() = isOutgoingFT() && getStatusWithoutPrefix() == 7
fun MessageListItemData.getStatusPrefix() = status and 0xFF00
fun MessageListItemData.getStatusWithoutPrefix() = status and (if(isIncomingFT()) 254 else 255)
/**
 * Infix and binds tighter than ==, so this tests whether bit 0x10 of the stage is clear.
 * Received-and-checked incoming statuses such as 784 fail this test.
 */
fun MessageListItemData.isFileTransferMessageIsNotChecked() = getStatusWithoutPrefix() and 0x10 == 0
/**
 * True for any outgoing image, and for any other status whose stage lacks bit 16. For example, 774
 * gives stage 6 and true, while 1040 gives stage 16 and false.
 */
fun MessageListItemData.shouldShowImage() = (getStatusPrefix() == 512 || isFileTransferMessageIsNotChecked())
fun MessageListItemData.isInProgress() = isOutgoingTransferSending() || isIncomingReceiving()
fun MessageListItemData.getStatusDescription(): String = status.getStatusDescription()
/**
 * Counts stages 6 and 2 as failed for both outgoing kinds.
 */
fun MessageListItemData.isOutgoingFailToSend() = isOutgoingFT() && getStatusWithoutPrefix() in intArrayOf(6, 2)
fun MessageListItemData.isOutgoingUnknown() = isOutgoingFT() && getStatusWithoutPrefix() == 11
fun MessageListItemData.isRejected() = isOutgoingFT() && getStatusWithoutPrefix() == 9
fun MessageListItemData.isImageTransfer() = getStatusPrefix() in intArrayOf(1024, 512)

fun Message.isImageTransfer() = getStatusPrefix() in intArrayOf(1024, 512)
fun InstantMessageData.isImageTransfer() = getStatusPrefix() in intArrayOf(1024, 512)
fun InstantMessageData.isFileTransfer() = getStatusPrefix() in intArrayOf(768, 256)
fun Message.isFileTransfer() = getStatusPrefix() in intArrayOf(768, 256)
/**
 * Incoming transfers show the icon only while receiving. Outgoing files and images share the same
 * stage list, which leaves out sent (7).
 */
fun MessageListItemData.isStatusIconVisible() =
        isIncomingFT() && getStatusWithoutPrefix() in intArrayOf(2)
        || isOutgoingFile() && getStatusWithoutPrefix() in intArrayOf(0, 1, 6, 8, 9, 10, 11)
        ||isOutgoingImage() && getStatusWithoutPrefix() in intArrayOf(0, 1, 6, 8, 9, 10, 11)

/**
 * Each kind has its own list of stages. For example, an outgoing image at 518 (stage 6) shows
 * text, but at 519 (stage 7) it does not.
 */
fun MessageListItemData.isStatusTextVisible() =
        isIncomingFile() && getStatusWithoutPrefix() in intArrayOf(2, 6, 8, 10, 12, 14, 16)
        || isIncomingImage() && getStatusWithoutPrefix() in intArrayOf()
        || isOutgoingFile() && getStatusWithoutPrefix() in intArrayOf(0, 1, 6, 7, 8, 9, 10, 11)
        || isOutgoingImage() && getStatusWithoutPrefix() in intArrayOf(0, 6)

/**
 * Branch order matters. An incoming transfer always gets the cancel icon whatever its stage,
 * because it is tested first; only outgoing kinds look at the stage. A non-transfer falls through
 * to the accept icon.
 */
fun MessageListItemData.getStatusIcon() = when {
    isIncomingFT() -> R.drawable.ic_cancel_transfer
    isOutgoingImage() -> when(getStatusWithoutPrefix()) {
        0 -> R.drawable.ic_waiting_file
        1 -> R.drawable.ic_cancel_transfer
        6, 11 -> R.drawable.ic_retry_transfer
        // Local and remote cancel share the declined icon.
        8, 9 -> R.drawable.ic_transfer_declined
        10 -> R.drawable.ic_transfer_declined
        else -> R.drawable.ic_cancel_transfer
    }
    isOutgoingFile() -> when(getStatusWithoutPrefix()) {
        0 -> R.drawable.ic_waiting_file
        1 -> R.drawable.ic_cancel_transfer
        6, 11 -> R.drawable.ic_retry_transfer
        // Only outgoing files show an icon for sent. Outgoing images fall to the else branch at
        // stage 7.
        7 -> R.drawable.ic_accept_file
        8, 9 -> R.drawable.ic_transfer_declined
        10 -> R.drawable.ic_transfer_declined
        else -> R.drawable.ic_cancel_transfer
    }
    else -> R.drawable.ic_accept_file
}

/**
 * An incoming image at stage 2 is already covered by the first clause, and likewise the outgoing
 * image by the third.
 */
fun MessageListItemData.isProgressBarVisible() = isIncomingFT() && getStatusWithoutPrefix() == 2 ||
        isIncomingImage() && getStatusWithoutPrefix() in intArrayOf(2) ||
        isOutgoingFT() && getStatusWithoutPrefix() == 1 ||
        isOutgoingImage() && getStatusWithoutPrefix() in intArrayOf(1)

/**
 * Starts from an empty string. Any stage or kind that no branch handles returns "", so callers
 * receive an empty label rather than null.
 */
fun MessageListItemData.getStatusText(context: Context): String {
    var text = ""
    if (isIncomingFT()) text = when (getStatusWithoutPrefix()) {
        2 -> context.getString(R.string.tCancel)
        8 -> context.getString(R.string.tTransferRejected)
        // Incoming stages 8, 10, 12 and 14 (masked from the cancel and error statuses) all read as
        // rejected.
        10, 12, 14 -> context.getString(R.string.tTransferRejected)
        6, 16 -> context.getString(R.string.tTransferComplete)
        else -> text
    } else if (isOutgoingFT()) text = when (getStatusWithoutPrefix()) {
        0 -> context.getString(R.string.tWaitingStatus)
        1 -> context.getString(R.string.tCancel)
        // Failure (6), unknown error (11) and not-exists (10, at 234) all offer a retry.
        6, 11 -> context.getString(R.string.tRetryTransfer)
        7 -> context.getString(R.string.tTransferComplete)
        8, 9 -> context.getString(R.string.tTransferDeclined)
        10 -> context.getString(R.string.tRetryTransfer)
        else -> text
    }
    return text
}

/**
 * The bottom line appears for incoming failures (stage 4) and outgoing failures. Outgoing images
 * additionally show it for sent and declined.
 */
fun MessageListItemData.isBottomStatusVisible() = isIncomingFT() && getStatusWithoutPrefix() in intArrayOf(4)
        || isIncomingImage() && getStatusWithoutPrefix() in intArrayOf(2)
        || isOutgoingFT() && getStatusWithoutPrefix() in intArrayOf(6, 2, 11)
        || isOutgoingImage() && getStatusWithoutPrefix() in intArrayOf(7, 9, 8, 6, 2)

/**
 * Follows the same branch order as isBottomStatusVisible. An outgoing file only ever gets the
 * failure text here, while an outgoing image can also report complete or declined.
 */
fun MessageListItemData.getStatusBottomText(context: Context): String {
    var text = ""
    if (isIncomingFT()) {
        if (getStatusWithoutPrefix() == 4) text = context.getString(R.string.tTransferFailed)
    } else if (isOutgoingFile()) {
        if (getStatusWithoutPrefix() in intArrayOf(2, 6, 11))
            text = context.getString(R.string.tTransferFailed)
    } else if (isOutgoingImage()) {
        text = when (getStatusWithoutPrefix()) {
            2, 6, 11 -> context.getString(R.string.tTransferFailed)
            7 -> context.getString(R.string.tTransferComplete)
            8, 9 -> context.getString(R.string.tTransferDeclined)
            else -> text
        }
    }
    return text
}

/**
 * Matching ignores case. A null extension makes toLowerCase return null, which falls to the
 * generic file icon.
 */
fun MessageListItemData.getIconByFileType() = when (fileExtension?.toLowerCase()) {
    "doc", "docx" -> R.drawable.ic_filetype_word
    "xls", "xlsx" -> R.drawable.ic_filetype_excel
    "pdf" -> R.drawable.ic_filetype_pdf
    else -> R.drawable.ic_file_24dp
}

/**
 * Ignores case, and a null extension is never an image. Note that "jpeg" is not in the list.
 */
fun MessageListItemData.isImageExtension() = listOf("jpg", "png", "gif").contains(fileExtension?.toLowerCase())

/**
 * Waiting means incoming at stage 0, or at 18 once moveToShowInfo has run. The read bit does not
 * matter, so 768, 769, 786 and 787 all match.
 */
fun InstantMessageData.isWaitingForUserPrompt() = isIncomingFT() && (getStatusWithoutPrefix() == 0
        || getStatusWithoutPrefix() == 18)

fun MessageListItemData.isWaitingForUserPrompt() = isIncomingFT() && (getStatusWithoutPrefix() == 0
        || getStatusWithoutPrefix() == 18)
/**
 * The notification data type gets its own copies of the same masking helpers, defined just below.
 */
fun FileTransferNotificationData.isWaitingForUserPrompt() = isIncomingFT() && (getStatusWithoutPrefix() == 0
        || getStatusWithoutPrefix() == 18)

fun FileTransferNotificationData.isIncomingFT() = getStatusPrefix() in intArrayOf(768, 1024)
fun FileTransferNotificationData.getStatusPrefix() = status and 0xFF00
fun FileTransferNotificationData.getStatusWithoutPrefix() = status and (if(isIncomingFT()) 254 else 255)
fun FileTransferNotificationData.isInProgress() = isOutgoingTransferSending() || isIncomingReceiving()
/**
 * Checks only the stage, so an incoming status can never match, because its stage 1 is masked
 * away.
 */
fun FileTransferNotificationData.isOutgoingTransferSending() = getStatusWithoutPrefix() == 1
fun FileTransferNotificationData.isIncomingReceiving() = getStatusWithoutPrefix() == 2
fun FileTransferNotificationData.isTransfer() = getStatusPrefix() in intArrayOf(768, 1024, 256, 512)
fun FileTransferNotificationData.isIncomingReceived() = isIncomingFT() && (getStatusWithoutPrefix() == 6 || getStatusWithoutPrefix() == 16)

/**
 * Only the show-info stage 18 (786 or 787) shows the extra info line.
 */
fun MessageListItemData.isTransferActionInfoVisible() = isIncomingFT() && getStatusWithoutPrefix() == 18

/**
 * Accept and decline buttons appear in exactly the same states as the user prompt.
 */
fun MessageListItemData.isAcceptDeclineVisible() = isWaitingForUserPrompt()

/**
 * The time shows once a transfer has finished: an incoming one at stage 6 or 16, or an outgoing
 * one at stage 7.
 */
fun MessageListItemData.isTimeVisible() =
        isIncomingFT() && getStatusWithoutPrefix() in intArrayOf(6, 16)
        || isOutgoingFT() && getStatusWithoutPrefix() in intArrayOf(7)

/**
 * Uses the raw intValue of the status, so the same name table applies to transfer events too.
 */
fun MessageInfo.getStatusDescription(): String = status.intValue.getStatusDescription()

fun File.getDataType() = when(extension) {
    "3gp" -> "video/*"
    "avi" -> "video/*"
    "doc" -> "application/msword"
    "docx" -> "application/msword"
    "gif" -> "image/gif"
    "jpeg" -> "image/jpeg"
    "jpg" -> "image/jpeg"
    "mp3" -> "audio/x-wav"
    "mp4" -> "video/*"
    "mpe" -> "video/*"
    "mpeg" -> "video/*"
    "mpg" -> "video/*"
    "pdf" -> "application/pdf"
    "png" -> "image/jpeg"
    "ppt" -> "application/vnd.ms-powerpoint"
    "pptx" -> "application/vnd.ms-powerpoint"
    "rar" -> "application/zip"
    "rtf" -> "application/rtf"
    "txt" -> "text/plain"
    "wav" -> "audio/x-wav"
    "xls", "xlsx" -> "application/vnd.ms-excel"
    "zip" -> "application/zip"
    else -> "*/*"
}

/**
 * Looks up full statuses, prefix included, for a readable name. Plain messages use values below
 * 256 with no prefix. Any combination not listed here, such as 776, gives UNKNOWN_STATUS.
 */
private fun Int.getStatusDescription(): String = when(this) {
    20 -> "LOCAL"

    // Plain messages
    1 -> "OUTGOING_PENDING"
    2 -> "OUTGOING_SENT"
    3 -> "OUTGOING_SENDING_FAILED"
    4 -> "OUTGOING_DELIVERED"
    5 -> "OUTGOING_NOT_DELIVERED"
    6 -> "OUTGOING_SEEN"
    10 -> "INCOMING_UNREAD"
    11 -> "INCOMING_READ"
    12 -> "INCOMING_COLLAB_UNREAD"

    // Outgoing files
    256 -> "OUTGOING_FT_PENDING"
    257 -> "OUTGOING_FT_SENDING"
    258 -> "OUTGOING_FT_FAIL_TO_SEND_ONCE"
    259 -> "OUTGOING_FT_FAIL_TO_SEND_TWICE"
    262 -> "OUTGOING_FT_FAIL_TO_SEND"
    263 -> "OUTGOING_FT_SENT"
    264 -> "OUTGOING_FT_LOCAL_CANCEL"
    265 -> "OUTGOING_FT_REMOTE_CANCEL"
    266 -> "OUTGOING_FT_NOT_EXISTS"
    267 -> "OUTGOING_FT_UNKNOWN_ERROR"

    // Outgoing images
    512 -> "OUTGOING_IMAGE_TRANSFER_PENDING"
    513 -> "OUTGOING_IMAGE_TRANSFER_SENDING"
    514 -> "OUTGOING_IMAGE_TRANSFER_FAIL_TO_SENT_ONCE"
    515 -> "OUTGOING_IMAGE_TRANSFER_FAIL_TO_SENT_TWICE"
    518 -> "OUTGOING_IMAGE_TRANSFER_FAIL_TO_SEND"
    519 -> "OUTGOING_IMAGE_TRANSFER_SENT"
    520 -> "OUTGOING_IMAGE_TRANSFER_LOCAL_CANCEL"
    521 -> "OUTGOING_IMAGE_TRANSFER_REMOTE_CANCEL"
    522 -> "OUTGOING_IMAGE_TRANSFER_NOT_EXISTS"
    523 -> "OUTGOING_IMAGE_TRANSFER_UNKNOWN_ERROR"

    // Incoming files
    768 -> "INCOMING_FT_WAITING_FOR_USER_PROMPT_UNREAD"
    769 -> "INCOMING_FT_WAITING_FOR_USER_PROMPT_READ"
    770 -> "INCOMING_FT_RECEIVING_UNREAD"
    771 -> "INCOMING_FT_RECEIVING_READ"
    772 -> "INCOMING_FT_FAILED_TO_RECEIVE_UNREAD"
    773 -> "INCOMING_FT_FAILED_TO_RECEIVE_READ"
    774 -> "INCOMING_FT_RECEIVED_UNREAD"
    775 -> "INCOMING_FT_RECEIVED_READ"
    777 -> "INCOMING_FT_REJECTED_READ"
    778 -> "INCOMING_FT_LOCAL_CANCEL_UNREAD"
    779 -> "INCOMING_FT_LOCAL_CANCEL_READ"
    780 -> "INCOMING_FT_REMOTE_CANCEL_UNREAD"
    781 -> "INCOMING_FT_REMOTE_CANCEL_READ"
    782 -> "INCOMING_FT_UNKNOWN_ERROR_UNREAD"
    783 -> "INCOMING_FT_UNKNOWN_ERROR_READ"
    784 -> "INCOMING_FT_RECEIVED_CHECKED_UNREAD"
    785 -> "INCOMING_FT_RECEIVED_CHECKED_READ"
    786 -> "INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO_UNREAD"
    787 -> "INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO_READ"

    // Incoming images
    1040 -> "INCOMING_IMAGE_TRANSFER_RECEIVED_UNREAD"
    1041 -> "INCOMING_IMAGE_TRANSFER_RECEIVED_READ"

    else -> "UNKNOWN_STATUS"
}
