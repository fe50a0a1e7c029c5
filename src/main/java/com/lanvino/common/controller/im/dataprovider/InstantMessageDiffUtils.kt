/*
 * Tells DiffUtil how two snapshots of a message list differ so a list adapter can apply only the
 * changed updates.
 */
package com.lanvino.common.controller.im.dataprovider

import android.support.v7.util.DiffUtil
import com.lanvino.common.uireusable.datatypes.MessageListItemData

class InstantMessageDiffUtils(private val mOldData: List<MessageListItemData>,
                              private val mNewData: List<MessageListItemData>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return mOldData.size
    }

    override fun getNewListSize(): Int {
        return mNewData.size
    }

    /**
     * An item keeps its identity while both externalId and conversationId match, so a message that
     * shifts position is reported as a move rather than a removal and insertion.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = mOldData[oldItemPosition]
        val newItem = mNewData[newItemPosition]

        return oldItem.externalId == newItem.externalId &&
                oldItem.conversationId == newItem.conversationId
    }

    /**
     * Only the fields listed here are compared; a change to any other field of a message does not
     * trigger a rebind, and the row keeps showing its earlier content.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = mOldData[oldItemPosition]
        val newItem = mNewData[newItemPosition]

        return oldItem.conversationId == newItem.conversationId
                && oldItem.id == newItem.id
                && oldItem.containsArticle() == newItem.containsArticle()
                && oldItem.buddyVisible == newItem.buddyVisible
                && oldItem.selected == newItem.selected
                && oldItem.error == newItem.error
                && oldItem.status == newItem.status
                && oldItem.fileTransferProgress == newItem.fileTransferProgress
    }
}
