/*
 * Contract for the source of a chat's message list. It covers the visible range, text filtering,
 * selection by message id, paging in older messages, and deleting or copying the selection. It
 * also tells whether the chat is XMPP, SIP or collab.
 */
package com.lanvino.common.controller.im.v2

import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.uireusable.datatypes.MessageListItemData

import io.reactivex.Flowable
import io.reactivex.Observable

interface MessagesDataProvider {
    fun setVisibleMessages(first: Int, last: Int)
    fun filterData(filter: String)
    fun clearSelection()
    fun toggleSelection(id: Long)
    fun isSelected(id: Long): Boolean
    fun loadMoreMessages()
    fun clean()
    fun refilter()
    var isChatRoom: Boolean
    /**
     * Each emission is a complete list of items, not a single message.
     */
    val source: Flowable<List<MessageListItemData>>
    val selectedMessagesCount: Int
    val selectedMessageCountObservable : Observable<Int>
    val selectedMessagesAsString : InstantMessageDataProvider.GetSelectedMessagesAsStringResult
    val isXmpp : Boolean
    val isSip: Boolean
    val isCollab: Boolean
    var filter: String
    fun deleteSelectedMessages()
    val selectedFileTransferMessages : List<MessageListItemData>
    fun hasTransferMessagesInSelection() : Boolean
}
