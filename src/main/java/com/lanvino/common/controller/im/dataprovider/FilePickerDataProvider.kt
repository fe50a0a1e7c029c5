/*
 * Lists the contents of one folder for a file picker and publishes the result through
 * remotlyChanged. activeFolder holds the current location and starts at the storage root; the move
 * methods clear the selection, change it and reload, and each reload rebuilds the whole list on a
 * background worker.
 */
package com.lanvino.common.controller.im.dataprovider

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.im.filetransfer.storagetools.getFilenameFromPath
import com.lanvino.common.controller.im.filetransfer.storagetools.getParentPath
import com.lanvino.common.controller.im.filetransfer.storagetools.rootStoragePath
import com.lanvino.common.mdm.Factories
import com.lanvino.common.uireusable.dataprovider.AbstractDiffDataProvider
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors

class FilePickerDataProvider(val context: Context) : AbstractDiffDataProvider<FilePickerData>() {
    private val TAG = "FilePickerDataProvider"
    var activeFolder: String = rootStoragePath(context)

    override fun reload() {
        loadAllFiles()
    }

    @SuppressLint("CheckResult")
    private fun loadAllFiles() {
        Log.d(TAG, "loadAllFiles")
        ThreadExecutors.scheduleLightWork {
            val data = ArrayList<FilePickerData>()
            // A folder that cannot be listed yields an empty list, which is still published.
            val activeFolderFiles = Factories.getIOFactory().newFile(activeFolder).listFiles()?.filterNotNull() ?: emptyList()

            activeFolderFiles.forEach {
                val fullPath = it.absolutePath
                val filename = getFilenameFromPath(fullPath)
                // skip entries whose names start with a dot
                if (filename.startsWith(".")) {
                    return@forEach
                }
                // Counting children lists each entry again, so a folder with many subfolders costs
                // one extra listing per subfolder.
                val childrenCount = it.listFiles()?.filterNotNull()?.size ?: 0
                // Directories report size 0 rather than a length.
                val size = if (it.isDirectory) 0L else it.length()
                // 2: directory, 3: file
                val fileType = if(it.isDirectory) 2 else 3

                data.add(FilePickerData(fileType, filename, fullPath, size, childrenCount))
            }

            remotlyChanged.onNext(data)


        }
    }


    fun isInRootState(): Boolean {
        // Accepts the root spelled with or without a trailing slash, so both forms count as root.
        return TextUtils.equals(activeFolder, rootStoragePath(context)) || TextUtils.equals(activeFolder, rootStoragePath(context) + "/")
    }

    fun moveToRootState() {
        clearSelection()
        activeFolder = rootStoragePath(context)

        reload()
    }

    fun moveToFolder(folder: String) {
        clearSelection()
        activeFolder = folder

        reload()
    }

    fun moveUp() {

        Log.d(TAG, "moveUp old state: $activeFolder")
        moveToFolder(getParentPath(activeFolder))
        Log.d(TAG, "moveUp new state: $activeFolder")
    }

    fun getRelativeFolderPath(): String {
        // For root "/sd" and active folder "/sd/Download" this returns "/Download"; a folder
        // outside the root comes back unchanged.
        return activeFolder.removePrefix(rootStoragePath(context))
    }

}
