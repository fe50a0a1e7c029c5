/*
 * Extends the contact edit presenter so that the add action can start from a BroadWorks directory
 * contact. It accepts bundles whose CONTACT_TYPE is BROADWORKS. For that type, actionAdd fetches
 * the contact by CONTACT_ID, converts it to a local Contact, loads its photo and copies its phone
 * numbers into the form. Other types use the base add flow.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import android.os.Bundle

import com.lanvino.common.controller.contacts.bw.BWContactDataConversion
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter

class BroadWorksContactEditPresenter : ContactEditPresenter() {

    private var mContactFilterType: EContactsFilterType? = null

    override fun validateBundle(bundle: Bundle?) = super.validateBundle(bundle) || bundle!!.getSerializable("CONTACT_TYPE") == EContactsFilterType.BROADWORKS

    override fun actionAdd(bundle: Bundle) {
        mContactFilterType = bundle.getSerializable("CONTACT_TYPE") as EContactsFilterType
        val contactId = bundle.getInt("CONTACT_ID")
        if (mContactFilterType == EContactsFilterType.BROADWORKS) {
            this.title = getString(R.string.tAddContact)

            val contactItem = BriaGraph.broadWorksModule.getBWContactItem(contactId)
            mContact = BWContactDataConversion.getContact(contactItem)
            // A null conversion result dismisses the screen before any photo or phone work is
            // done.
            if (mContact == null) {
                CrashInDebug.with(TAG, "How did you get a invalid contact?")
                firePresenterEvent(ContactEditPresenter.Events.CONTACT_DISMISSED_UP)
                return
            }

            updateContactPhoto()

            clonePhonesFromContact()
        } else
            super.actionAdd(bundle)
    }


    companion object {
        private val TAG = BroadWorksContactEditPresenter::class.java.simpleName
    }
}
