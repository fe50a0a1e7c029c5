/*
 * Null-tolerant string helpers for Java callers, which return a fixed result for null or empty
 * input instead of throwing.
 */
package com.lanvino.common.util

object StringUtils {

    @JvmStatic
    fun startsWith(base: String?, searchFor: String?, ignoreCase: Boolean): Boolean {
        if (base.isNullOrEmpty()) return false
        // An empty prefix gives false here, whereas String.startsWith would return true.
        if (searchFor.isNullOrEmpty()) return false
        return base.startsWith(searchFor, ignoreCase = ignoreCase)
    }

    @JvmStatic fun join(delimiter: String?, strings: Array<String>?): String {
        if (strings == null) return ""
        return strings.joinToString(delimiter ?: "")
    }

    /**
     * Null, non-numeric or out-of-range text all give Optional.missing().
     */
    @JvmStatic fun tryParseLong(s: String?): Optional<Long> =
        s?.toLongOrNull()?.let { Optional.fromNullable(it) } ?: Optional.missing()
}
