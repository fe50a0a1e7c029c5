/*
 * Data-class equality rests on the normalized domain, so one server spelled differently gives
 * equal values.
 */
package com.lanvino.common.controller.im

/**
 * A SIP server by its domain, port removed and in lower case, so the forms an account and a remote
 * address give for one server compare equal.
 */
data class Server(val domain: String) {
    companion object {
        @JvmStatic
        fun tryCreateFromString(value: String?): Server? {
            val domain = ImpsUtils.removePortFromDomain(value?.trim() ?: return null).toLowerCase()
            // Blank input, or a value still holding '@' (a full address), gives null. " Host:5060
            // " is trimmed, loses its port and becomes Server("host"); "ann@host:5060" keeps an
            // '@' and gives null.
            return if (domain.isEmpty() || domain.contains('@')) null else Server(domain)
        }
    }
}
