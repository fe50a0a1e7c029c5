/*
 * Contact list screen for Genband that routes actions on the selected row of the friends and
 * directory tabs. In the friends tab's requests sub-filter, options open the buddy request actions
 * screen for a result. Otherwise each tab shows its own popup menu. Adding a directory contact
 * first runs the presenter's already-friend check. Its result event then either shows a toast or
 * opens the edit screen in edit mode with the presenter's item bundle. Add person in the friends
 * tab opens a blank add form.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.DIRECTORY
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.contacts.ContactListScreen
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.contact_list_screen)
@Menu(R.menu.contact_list_menu)
class GenbandContactsListScreen : ContactListScreen<GenbandContactsListPresenter>() {
    override fun getPresenterClass(): Class<GenbandContactsListPresenter> {
        return GenbandContactsListPresenter::class.java
    }

    /**
     * The base dialog runs first; the Genband tabs then add their own screen or popup, anchored
     * only when a row view is active.
     */
    override fun showOptionsDialog() {
        super.showOptionsDialog()
        if (presenter.activeTab.tagName === EContactsFilterType.FRIENDS) {
            if (presenter.isRequestSubFilter()) {
                // 8 is the request code for the buddy request actions result
                showScreenForResult(EScreenList.GENBAND_BUDDY_REQUEST_ACTIONS,
                        8, presenter.getActiveItemData())
            } else {
                mActiveItemView?.let { showPopupMenu(R.menu.friend_list_operations_v2, it, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL) }
            }
        } else if (presenter.activeTab.tagName === DIRECTORY) {
            mActiveItemView?.let { showPopupMenu(R.menu.gb_directory_list_operations, it, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL) }
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        if (event.type is GenbandContactsListPresenter.Events) {
            when (event.type as GenbandContactsListPresenter.Events) {
                GenbandContactsListPresenter.Events.UPDATE_CALCULATE_ALREADY_FRIEND -> {
                    // The data is the Boolean from the presenter's check: true means the entry
                    // already exists, and false goes on to open the edit screen.
                    if(event.getData() as Boolean) {
                        toastLong(getString(R.string.tContactAlreadyExists))
                    } else {
                        handleToAddDirectoryContact()
                    }
                }
                GenbandContactsListPresenter.Events.NETWORK_LOST -> {
                    toastLong(getString(R.string.tNoInternetConnection))
                    // Losing the network also closes the search view, so a directory search does
                    // not stay open.
                    mSearchView!!.close()
                }
            }
        }
    }

    /**
     * Friends get a blank add form here; other tabs keep the base add flow.
     */
    override fun handleAddPerson() {
        if (presenter.activeTab.tagName === EContactsFilterType.FRIENDS) {
            //If we're in 'Friends'
            addNewFriend()
        } else {
            super.handleAddPerson()
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        // Only the add-directory-friend item starts the check, and every click is still passed to
        // the base class, so its handling also runs.
        if (menuItem!!.itemId == R.id.contact_option_add_directory_friend) {
            presenter.calculateIsAlreadyFriend()
        }
        return super.onMenuItemClick(menuItem)
    }

    private fun handleToAddDirectoryContact(){
        // Reuses the directory bundle (FRIEND_KEY, FRIEND_TYPE, DIRECTORY_LIST_INDEX) and marks it
        // for edit rather than add.
        val b = presenter.getActiveItemData()
        b.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
        goToContactEditScreen(b)
    }

    private fun addNewFriend() {
        // A new friend bundle carries only the contact type and the add action, with no key or
        // index.
        val b = Bundle()
        b.putSerializable("CONTACT_TYPE", EContactsFilterType.FRIENDS)
        b.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        goToContactEditScreen(b)
    }
}
