/*
 * Plugs device storage into the shared picker base: folder rows show their child count and open on
 * tap, and file rows show their size and toggle their full path in the presenter's set. Going into
 * a folder or up a level first clears the picks, then moves the provider and calls invalidateMenu.
 * At the root, moveUp reports false and changes nothing.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import android.support.v7.widget.RecyclerView
import android.text.format.Formatter
import android.view.View

import com.bumptech.glide.RequestManager
import com.lanvino.common.controller.im.dataprovider.FilePickerData
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.voip.R

/**
 * Picks files to send from the device storage, folder by folder. Picks are kept per folder (moving
 * to another folder forgets them). The paths go back under "FILES_TO_SEND".
 */
@Layout(R.layout.file_transfer_picker_screen)
@Menu(R.menu.file_transfer_picker_menu)
class FilePickerScreen : AbstractFileTransferPickerScreen<FilePickerPresenter, FilePickerData>() {

    override val dataProvider get() = presenter.dataProvider

    override val selected get() = presenter.selectedFiles

    override val resultKey = "FILES_TO_SEND"

    override fun getPresenterClass(): Class<FilePickerPresenter> = FilePickerPresenter::class.java

    /**
     * When getRelativeFolderPath gives an empty string, the tFiles string is the title; any other
     * path is shown as it stands.
     */
    override fun getTitle(): String =
            dataProvider.getRelativeFolderPath().ifEmpty { getString(R.string.tFiles) }

    override fun createScrollListener(glide: RequestManager): RecyclerView.OnScrollListener = FilePickerScrollListener(glide)

    override fun bindItem(holder: FileTransferListAdapter.ViewHolder, item: FilePickerData) {
        holder.title.text = item.filename
        // Folder rows never show the picked mark, and only file paths are put into the set by
        // onItemClicked.
        if (item.fileType == FOLDER) {
            holder.image.setImageResource(R.drawable.ic_folder)
            holder.details.text = item.childrenCount.toString()
            holder.selected.visibility = View.GONE
        } else {
            holder.image.setImageResource(R.drawable.ic_file)
            // The size in bytes is formatted for the activity's locale, e.g. 1234567 becomes a
            // short text such as "1.2 MB".
            holder.details.text = Formatter.formatShortFileSize(activity, item.size)
            // The mark is read from the set by full path on every bind, so the row reflects the
            // current picks whenever it is rebound.
            holder.selected.visibility = if (selected.contains(item.fullPath)) View.VISIBLE else View.GONE
        }
    }

    override fun onItemClicked(item: FilePickerData) {
        if (item.fileType == FOLDER) {
            // Clearing comes before moveToFolder, so no path from the folder being left stays in
            // the set that is sent back.
            selected.clear()
            dataProvider.moveToFolder(item.fullPath)
            invalidateMenu()
        } else {
            toggle(item.fullPath)
        }
    }

    override fun moveUp(): Boolean {
        // At the root nothing changes and false is returned. Otherwise the picks are dropped, the
        // provider goes one level up, and true reports the step as handled.
        if (dataProvider.isInRootState()) {
            return false
        }
        selected.clear()
        dataProvider.moveUp()
        invalidateMenu()
        return true
    }

    companion object {
        /** The type of a folder row; 3 is a file. */
        private const val FOLDER = 2
    }
}
