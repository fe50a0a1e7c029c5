/*
 * OK is the only success value; the other five let a caller report why the add failed.
 */
package com.lanvino.common.controller.contacts.buddy

/** Outcome of adding an XMPP buddy to an account's roster. */
enum class AddNewXmppBuddyResult {
    OK,
    AccountNotFound,
    AccountNotRegistered,
    InvalidJid,
    BuddyAlreadyExists,
    OtherError
}
