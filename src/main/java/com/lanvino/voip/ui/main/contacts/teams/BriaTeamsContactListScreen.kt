/*
 * Declares the team builds' contact list screen: the shared ContactListScreen with the contact
 * list layout and menu, driven by the shared ContactListPresenter.
 */
package com.lanvino.voip.ui.main.contacts.teams

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactListPresenter
import com.lanvino.voip.ui.main.contacts.ContactListScreen

/**
 * The contact list of team builds: the generic list, whose tab manager lays out the team, contacts,
 * buddies and favorites tabs with their icons.
 */
@Layout(R.layout.contact_list_screen)
@Menu(R.menu.contact_list_menu)
class BriaTeamsContactListScreen : ContactListScreen<ContactListPresenter>() {
    /**
     * Same presenter type as the other contact list screens; all behavior comes from the base
     * class.
     */
    override fun getPresenterClass(): Class<ContactListPresenter> {
        return ContactListPresenter::class.java
    }
}
