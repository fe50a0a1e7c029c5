/*
 * Declares the BroadWorks contact list screen: the shared ContactListScreen with the contact list
 * layout and menu, run by the shared ContactListPresenter.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactListPresenter
import com.lanvino.voip.ui.main.contacts.ContactListScreen

/**
 * The contact list of BroadWorks builds: the generic list, whose tab manager adds the BroadWorks
 * directory tab; its rows open the BroadWorks details screen through the screen branding.
 */
@Layout(R.layout.contact_list_screen)
@Menu(R.menu.contact_list_menu)
class BroadWorksContactListScreen : ContactListScreen<ContactListPresenter>() {
    /**
     * Returns the shared presenter type, so this screen adds no presenter logic of its own.
     */
    override fun getPresenterClass(): Class<ContactListPresenter> {
        return ContactListPresenter::class.java
    }
}
