/*
 * Room kind, PUBLIC or PRIVATE, held in MucChat.chatRoomType.
 */
package com.lanvino.common.controller.im.v2

enum class ChatRoomType {
    PUBLIC,
    PRIVATE
}
