package com.lanvino.common.controller.im.filetransfer

import java.util.Locale

object FileTransferUtils {
    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

    /** A byte count as shown to the user: "512 B", "1.5 KB", "2.3 MB". */
    @JvmStatic
    fun readableFileSize(size: Long): String {
        if (size < 1024) return "$size B"
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < UNITS.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit])
    }
}
