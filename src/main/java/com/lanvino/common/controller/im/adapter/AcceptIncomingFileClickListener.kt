/*
 * Click listener that passes the shared AcceptIncomingFileAction to the holder's
 * clickIfNotInSelectionMode, which decides whether the action runs.
 */
package com.lanvino.common.controller.im.adapter

import android.view.View
import com.lanvino.common.controller.im.adapter.InstantMessageListAdapter.InstantMessageViewHolder

class AcceptIncomingFileClickListener(
        private val holder: InstantMessageViewHolder,
        private val acceptIncomingFile: AcceptIncomingFileAction): View.OnClickListener {
    override fun onClick(view: View) {
        holder.clickIfNotInSelectionMode {
            acceptIncomingFile()
        }
    }
}
