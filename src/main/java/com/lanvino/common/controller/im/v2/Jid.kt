/*
 * Represents an address split into local, domain and resource parts. fromString parses text into
 * these parts with a regex, and when it cannot, it logs and returns InvalidJid instead of
 * throwing. fullJid and userAtDomain rebuild strings from the parts, and equals and hashCode
 * compare all three parts.
 */
package com.lanvino.common.controller.im.v2

import com.lanvino.common.util.Log

import java.util.regex.Matcher
import java.util.regex.Pattern

open class Jid(val local: String, val domain: String, val resource: String) {

    companion object {
        const val TAG = "Jid"
        /**
         * Group 2 is the local part, group 3 the domain (no / or @) and group 5 the resource:
         * u@d/r/x gives u, d and r/x; d alone gives an empty local part; an empty string or u@
         * does not match.
         */
        private val JID = Pattern.compile("^((.*?)@)?([^/@]+)(/(.*))?$")

        fun fromString(jidString: String): Jid {
            val matcher: Matcher = JID.matcher(jidString)
            return if (matcher.matches()) {
                try {
                    Jid(matcher.group(2) ?: "", matcher.group(3) ?: "", matcher.group(5) ?: "")
                } catch (e: Exception) {
                    Log.e(TAG, "Unable to parse: $jidString")
                    InvalidJid()
                }
            } else {
                Log.e(TAG, "Unable to match: $jidString")
                InvalidJid()
            }
        }
    }

    val fullJid: String get() {
        // Cases: all parts set gives local@domain/resource; an empty local part gives the domain
        // alone; an empty resource gives local@domain; an empty domain with local and resource set
        // gives an empty string.
        return if(local.isNotEmpty() && domain.isNotEmpty() && resource.isNotEmpty())
                    local + "@" + domain + "/" + resource 
                else if(local.isEmpty()) {
                    domain
                } else if(resource.isEmpty()) { 
                    local + "@" + domain
                } else ""

    }

    val userAtDomain: String get() {
        return if(local.isNotEmpty())
            local + "@" + domain
        else domain
    }

    override fun toString(): String {
        return fullJid
    }

    /**
     * Only the three parts are compared, so any two InvalidJid instances, or an InvalidJid and a
     * Jid with all parts empty, are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Jid) return false

        if (local != other.local) return false
        if (domain != other.domain) return false
        if (resource != other.resource) return false

        return true
    }

    override fun hashCode(): Int {
        var result = local.hashCode()
        result = 31 * result + domain.hashCode()
        result = 31 * result + resource.hashCode()
        return result
    }

}
