/*
 * Plugs the gallery provider into the shared picker base: folder rows show a folder name and image
 * count, and image rows show the file name and folder. Opening a folder or going up sets
 * activeFolder and reloads the provider. Unlike the file picker, navigation does not clear the
 * picks, so images from several folders can go back together.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import android.support.v7.widget.RecyclerView
import android.view.View

import com.bumptech.glide.RequestManager
import com.lanvino.common.controller.im.dataprovider.GalleryListData
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.voip.R

/**
 * Picks images to send: the image folders first, then the images of the folder opened. The paths
 * go back under "IMAGES_TO_SEND".
 */
@Layout(R.layout.file_transfer_picker_screen)
@Menu(R.menu.file_transfer_picker_menu)
class GalleryScreen : AbstractFileTransferPickerScreen<GalleryPresenter, GalleryListData>() {

    override val dataProvider get() = presenter.dataProvider

    override val selected get() = presenter.selectedImages

    override val resultKey = "IMAGES_TO_SEND"

    override fun getPresenterClass(): Class<GalleryPresenter> = GalleryPresenter::class.java

    override fun getTitle(): String = getString(R.string.tGallery)

    override fun createScrollListener(glide: RequestManager): RecyclerView.OnScrollListener = GalleryScrollListener(glide)

    override fun bindItem(holder: FileTransferListAdapter.ViewHolder, item: GalleryListData) {
        // Both kinds of row load item.path into the row image with Glide.
        glide.load(item.path).into(holder.image)
        if (item.type == FOLDER) {
            holder.title.text = item.folder
            holder.details.text = item.imagesCount.toString()
            holder.selected.visibility = View.GONE
        } else {
            // The name is the text after the last '/', e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg"; a
            // path without '/' is kept whole.
            holder.title.text = item.path.substringAfterLast('/')
            holder.details.text = item.folder
            // The mark is read from the set by path on every bind.
            holder.selected.visibility = if (selected.contains(item.path)) View.VISIBLE else View.GONE
        }
    }

    override fun onItemClicked(item: GalleryListData) {
        if (item.type == FOLDER) {
            // The folder is set before reload, so the reload lists that folder.
            dataProvider.activeFolder = item.folder
            dataProvider.reload()
        } else {
            toggle(item.path)
        }
    }

    /**
     * At the root false is returned and nothing changes; otherwise activeFolder is cleared to an
     * empty string and the provider reloads, leaving the picks as they are.
     */
    override fun moveUp(): Boolean {
        if (dataProvider.isInRootState()) {
            return false
        }
        dataProvider.activeFolder = ""
        dataProvider.reload()
        return true
    }

    companion object {
        /** The type of a folder row; 1 is an image. */
        private const val FOLDER = 0
    }
}
