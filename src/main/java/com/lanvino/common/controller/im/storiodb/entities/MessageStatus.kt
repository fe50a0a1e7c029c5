/*
 * Packs a message's transfer kind, state flag and, for incoming transfers, a read bit into one
 * integer, and decodes it back. intValue adds the prefix id and the flag id, plus 1 when an
 * incoming transfer has been read. fromStatusId reverses this: it matches the high byte to a
 * MessagePrefix, then looks up a MessageFlag of the matching direction. The query properties and
 * moveToProgress read or change the mutable prefix and flag.
 */
package com.lanvino.common.controller.im.storiodb.entities

open class MessageStatus(
        var prefix: MessagePrefix = MessagePrefix.NOT_FILE_TRANSFER,
        var flag: MessageFlag,
        var read: Boolean = true
) {

    val intValue : Int
        get() {
            // The read bit is added only for incoming transfers, so a read outgoing or
            // non-transfer status encodes the same as an unread one.
            return prefix.prefixId + flag.flagId + if (read && isIncomingFT) 1 else 0
        }

    fun isInProgress(): Boolean {
        return flag == MessageFlag.INCOMING_FT_RECEIVING || flag == MessageFlag.OUT_FT_SENDING
    }

    val isWaitingForUserPrompt: Boolean
        get() = flag == MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO || flag == MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT

    val isOutgoingPending: Boolean
        get() = flag == MessageFlag.OUT_FT_PENDING

    val isIncomingFT: Boolean
        get() = prefix == MessagePrefix.INCOMING_IMAGE_TRANSFER || prefix == MessagePrefix.INCOMING_FILE_TRANSFER

    val isOutgoingFT: Boolean
        get() = prefix == MessagePrefix.OUTGOING_IMAGE_TRANSFER || prefix == MessagePrefix.OUTGOING_FILE_TRANSFER

    val isRejected: Boolean
        get() = flag == MessageFlag.INCOMING_FT_REJECTED

    /**
     * Statuses that are neither incoming nor outgoing transfers are left unchanged.
     */
    fun moveToProgress() {
        if (isIncomingFT) {
            flag = MessageFlag.INCOMING_FT_RECEIVING
        } else if (isOutgoingFT) {
            flag = MessageFlag.OUT_FT_SENDING
        }
    }

    companion object {

        fun fromStatusId(id: Int): MessageStatus {
            var prefix: MessagePrefix? = null
            for (p in MessagePrefix.values()) {
                // Only the high byte picks the prefix; if no prefix matches, the result is
                // InvalidMessageStatus.
                if (p.prefixId == id.and(0xff00)) {
                    prefix = p
                    break
                }
            }
            if (prefix != null) {
                var flag: MessageFlag? = null
                var read = true
                // For incoming transfers the low bit is the read flag, and 0xfe clears it before
                // the flag lookup. For example, low bytes 5 and 4 both look up flag id 4.
                val intentityMask: Int = if (prefix == MessagePrefix.INCOMING_FILE_TRANSFER || prefix == MessagePrefix.INCOMING_IMAGE_TRANSFER)
                    0xfe
                else
                    0xff

                val messageType = id.and(intentityMask)
                when (prefix) {
                    MessagePrefix.INCOMING_FILE_TRANSFER, MessagePrefix.INCOMING_IMAGE_TRANSFER -> {
                        // This mirrors intValue, which sets the bit only when read is true.
                        read = id.and(1) == 1
                        for (f in MessageFlag.values()) {
                            // The direction check lets incoming prefixes match only incoming
                            // flags.
                            if (f.flagId == messageType && f.isIncoming()) {
                                flag = f
                                break
                            }
                        }
                    }
                    MessagePrefix.OUTGOING_FILE_TRANSFER, MessagePrefix.OUTGOING_IMAGE_TRANSFER -> {
                        for (f in MessageFlag.values()) {
                            if (f.flagId == messageType && !f.isIncoming()) {
                                flag = f
                                break
                            }
                        }
                    }
                    MessagePrefix.NOT_FILE_TRANSFER -> {
                        // Non-transfer ids are compared whole. 10 and 12 decode as unread INCOMING
                        // and 11 as read INCOMING; any other id is matched directly against flag
                        // ids, with read left true.
                        when (id) {
                            10 -> {
                                flag = MessageFlag.INCOMING
                                read = false
                            }
                            11 -> flag = MessageFlag.INCOMING
                            12 -> {
                                flag = MessageFlag.INCOMING
                                read = false
                            }
                            else ->
                                for (f in MessageFlag.values()) {
                                    if (f.flagId == id) {
                                        flag = f
                                        break
                                    }
                                }
                        }
                    }
                    else -> {
                    }
                }
                // A low byte that matches no flag of the right direction also yields
                // InvalidMessageStatus.
                if (flag == null) {
                    return InvalidMessageStatus()
                }
                return MessageStatus(prefix, flag, read)
            }
            return InvalidMessageStatus()
        }
    }

}
