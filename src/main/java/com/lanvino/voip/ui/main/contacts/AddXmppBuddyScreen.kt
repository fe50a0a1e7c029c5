/*
 * The screen only forwards. Menu taps send the trimmed form texts to the presenter, and presenter
 * events move to the buddy details, go up, show a toast, fill the address or toggle the saving
 * state. It subscribes in onCreate and unsubscribes in onDestroy, so events reach it for its whole
 * life. Every bundle it receives, at creation or as a new config, is handed to parseBundle.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.support.annotation.MainThread
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar

import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * Form to add an XMPP buddy by address. The bundle may name the account and pre-fill the address
 * (see AddXmppBuddyPresenter keys); once the buddy reaches the roster its details are shown.
 */
@Layout(R.layout.add_xmpp_buddy_screen)
@Menu(R.menu.edit_menu)
@StayUnderKeyboard
class AddXmppBuddyScreen : AbstractScreen<AddXmppBuddyPresenter>() {

    @InjectView(R.id.add_xmpp_buddy_im_address)
    private var mImAddress: EditText? = null

    @InjectView(R.id.add_xmpp_buddy_display_name)
    private var mDisplayName: EditText? = null

    @InjectView(R.id.add_xmpp_buddy_progress)
    private var mProgress: ProgressBar? = null

    override fun getPresenterClass(): Class<out AddXmppBuddyPresenter> {
        return AddXmppBuddyPresenter::class.java
    }

    @MainThread
    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        // Subscribed first, so the address the bundle carries reaches the form.
        presenter.subscribe(this)
        if (args != null) {
            presenter.parseBundle(args)
        }
    }

    @MainThread
    override fun onNewConfig(config: Bundle?) {
        super.onNewConfig(config)
        if (config != null) {
            // A reused screen gets its new bundle here, and it is parsed the same way as at
            // creation.
            presenter.parseBundle(config)
        }
    }

    @MainThread
    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        // Pairs with the subscribe in onCreate.
        presenter.unsubscribe()
    }

    override fun getTitle(): String? {
        return getString(R.string.tAddBuddy)
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.mi_edit_save -> {
                // Both texts are trimmed first, so an address of only spaces reaches the presenter
                // as an empty string.
                presenter.saveButtonClicked(mImAddress!!.text.toString().trim(), mDisplayName!!.text.toString().trim())
                return true
            }
            R.id.mi_edit_discard -> {
                presenter.cancelButtonClicked()
                return true
            }
        }
        return super.onMenuItemClick(menuItem)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as AddXmppBuddyPresenter.Events) {
            // The event's bundle is what the buddy display screen opens with.
            AddXmppBuddyPresenter.Events.BUDDY_SAVED -> coordinator.flow(event.data as Bundle).goTo(EScreenList.BUDDY_DISPLAY)
            AddXmppBuddyPresenter.Events.GO_UP -> coordinator.flow().goUp()
            AddXmppBuddyPresenter.Events.SHOW_MESSAGE -> toastLong(event.data as String)
            // A null address clears the field, since setText(null) shows empty text.
            AddXmppBuddyPresenter.Events.UPDATE_IM_ADDRESS -> mImAddress!!.setText(event.data as String?)
            // SAVE_START and SAVE_END bracket the wait for the roster.
            AddXmppBuddyPresenter.Events.SAVE_START -> setSaving(true)
            AddXmppBuddyPresenter.Events.SAVE_END -> setSaving(false)
        }
    }

    /** While the roster is being waited on, the form is locked and the progress bar shows. */
    private fun setSaving(saving: Boolean) {
        mProgress!!.visibility = if (saving) View.VISIBLE else View.GONE
        mImAddress!!.isEnabled = !saving
        mDisplayName!!.isEnabled = !saving
    }
}
