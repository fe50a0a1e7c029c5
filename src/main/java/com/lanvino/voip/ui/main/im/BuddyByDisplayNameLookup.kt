/*
 * Adapts ConvPresenterNew to a plain Kotlin function type that turns a display name into an
 * XmppBuddy, or null, by asking the presenter.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

internal class BuddyByDisplayNameLookup(private val presenter: ConvPresenterNew) : (String) -> XmppBuddy? {
    override fun invoke(displayName: String): XmppBuddy? {
        return presenter.getBuddyByDisplayName(displayName)
    }
}
