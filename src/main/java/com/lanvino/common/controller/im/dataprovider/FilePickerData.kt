package com.lanvino.common.controller.im.dataprovider

/**
 * One entry of the file picker: fileType 2 for a folder, 3 for a file; size in bytes (0 for a
 * folder) and the number of entries a folder holds.
 */
data class FilePickerData(val fileType: Int, val filename: String, val fullPath: String, val size: Long, val childrenCount: Int)
