/*
 * Behaves like AcceptIncomingFileClickListener: on click, the shared AcceptIncomingFileAction goes
 * through the holder's clickIfNotInSelectionMode, which decides whether it runs.
 */
package com.lanvino.common.controller.im.adapter

import android.view.View
import com.lanvino.common.controller.im.adapter.InstantMessageListAdapter.InstantMessageViewHolder

class AcceptIncomingFileViewClickListener(
        private val holder: InstantMessageViewHolder,
        private val acceptIncomingFile: AcceptIncomingFileAction): View.OnClickListener {
    override fun onClick(view: View) {
        holder.clickIfNotInSelectionMode {
            acceptIncomingFile()
        }
    }
}
