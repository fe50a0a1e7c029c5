package com.lanvino.common.controller.im.roomdb.entities

/**
 * Who may see the members' real JIDs; stored by name.
 */
enum class ChatRoomAnonymousMode {
    NON_ANONYMOUS,
    SEMI_ANONYMOUS,
    FULL_ANONYMOUS
}
