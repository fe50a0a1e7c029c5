/*
 * Models the remote sync requests as a closed set of data classes, so a `when` over SyncRequest
 * can cover every case without an else branch. Each subtype carries its own fields plus a mutable
 * requestId that defaults to -1 when the caller omits it.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.pb.Remotesync

/**
 * This is a sealed class. This means, there is a finite number of classes inheriting from it and
 * all of them are declared in this file.
 */
sealed class SyncRequest{
    /**
     * Declared var so the id can be set after the request is built; every subtype puts it in its
     * primary constructor, so it takes part in equals, hashCode and copy.
     */
    abstract var requestId : Long

    data class SyncItemRequest(val item: Remotesync.RemoteSyncItem, override var requestId: Long = -1) : SyncRequest()
    /**
     * clientId and callDuration default to an empty string and 0, so callers may leave them out.
     */
    data class UpdateItemRequest(val serverId: Long, val isRead : Boolean, val isDeleted : Boolean, val state : Int, val clientId : String = "", val callDuration : Int = 0 , override var requestId: Long = -1) : SyncRequest()
    data class UpdateConversationRequest(val accountSync: String, val conversationID : String, val hiClientCreatedTime : Long, val areItemsRead : Boolean, val isDeleted : Boolean,override var requestId: Long = -1) : SyncRequest()
    data class FetchRangeRevisionRequest(val lowestRevision: Long, val highestRevision: Long, val listItemTypes: List<Int>, val conversationID : String , val accountSync: String, val includeDeleted: Boolean, val numberOfMessages : Int, val offset : Int,val ascending : Boolean, override var requestId: Long = -1) : SyncRequest()
    data class FetchConversationsRequest(val lowestClientCreatedTime: Long, val highestClientCreatedTime: Long, val count : Int, val offset : Int, override var requestId: Long = -1) : SyncRequest()
    data class GetMessageCountRequest(val accountSyncString : String, val list: ArrayList<Int>, override var requestId: Long = -1) : SyncRequest()
    data class FetchConversationsListRequest(val list: List<String>, override var requestId: Long = -1) : SyncRequest()
}
