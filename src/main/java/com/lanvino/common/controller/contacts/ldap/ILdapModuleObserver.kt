/*
 * Observer contract with one callback, without arguments, for LDAP directory changes.
 */
package com.lanvino.common.controller.contacts.ldap

/** Told when the LDAP directory search results change. */
interface ILdapModuleObserver {
    fun onDirectoryListUpdated()
}
