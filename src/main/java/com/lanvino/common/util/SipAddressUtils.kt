/*
 * Builds, splits and compares SIP addresses of the form user@domain[:port] with plain string
 * operations and no validation. Nearly every parse relies on startIndexOfDomain, which finds the
 * first '@'. An address whose '@' is first or last is treated as having no domain. The Account
 * overload of getAddress reads the user name and domain settings and joins them through the string
 * overload.
 */
package com.lanvino.common.util

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting

object SipAddressUtils {

    /** returns user@domain; empty when domain is empty and emptyIfNoDomain is set */
    @JvmStatic @JvmOverloads fun getAddress(address: String, domain: String, emptyIfNoDomain: Boolean = true): String {
        var address = address
        var domain = domain
        val length = address.length
        if (length > 0 && domain.isNotEmpty()) {
            address = removeDomain(address)
            domain = domain.removePrefix("@")
            address += "@$domain"
        } else if (domain.isEmpty() && emptyIfNoDomain) {
            address = ""
        }
        // If address is empty, or if domain is empty and emptyIfNoDomain is false, address is
        // returned unchanged.
        return address
    }

    @JvmStatic fun getAddress(account: Account): String {
        val sipUserName = account.getStr(EAccountSetting.UserName)
        val sipDomain = account.getStr(EAccountSetting.Domain)
        return getAddress(sipUserName, sipDomain)
    }

    @JvmStatic fun getUser(address: String): String {
        val startIndex = startIndexOfDomain(address)
        // The '@' itself is dropped: "bob@host" gives a start of 4 and the user "bob".
        return if (startIndex > 0) address.substring(0, startIndex - 1) else ""
    }

    @JvmStatic @JvmOverloads fun getDomain(address: String, isRemovePort: Boolean = false): String {
        var domain = ""
        val startIndex = startIndexOfDomain(address)
        if (startIndex > 0) {
            domain = address.substring(startIndex, address.length)
        }
        // Only the last ':' and what follows it are cut, so "bob@host:5060" gives "host". An empty
        // domain stays empty.
        if (isRemovePort) domain = removePort(domain)
        return domain
    }

    @JvmStatic fun isHasDomain(address: String): Boolean {
        val startIndex = startIndexOfDomain(address)
        return startIndex > 0
    }

    @JvmStatic fun startIndexOfDomain(address: String): Int {
        val atIdx: Int = address.indexOf('@')
        // An '@' at index 0 or at the end counts as no domain. For "a@b@c" the first '@' wins and
        // 2 is returned.
        if (atIdx > 0 && atIdx + 1 < address.length) {
            return atIdx + 1    //may have "@domain" and in particular return Domain part
        } else {
            return -1
        }
    }

    @JvmStatic fun removeDomain(address: String): String {
        //return address if it has no '@'
        return address.substringBefore('@')
    }

    @JvmStatic fun removePort(domain: String): String = domain.substringBeforeLast(':')

    @JvmStatic fun removePortFromAddress(address: String): String {
        var address = address
        val portIdx = address.lastIndexOf(':')
        if (portIdx > 0) {
            val firstAfterUser = startIndexOfDomain(address)
            // Only a colon at or after the domain start is cut, so "bob@host:5060" becomes
            // "bob@host". The colons in "sip:bob@host" and "sip:bob" are kept.
            if (firstAfterUser in 1..portIdx) {
                address = address.substring(0, portIdx)
            }
        }
        return address
    }

    /* compare without port */
    @JvmStatic fun compare(address1: String, address2: String, userOnly: Boolean = false): Boolean {
        // When exactly one side has a domain, only the user parts are compared, so "Bob" matches
        // "bob@host". Java callers must pass userOnly because there is no @JvmOverloads.
        if (userOnly || isHasDomain(address1) != isHasDomain(address2)) {
            return removeDomain(address1).equals(removeDomain(address2), ignoreCase = true)
        } else {
            return removePortFromAddress(address1).equals(removePortFromAddress(address2), ignoreCase = true)
        }
    }

    /* sip:<address> */
    @JvmStatic fun sipify(address: String): String = if (address.startsWith("sip:")) address else "sip:" + address

    @JvmStatic fun unSipify(address: String): String = address.removePrefix("sip:")
}
