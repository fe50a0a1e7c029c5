/*
 * Its atText is compared case-insensitively by the mention code, so "@ALL" counts too.
 */
package com.lanvino.common.controller.im.chatroom

/**
 * Mentions every chat room understands without naming a member; atText is the text typed and sent.
 */
enum class WellKnowMention(val atText: String) {
    ALL("@all")
}
