/*
 * Three states a chat participant can be in, with UNKNOWN as ChatParticipant's default.
 */
package com.lanvino.common.controller.im.v2

enum class ChatParticipantState{
    UNKNOWN,
    ACTIVE,
    OFFLINE
}
