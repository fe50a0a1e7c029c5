/*
 * Derives names, contact lookups and SIP address forms for call log entries, using BriaGraph
 * settings and two brand flags. The display name comes from a contact looked up by
 * remoteNumberWithDomain. Without a match it falls back to remoteName, then to the number, with or
 * without its domain depending on ShowUriDomain. Metaswitch formatting is applied last. The brand
 * flags are lazy, so BriaGraph.application must be ready before their first use.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers

/**
 * Computed once on first access and then cached for the process.
 */
private val isLuckyMobileBrand: Boolean by lazy { Utils.Brands.isLuckyMobileBrand(BriaGraph.application) }
private val isMetaswitchBrand: Boolean by lazy { Utils.Brands.isBrand(BriaGraph.application, "Metaswitch") }

private fun String.formatIfMetaswitchBrand(): String {
    var newString = this
    if (isMetaswitchBrand) {
        newString = Validator.getMetaswitchFormattedNumber(newString)
    }
    return newString
}

/**
 * Blocks the calling thread until the lookup on the io scheduler finishes. The default name is
 * computed before the lookup, even when a contact is then found.
 */
@JvmOverloads
fun CallLogEntity.getContactDisplayName(defaultDisplayName: String = getRemoteDefaultDisplayName()): String {
    val getDisplayName = { contact: Contact -> contact.displayName }

    return getAssociatedContact()
            .subscribeOn(Schedulers.io())
            .map(getDisplayName)
            .blockingGet(defaultDisplayName) ?: ""
}

fun CallLogEntity.getRemoteDefaultDisplayName(): String {
    if (remoteName.isNotEmpty()) {
        return remoteName
    }

    val displayNumber = when {
        BriaGraph.settings.getBool(ESetting.ShowUriDomain) -> remoteNumberWithDomain
        else -> SipAddressUtils.removeDomain(number)
    }

    return displayNumber.formatIfMetaswitchBrand()
}

fun CallLogEntity.getAssociatedContact(): Maybe<Contact> {
    return BriaGraph.contactsApi.contact.byNumber(remoteNumberWithDomain).withPhones().withSoftPhones().asMaybe()
}

/**
 * Keeps just the domainless number when the setting asks for it or when that part is numeric, and
 * otherwise the full remote address.
 */
val CallLogEntity.numberForContacts: String
    get() {
        val numberWithoutDomain = SipAddressUtils.removeDomain(number)
        val removeFullyQualifiedName = BriaGraph.settings.getBool(ESetting.RemoveFullyQualifiedNameFromContacts)
        val isNumber = Validator.isNumeric(numberWithoutDomain)

        return if (removeFullyQualifiedName || isNumber) {
            numberWithoutDomain
        } else {
            remoteNumberWithDomain
        }
    }

/**
 * Any port on remoteDomain is stripped before it is joined with the number.
 */
val CallLogEntity.remoteNumberWithDomain: String
    get() = SipAddressUtils.getAddress(number, SipAddressUtils.removePort(remoteDomain), false)

val CallLogEntity.accountNumberWithDomain: String
    get() = SipAddressUtils.getAddress(number, SipAddressUtils.removePort(accountDomain), false)

fun CallLogEntity.compareNumber(other: CallLogEntity): Boolean {
    return SipAddressUtils.compare(remoteNumberWithDomain, other.remoteNumberWithDomain, isLuckyMobileBrand)
}

/**
 * Cuts at the last colon, so "example.com:5060" gives "example.com"; a domain with no colon is
 * returned unchanged.
 */
fun CallLogEntity.accountDomainWithoutPort(): String {
    return accountDomain.substringBeforeLast(':')
}

fun CallLogEntity.remoteDomainWithoutPort(): String {
    return remoteDomain.substringBeforeLast(':')
}
