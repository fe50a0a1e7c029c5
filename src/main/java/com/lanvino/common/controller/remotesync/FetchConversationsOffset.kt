/*
 * Pairs an integer offset with the remote sync key it belongs to.
 */
package com.lanvino.common.controller.remotesync

data class FetchConversationsOffset(val offset: Int, val key: RemoteSyncKey)
