/*
 * A generic RecyclerView adapter that leaves all row content to the bind function and all taps to
 * onClick, so one row layout serves both pickers. Setting items replaces the whole list and
 * redraws every row.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.voip.R

/**
 * Rows of the gallery and file pickers: an image, a title, details and a mark on the chosen items.
 * [bind] fills a row from its item and [onClick] hears which item was tapped.
 */
class FileTransferListAdapter<T>(
        private val bind: (ViewHolder, T) -> Unit,
        private val onClick: (T) -> Unit
) : RecyclerView.Adapter<FileTransferListAdapter.ViewHolder>() {

    /**
     * Each assignment calls notifyDataSetChanged, so all rows are rebound, with no per-item change
     * tracking.
     */
    var items: List<T> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Finds the four views once per inflated row, so later binds reuse them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.file_transfer_item_image)
        val title: TextView = itemView.findViewById(R.id.file_transfer_item_title)
        val details: TextView = itemView.findViewById(R.id.file_transfer_item_details)
        val selected: ImageView = itemView.findViewById(R.id.file_transfer_item_selected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.file_transfer_list_item, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        bind(holder, item)
        // The listener is set again on every bind, so a recycled row reports the item it now
        // shows, not the one it showed before.
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
