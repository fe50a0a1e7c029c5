/*
 * Behaves like RejectFileClickListener: guarded by clickIfNotInSelectionMode, it rejects the
 * message at the holder's current position through the adapter's optional file transfer handler.
 */
package com.lanvino.common.controller.im.adapter

import android.view.View
import com.lanvino.common.controller.im.adapter.InstantMessageListAdapter.InstantMessageViewHolder
import com.lanvino.common.uireusable.adapters.safeAdapterPosition

class RejectFileViewClickListener(
        private val adapter: InstantMessageListAdapter,
        private val holder: InstantMessageViewHolder): View.OnClickListener {
    override fun onClick(view: View) {
        holder.clickIfNotInSelectionMode {
            // No valid position or no handler means the click has no effect.
            holder.safeAdapterPosition?.let { position ->
                adapter.fileTransferActionsHandler?.reject(
                        adapter.list[position])
            }
        }
    }
}
