/*
 * Wraps a string cut at its first '/', and bases equality, hashing and string form on that text.
 * Null or blank input gives no instance, and "a@b/phone" becomes "a@b".
 */
package com.lanvino.common.xmpp

class BareJid private constructor(val rawValue: String) {
    companion object {
        fun from(rawValue: String?): BareJid? {
            return if (rawValue.isNullOrBlank()) {
                null
            } else {
                BareJid(rawValue.split('/').first())
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        return rawValue == (other as? BareJid)?.rawValue
    }

    override fun hashCode(): Int {
        return rawValue.hashCode()
    }

    override fun toString(): String {
        return rawValue
    }
}
