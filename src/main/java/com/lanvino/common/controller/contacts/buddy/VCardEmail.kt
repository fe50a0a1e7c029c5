/*
 * Models one vCard email entry as a value holding its address, its set of types and its preferred
 * flag.
 */
package com.lanvino.common.controller.contacts.buddy

/** An email entry of a buddy's vCard: the address, its vCard EMAIL types and the PREF flag. */
data class VCardEmail(
        val emailAddress: String,
        val types: Set<Type>,
        val isPreferred: Boolean
) {
    enum class Type {
        Home,
        Work,
        Internet,
        X400
    }
}
