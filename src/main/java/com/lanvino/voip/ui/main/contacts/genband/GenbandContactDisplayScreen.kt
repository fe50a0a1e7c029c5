/*
 * Shows a contact and lets the user add it as a friend. A tap on the add-friend button asks the
 * presenter to check whether the contact already exists, but only while presence and network are
 * both online. The presenter answers with a FIRE_UPDATE_CALCULATE event, which either shows a
 * toast or opens the contact editor. The button's visibility is refreshed along with the rest of
 * the screen data.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.support.annotation.MainThread
import android.view.View
import android.widget.TextView
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen

@Layout(R.layout.contact_display_screen_p)
@Menu(R.menu.contact_display_menu)
class GenbandContactDisplayScreen : ContactDisplayScreen<GenbandContactDisplayPresenter>(){

    /**
     * Starts null, and updateScreenData dereferences it with !!, so it must be injected before
     * that method runs.
     */
    @Clickable
    @InjectView(R.id.contact_display_screen_add_friend)
    private var mAddFriendButton: TextView? = null

    override fun getPresenterClass(): Class<GenbandContactDisplayPresenter> {
        return GenbandContactDisplayPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)

        if(event.type is GenbandContactDisplayPresenter.Events){
            when(event.type as GenbandContactDisplayPresenter.Events){
                GenbandContactDisplayPresenter.Events.FIRE_UPDATE_CALCULATE -> {
                    // True means the contact already exists. Data that is not a Boolean throws a
                    // ClassCastException here.
                    if(event.data as Boolean)
                        toastLong(getString(R.string.tContactAlreadyExists))
                     else
                        goToContactEdit(presenter.editContactBundle)
                }
            }
        }
    }

    override fun updateScreenData() {
        super.updateScreenData()
        // INVISIBLE keeps the button's layout space, so the other views don't shift when it hides.
        mAddFriendButton!!.visibility = if (presenter.canAddFiend()) View.VISIBLE else View.INVISIBLE
    }

    @MainThread
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.contact_display_screen_add_friend -> {
                // If either presence or network is offline, the check is skipped and only the
                // toast is shown.
                if (!presenter.isPresenceOffline() && !presenter.isNetworkOffline())
                    presenter.calculateIsAlreadyFriend()
                else
                    toastLong(getString(R.string.tCantAddFriendWhileOfflineMsg))
            }
        }
    }

    companion object {

        private val TAG = GenbandContactDisplayScreen::class.java.simpleName
    }
}
