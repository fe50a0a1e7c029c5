/*
 * Holds the gallery provider and the picked image paths in a presenter, so both outlive a rebuilt
 * screen, which reads them through its own properties.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import com.lanvino.common.controller.im.dataprovider.GalleryListDataProvider
import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * Keeps the gallery's listing and the images picked so far while the screen is rebuilt.
 */
class GalleryPresenter : AbstractPresenter() {

    val dataProvider = GalleryListDataProvider(context)

    /** Paths of the picked images, in the order they were picked. */
    val selectedImages = LinkedHashSet<String>()
}
