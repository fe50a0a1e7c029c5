/*
 * Behind the holder's clickIfNotInSelectionMode guard, looks up the message at the holder's
 * current position and asks the adapter's optional file transfer handler to reject it.
 */
package com.lanvino.common.controller.im.adapter

import android.view.View
import com.lanvino.common.controller.im.adapter.InstantMessageListAdapter.InstantMessageViewHolder
import com.lanvino.common.uireusable.adapters.safeAdapterPosition

class RejectFileClickListener(
        private val adapter: InstantMessageListAdapter,
        private val holder: InstantMessageViewHolder): View.OnClickListener {
    override fun onClick(view: View) {
        holder.clickIfNotInSelectionMode {
            // Without a valid position or a handler, the click does nothing.
            holder.safeAdapterPosition?.let { position ->
                adapter.fileTransferActionsHandler?.reject(
                        adapter.list[position])
            }
        }
    }
}
