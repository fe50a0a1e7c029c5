/*
 * Holds the file picker's data provider and picked paths in a presenter, so both outlive a rebuilt
 * screen, which reaches them through its dataProvider and selected properties.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import com.lanvino.common.controller.im.dataprovider.FilePickerDataProvider
import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * Keeps the file picker's folder listing and the files picked so far while the screen is rebuilt.
 */
class FilePickerPresenter : AbstractPresenter() {

    val dataProvider = FilePickerDataProvider(context)

    /** Paths of the picked files, in the order they were picked. */
    val selectedFiles = LinkedHashSet<String>()
}
