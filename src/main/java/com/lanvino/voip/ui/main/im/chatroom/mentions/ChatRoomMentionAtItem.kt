/*
 * Builds the mention suggestions that stand for no single member, one per WellKnowMention value,
 * each with a localized description.
 */
package com.lanvino.voip.ui.main.im.chatroom.mentions

import android.content.Context
import com.lanvino.common.controller.im.chatroom.WellKnowMention
import com.lanvino.voip.R

/**
 * A suggested mention that names no member: the text typed, what it tells whom, and its place in
 * the list.
 */
class ChatRoomMentionAtItem(val atText: String, val description: String, val order: Int) {

    companion object {
        fun getKnownItems(context: Context): List<ChatRoomMentionAtItem> {
            // The order is the enum's ordinal, for example 0 for ALL; the when is exhaustive, so a
            // new enum value won't compile until it has a branch.
            return WellKnowMention.values().map {
                when (it) {
                    WellKnowMention.ALL -> ChatRoomMentionAtItem(it.atText, context.getString(R.string.tMentionNotifyAll), it.ordinal)
                }
            }
        }
    }
}
