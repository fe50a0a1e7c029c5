/*
 * Reports the accept click to analytics, then passes the message at the holder's current adapter
 * position to the screen callback as a file to accept.
 */
package com.lanvino.common.controller.im.adapter

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.im.adapter.InstantMessageListAdapter.InstantMessageViewHolder
import com.lanvino.common.uireusable.adapters.safeAdapterPosition

class AcceptIncomingFileAction(
    private val adapter: InstantMessageListAdapter,
    private val holder: InstantMessageViewHolder
) : () -> Unit {
    override fun invoke() {
        BIAnalytics.get().reportUIClick("file-transfer-receive")
        // With no valid position, only the analytics click is reported.
        holder.safeAdapterPosition?.let {
            adapter.list[it].also {
                adapter.screenCallback.acceptIncomingFileClicked(it)
            }
        }
    }
}
