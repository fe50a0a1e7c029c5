/*
 * Groups a conversation with an integer offset and a message count.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

data class FetchRangeRevision(val conversation: ImConversationData, val offset: Int, val numberOfMessages: Int)
