/*
 * Outcomes of adding an XMPP buddy, kept as a sealed hierarchy so that a when over them covers
 * every case.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

/** How the wait for a newly added XMPP buddy to reach the roster ended. */
sealed class AddBuddyResult

/** The buddy showed up in the roster. */
class AddBuddySuccess(val buddy: XmppBuddy) : AddBuddyResult()

/**
 * The failure cases, grouped so code can branch on success versus any failure.
 */
sealed class AddBuddyFail : AddBuddyResult() {
    /** Nothing came back in time. */
    object Timeout : AddBuddyFail()

    /** The roster reported an error without a text. */
    object UnknownError : AddBuddyFail()

    /** The roster reported an error with this text. */
    class Error(val message: String) : AddBuddyFail()
}
