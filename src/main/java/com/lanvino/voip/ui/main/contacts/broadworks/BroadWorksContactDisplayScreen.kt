/*
 * Shows a BroadWorks contact's details and is bound to BroadWorksContactDisplayPresenter. It turns
 * the presenter's SHOW_CONTACT_EDIT_SCREEN event into navigation to the edit screen, passing the
 * event's bundle along. While the presenter reports a BroadWorks contact, it handles the
 * add-to-native menu item itself. Other events and menu items go to the base class.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import android.Manifest.permission
import android.os.Bundle
import android.support.annotation.MainThread
import android.view.MenuItem

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen

@Layout(R.layout.contact_display_screen_p)
@Menu(R.menu.contact_display_menu)
class BroadWorksContactDisplayScreen : ContactDisplayScreen<BroadWorksContactDisplayPresenter>() {

    override fun getPresenterClass() = BroadWorksContactDisplayPresenter::class.java

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is BroadWorksContactDisplayPresenter.Events) {
            when (event.type as BroadWorksContactDisplayPresenter.Events) {
                // The event data is expected to be the Bundle built in addToNative; null data
                // throws here.
                BroadWorksContactDisplayPresenter.Events.SHOW_CONTACT_EDIT_SCREEN -> goToContactEdit(event.data!! as Bundle)
            }
        } else
            super.onPresenterEvent(event)
    }

    @MainThread
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // This screen only takes over the item while a BroadWorks contact is shown.
        if (presenter.isValidScreen && menuItem.itemId == R.id.miContactDetailsAddToNative) {
            if (!checkPermission(permission.WRITE_CONTACTS)) {
                requestPermission(permission.WRITE_CONTACTS, 141, activity.getString(R.string.tPermissionContacts))
            }
            presenter.addToNative()
            return true
        } else
            return super.onMenuItemClick(menuItem)
    }


    companion object {
        private val TAG = BroadWorksContactDisplayScreen::class.java.simpleName
    }
}
