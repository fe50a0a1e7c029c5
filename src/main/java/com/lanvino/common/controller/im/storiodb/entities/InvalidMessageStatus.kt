package com.lanvino.common.controller.im.storiodb.entities

/**
 * The status of a message whose status code is not a known one.
 */
class InvalidMessageStatus : MessageStatus(MessagePrefix.NOT_FILE_TRANSFER, MessageFlag.OUT_FT_UNKNOWN_ERROR)
