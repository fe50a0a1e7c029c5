/*
 * Two-value enum matched by position, so reordering or inserting entries changes which SDK error
 * each one stands for.
 */
package com.lanvino.common.controller.im.chatroom

/**
 * Multi-user chat error reported by the SDK; the SDK's error type is the ordinal.
 */
enum class ChatRoomErrorType {
    OTHER,
    ROOM_NOT_FOUND
}
