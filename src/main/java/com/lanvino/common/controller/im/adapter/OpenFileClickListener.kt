/*
 * On click, hands the holder's openFileOnClick call to clickIfNotInSelectionMode, which decides
 * whether it runs; no position lookup happens here.
 */
package com.lanvino.common.controller.im.adapter

import android.view.View
import com.lanvino.common.controller.im.adapter.InstantMessageListAdapter.InstantMessageViewHolder

class OpenFileClickListener(
        private val holder: InstantMessageViewHolder): View.OnClickListener {
    override fun onClick(view: View) {
        holder.clickIfNotInSelectionMode {
            holder.openFileOnClick()
        }
    }
}
