package com.lanvino.common.controller.im.filetransfer.storagetools

import android.content.Context
import android.os.Environment

/**
 * The folder the file picker starts from: the shared external storage.
 */
@Suppress("UNUSED_PARAMETER")
fun rootStoragePath(context: Context): String = Environment.getExternalStorageDirectory().absolutePath

/** "/a/b/c.txt" gives "c.txt". */
fun getFilenameFromPath(path: String): String = path.trimEnd('/').substringAfterLast('/')

/** "/a/b/c" and "/a/b/c/" give "/a/b"; a path without a parent is returned as is. */
fun getParentPath(path: String): String {
    val trimmed = path.trimEnd('/')
    val slash = trimmed.lastIndexOf('/')
    return if (slash <= 0) path else trimmed.substring(0, slash)
}
