/*
 * Transfer kinds as multiples of 0x100, leaving the low byte, 0 to 255, for a MessageFlag id.
 */
package com.lanvino.common.controller.im.storiodb.entities

/**
 * High byte of a message status: which kind of file transfer the message is, if any.
 */
enum class MessagePrefix(val prefixId: Int) {
    NOT_FILE_TRANSFER(0),
    OUTGOING_FILE_TRANSFER(0x100),
    OUTGOING_IMAGE_TRANSFER(0x200),
    INCOMING_FILE_TRANSFER(0x300),
    INCOMING_IMAGE_TRANSFER(0x400)
}
