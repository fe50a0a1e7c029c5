/*
 * Forwards a long press on a message row to the adapter's optional events listener, passing the
 * row view and its current adapter position.
 */
package com.lanvino.common.controller.im.adapter

import android.view.View
import com.lanvino.common.controller.im.adapter.InstantMessageListAdapter.InstantMessageViewHolder
import com.lanvino.common.uireusable.adapters.safeAdapterPosition

class ItemLongClickListener(
        private val adapter: InstantMessageListAdapter,
        private val holder: InstantMessageViewHolder): View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        holder.safeAdapterPosition?.let {
            adapter.eventsListener?.onItemLongClick(holder.itemView, it)
        }
        // True is returned even when there is no position or listener, so every long press counts
        // as consumed.
        return true
    }
}
