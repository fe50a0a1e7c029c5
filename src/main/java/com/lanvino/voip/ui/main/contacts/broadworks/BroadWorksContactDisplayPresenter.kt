/*
 * Extends the contact display presenter so it can show a BroadWorks directory contact, which the
 * bundle identifies by an integer id. validBundle and prepareContact set isValidScreen. While it
 * is set, the delete, edit and favorite controls are hidden and the contact counts as remote.
 * prepareContact loads the contact off the main thread and passes it to handleContactChanged on
 * the main thread. addToNative later reuses the stored id to ask the screen to open the edit
 * screen in add mode.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import android.os.Bundle

import com.lanvino.common.controller.contacts.bw.BWContactDataConversion
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter

import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class BroadWorksContactDisplayPresenter : ContactDisplayPresenter() {
    /**
     * Set by prepareContact. getContact and addToNative assert that it is non-null, so they must
     * run after prepareContact.
     */
    private var contactId: Int? = null
    /**
     * Set by validBundle and then again by prepareContact, which leaves it true only for the
     * BROADWORKS type.
     */
    var isValidScreen: Boolean = false


    private fun getContact(): Contact = BWContactDataConversion.getContact(
            BriaGraph.broadWorksModule.getBWContactItem(contactId!!))

    override val isRemoteContact get() = isValidScreen || super.isRemoteContact

    fun addToNative() {
        val args = Bundle(3)
        // The bundle carries the add action, the BROADWORKS type and the id, and
        // BroadWorksContactEditPresenter.actionAdd reads these back.
        args.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        args.putSerializable("CONTACT_TYPE", EContactsFilterType.BROADWORKS)
        args.putInt("CONTACT_ID", contactId!!)
        firePresenterEvent(Events.SHOW_CONTACT_EDIT_SCREEN, args)
    }

    override fun validBundle(bundle: Bundle): Boolean {
        this.isValidScreen = super.validBundle(bundle)
                || bundle.getSerializable("CONTACT_TYPE") === EContactsFilterType.BROADWORKS
        return this.isValidScreen
    }

    override fun prepareContact(bundle: Bundle) {
        mContact = null
        mPhoneNumberHolders.clear()
        mContactFilterType = bundle.getSerializable("CONTACT_TYPE") as EContactsFilterType
        contactId = bundle.getInt("CONTACT_ID")

        when (mContactFilterType) {
            EContactsFilterType.BROADWORKS -> {
                // Any load still pending is disposed so that an older result cannot overwrite this
                // one. A failed load is reported as a null contact.
                dispose(mContactDisposable)
                mContactDisposable = Maybe
                        .fromCallable<Contact> { this.getContact() }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                Consumer<Contact> { handleContactChanged(it) },
                                Consumer<Throwable> { handleContactChanged(null) })
                this.isValidScreen = true
            }
            else -> {
                isValidScreen = false
                super.prepareContact(bundle)
            }
        }
    }

    override fun shouldDisplayDeleteContactMenu() = !isValidScreen && super.shouldDisplayDeleteContactMenu()

    override fun shouldDisplayEditContactMenu() = !isValidScreen && super.shouldDisplayEditContactMenu()

    override fun canDisplayFavoriteToggle() = !isValidScreen && super.canDisplayFavoriteToggle()


    enum class Events : IPresenterEventTypeEnum {
        SHOW_CONTACT_EDIT_SCREEN
    }

    companion object {
        private val TAG = BroadWorksContactDisplayPresenter::class.java.simpleName
    }
}
