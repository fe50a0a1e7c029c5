/*
 * On click, hands the holder's fileStatusClicked call to clickIfNotInSelectionMode, which decides
 * whether it runs; no position lookup happens here.
 */
package com.lanvino.common.controller.im.adapter

import android.view.View
import com.lanvino.common.controller.im.adapter.InstantMessageListAdapter.InstantMessageViewHolder

class FileStatusClickListener(
        private val holder: InstantMessageViewHolder): View.OnClickListener {
    override fun onClick(view: View) {
        holder.clickIfNotInSelectionMode {
            holder.fileStatusClicked()
        }
    }
}
