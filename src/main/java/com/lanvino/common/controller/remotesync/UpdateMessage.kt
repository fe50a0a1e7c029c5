/*
 * Pairs a message with its conversation so a queued update can be replayed later.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

data class UpdateMessage(
    val conversation: ImConversationData,
    val im: InstantMessageData
)
