/*
 * Roles a participant can hold in a chat: member or owner.
 */
package com.lanvino.common.controller.im.v2

enum class ChatAffilitation {
    MEMBER,
    OWNER
}
