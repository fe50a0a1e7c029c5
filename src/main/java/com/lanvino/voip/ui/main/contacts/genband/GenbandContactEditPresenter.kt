/*
 * Edits and creates Genband friend and directory contacts on top of the generic contact edit
 * presenter, passing any other bundle to the parent. prepareContact or actionAdd first runs
 * validKeyForScreen, which sets isValidScreen, and that flag then steers every override below. The
 * contact's phone numbers are mapped onto a fixed six-entry template. On save, validateData
 * converts the contact into a GenbandFriendDataObject, and handleSaveContact either adds or
 * modifies the address book entry. It waits for a friend list update or a 3 second timer before
 * reporting success, and contactsData then builds the bundle that tells the caller where to go
 * next.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.text.TextUtils

import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject.ContactType
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.common.util.contacts.EValidationResult
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.Serializable
import java.util.concurrent.TimeUnit

class GenbandContactEditPresenter : ContactEditPresenter() {

    /**
     * Set only by validKeyForScreen. It is true when the bundle's CONTACT_TYPE is FRIENDS or
     * DIRECTORY and the bundle has no FRIEND_SIP key.
     */
    var isValidScreen: Boolean = false
        private set

    /**
     * HANDLE_SAVE_START fires before the save wait is subscribed. HANDLE_SAVE_END fires inside the
     * subscription, ahead of SHOW_INFO and CONTACT_SAVED, so the view can bracket the asynchronous
     * save.
     */
    enum class Events : IPresenterEventTypeEnum {
        HANDLE_SAVE_START,
        HANDLE_SAVE_END
    }

    private val mGenbandTemplate = ArrayList<PhoneNumber>()
    private var mContactType: EContactsFilterType? = null
    private var mGenbandFriendDataObject: GenbandFriendDataObject? = null
    private var mDirectoryListIndex: Int = 0
    private var mFriendType: Serializable? = null
    private var mFriendKey: String? = null
    private var mSaveFriendDisposable: Disposable? = null

    /**
     * On a Genband screen the nickname takes the place of company, giving an empty string when
     * there is no contact or the nickname is empty. prepareContact writes this back into
     * mContact.company, validateData requires it non-empty, and the modify branch of save sends it
     * as nickName.
     */
    override val company: String? get() {
        return if (isValidScreen) {
            if (mContact == null || TextUtils.isEmpty(mContact!!.nickname)) "" else mContact!!.nickname
        } else super.company

    }

    private var isPresenceCheckBoxChecked = false
    var mFriendIsSip = false

    /**
     * A FRIEND_SIP bundle goes straight to the parent without calling validKeyForScreen, so
     * isValidScreen keeps whatever value it already had.
     */
    override fun prepareContact(bundle: Bundle) {
        mFriendIsSip = bundle.containsKey("FRIEND_SIP")
        if (mFriendIsSip) {
            super.prepareContact(bundle)
            return
        }
        if (validKeyForScreen(bundle)) {
            mCurrentPhoneNumbers.clear()
            mContact = createContact(bundle)
            // createContact returns null when the type is missing, when the type and friend type
            // don't pair up, or when the lookup finds nothing; in each case the screen is
            // dismissed.
            if (mContact == null) {
                firePresenterEvent(ContactEditPresenter.Events.CONTACT_DISMISSED_UP)
                return
            }
            // The snapshot is taken before company is overwritten. handleSaveContact later reads
            // its type to choose between adding and modifying.
            mOriginalContact = Contact(mContact!!)
            mContact!!.company = company
            clonePhonesFromContact()
            updateContactPhoto()
            firePresenterEvent(ContactEditPresenter.Events.UPDATE_SCREEN)
            title = getString(R.string.tContactEditTitle)
            logContactData()
        } else super.prepareContact(bundle)
    }

    /**
     * All four bundle values are stored in fields before any check, so mFriendType and mFriendKey
     * stay set even when null is returned. FRIENDS needs ePab and a non-empty key and looks the
     * entry up by that key. DIRECTORY needs eGab and a non-empty key but looks the entry up by
     * list index. For example, DIRECTORY with eGab, key "x" and index 4 loads the entry at index
     * 4, and the key only gates the lookup.
     */
    private fun createContact(data: Bundle): Contact? {
        mContactType = data.getSerializable("CONTACT_TYPE") as EContactsFilterType
        mDirectoryListIndex = data.getInt("DIRECTORY_LIST_INDEX")
        mFriendKey = data.getString("FRIEND_KEY")
        mFriendType = data.getSerializable("FRIEND_TYPE")
        if (mContactType == null) {
            Log.i(TAG, "createContact: is null")
            return null
        }
        when (mContactType) {
            EContactsFilterType.FRIENDS -> if (mFriendType == ContactType.ePab && !TextUtils.isEmpty(
                    mFriendKey
                )
            ) {
                mGenbandFriendDataObject =
                    BriaGraph.genbandContactModule!!.getFriendContactByFriendKey(mFriendKey!!)
                if (mGenbandFriendDataObject != null) return GenbandContactDataConversion.getFriendsContact(
                    mGenbandFriendDataObject!!
                )
            }
            EContactsFilterType.DIRECTORY -> if (mFriendType == ContactType.eGab && !TextUtils.isEmpty(
                    mFriendKey
                )
            ) {
                mGenbandFriendDataObject =
                    BriaGraph.genbandContactModule!!.getDirectoryContactByIndexPosition(mDirectoryListIndex)
                if (mGenbandFriendDataObject != null) return GenbandContactDataConversion.getDirectoryContact(
                    mGenbandFriendDataObject!!
                )
            }
            else -> {
            }
        }
        return null
    }

    /**
     * A null bundle yields false. Comparing by identity works because enum constants are
     * singletons, so FRIENDS and DIRECTORY are matched exactly.
     */
    private fun validKeyForScreen(data: Bundle?): Boolean {
        isValidScreen =
            data != null && (data.getSerializable("CONTACT_TYPE") === EContactsFilterType.FRIENDS || data.getSerializable(
                "CONTACT_TYPE"
            ) === EContactsFilterType.DIRECTORY) && !data.containsKey("FRIEND_SIP")
        return isValidScreen
    }

    override fun shouldBePhoneTypeClickable(): Boolean {
        return isValidScreen || super.shouldBePhoneTypeClickable()
    }


    /**
     * After the parent fills mCurrentPhoneNumbers, the template is rebuilt and each slot takes the
     * number of a contact phone with the same subType. The list is then replaced by exactly the
     * six template entries. A phone whose subType matches no slot is dropped, and if two phones
     * share a subType the later one wins. For example, a contact with only subtype 5 "123" yields
     * slot 5 = "123" and five empty slots.
     */
    override fun clonePhonesFromContact() {
        super.clonePhonesFromContact()
        if (isValidScreen && !mFriendIsSip) {
            initTemplate()
            for (contactPhoneNumber in mCurrentPhoneNumbers) {
                for (templatePhoneNumber in mGenbandTemplate) {
                    if (contactPhoneNumber.subType == templatePhoneNumber.subType) {
                        templatePhoneNumber.number = contactPhoneNumber.number
                    }
                }
            }
            mCurrentPhoneNumbers.clear()
            mCurrentPhoneNumbers.addAll(mGenbandTemplate)
        }
    }

    /**
     * The new empty GENBAND_FRIEND contact has no mOriginalContact, so handleSaveContact takes the
     * add branch. clonePhonesFromContact then rebuilds the template and replaces the list with its
     * six entries.
     */
    override fun actionAdd(bundle: Bundle) {
        if (validKeyForScreen(bundle)) {
            title = getString(R.string.tAddContact)
            mContact = Contact(Contact.Type.GENBAND_FRIEND, "")
            mOriginalContact = null
            updateContactPhoto()
            mCurrentPhoneNumbers.clear()
            mCurrentPhoneNumbers.addAll(mGenbandTemplate)
            clonePhonesFromContact()
        } else super.actionAdd(bundle)
    }

    /**
     * validateData replaces mGenbandFriendDataObject with the converted contact, and both save
     * branches then operate on that object. The wait is subscribed before the add or modify
     * request is issued.
     */
    override fun handleSaveContact(overrideBuddy: Boolean) {
        if (isValidScreen && mContact != null) {
            val result = validateData()
            if (result === EValidationResult.OK) {
                firePresenterEvent(Events.HANDLE_SAVE_START)
                // Finish on whichever comes first: the friend list update or a 3 second timeout
                val delayObservable =
                    Observable.timer(3, TimeUnit.SECONDS, Schedulers.computation())
                val friendListUpdateObservable =
                    BriaGraph.genbandContactModule!!.getFriendListUpdatedObservable()
                // The first emission from either source completes the single. For example, an
                // update at 1 second ends it and the timer is dropped, while no update at all ends
                // it at 3 seconds. The disposable is kept so onUnsubscribe can cancel the wait.
                mSaveFriendDisposable =
                    Observable.merge(delayObservable, friendListUpdateObservable).firstOrError()
                        .subscribe({
                            firePresenterEvent(Events.HANDLE_SAVE_END)
                            firePresenterEvent(
                                ContactEditPresenter.Events.SHOW_INFO,
                                getString(R.string.tSaveContactSuccessfull)
                            )
                            firePresenterEvent(
                                ContactEditPresenter.Events.CONTACT_SAVED,
                                contactsData
                            )
                        }, { throwable -> CrashInDebug.with(TAG, throwable) })

                // New contacts and entries opened from the directory are added as address book
                // entries. mFriendType and mFriendKey then switch to ePab and the new unique
                // identifier, so contactsData points the caller at the friend entry instead of
                // returning FORCE_GO_UP.
                if (mOriginalContact == null || mOriginalContact!!.type === Contact.Type.GENBAND_DIRECTORY) {
                    mGenbandFriendDataObject!!.isBuddy = isPresenceCheckBoxChecked
                    mGenbandFriendDataObject!!.avatarUrl = mContact!!.photoUri
                    BriaGraph.genbandContactModule!!.addAddressBookEntry(mGenbandFriendDataObject!!)
                    mFriendType = ContactType.ePab
                    mFriendKey = mGenbandFriendDataObject!!.uniqueIdentifier
                } else {
                    // The existing nickname is passed as the first argument, while the object
                    // carries the edited value from company as its new nickName.
                    mGenbandFriendDataObject!!.nickName = mContact!!.company
                    mGenbandFriendDataObject!!.isBuddy = isPresenceCheckBoxChecked
                    BriaGraph.genbandContactModule!!.modifyAddrBookEntry(
                        mContact!!.nickname,
                        mGenbandFriendDataObject!!
                    )
                }
            } else {
                firePresenterEvent(
                    ContactEditPresenter.Events.SHOW_ERROR,
                    getString(getValidationErrorMessage(result))
                )
            }
        } else super.handleSaveContact(overrideBuddy)
    }

    /**
     * On a Genband screen, eGab yields only FORCE_GO_UP, and ePab yields the type and key needed
     * to reopen the friend. With neither, the bundle is empty. A SIP friend gets a BUDDIES bundle
     * with its contact id. Any other case uses the parent's data.
     */
    override val contactsData: Bundle? get() {
        val output = Bundle()
        if (isValidScreen) {
            if (mFriendType === ContactType.eGab) output.putBoolean(
                "FORCE_GO_UP",
                true
            )
            if (mFriendType === ContactType.ePab) {
                output.putSerializable("CONTACT_TYPE", EContactsFilterType.FRIENDS)
                output.putSerializable("FRIEND_TYPE", mFriendType)
                output.putString("FRIEND_KEY", mFriendKey)
            }
        } else if (mFriendIsSip) {
            output.putSerializable("CONTACT_TYPE", EContactsFilterType.BUDDIES)
            output.putString("CONTACT_SUB_TYPE", "SIP")
            output.putString("CONTACT_ID", mContact!!.id)
            output.putString("FRIEND_SIP", "SIP")
        } else return super.contactsData

        return output
    }

    /**
     * The list is rebuilt fresh on each call, so numbers copied into it by an earlier clone don't
     * carry over. The softphone slot comes first, and it is the field validateData requires.
     */
    private fun initTemplate() {
        mGenbandTemplate.clear()
        mGenbandTemplate.add(
            PhoneNumber(
                PhoneNumber.MainType.PHONE_NUMBER,
                PhoneNumber.SOFTPHONE_CODE,
                ""
            )
        )
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 1, ""))
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 5, ""))
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 6, ""))
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, ""))
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, ""))
    }

    /**
     * Current phones are written into the contact first, then the nickname held in company must be
     * non-empty, then the converted object must have a softphone. mGenbandFriendDataObject is
     * replaced even when the result is UnknownError.
     */
    override fun validateData(): EValidationResult {
        if (isValidScreen && mContact != null) {
            setCurrentPhonesToContact()

            if (TextUtils.isEmpty(mContact!!.company)) {
                return EValidationResult.NoNickname
            }
            mGenbandFriendDataObject = GenbandContactDataConversion.getDataObject(mContact!!)
            return if (TextUtils.isEmpty(mGenbandFriendDataObject!!.softphone)) EValidationResult.UnknownError else EValidationResult.OK
        } else return super.validateData()
    }

    override fun getValidationErrorMessage(validation: EValidationResult): Int {
        // These mappings apply only to Genband non-SIP screens. Unmapped results give the empty
        // string resource instead of falling through to the parent.
        if (isValidScreen && !mFriendIsSip) {
            return when (validation) {
                EValidationResult.UnknownError -> R.string.tSaveContactErrorNoSoftphone
                EValidationResult.NoNickname -> R.string.tSaveContactErrorNoNickname
                EValidationResult.ExistingNickName -> R.string.tSaveContactFailed
                else -> R.string.tEmptyString
            }
        }
        return super.getValidationErrorMessage(validation)
    }

    internal fun havePresence(): Boolean {
        return mContact != null && mContact!!.presence != null
    }

    /**
     * The stored value is read only at save time, when it is copied into isBuddy on either branch.
     */
    fun setIsPresenceChecked(newIsPresentChecked: Boolean) {
        isPresenceCheckBoxChecked = newIsPresentChecked
    }

    /**
     * Disposing the pending save wait stops HANDLE_SAVE_END and the saved events from firing after
     * the view has gone.
     */
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        dispose(mSaveFriendDisposable)
    }

    /**
     * This flag affects clonePhonesFromContact, getValidationErrorMessage and contactsData.
     * prepareContact overwrites it from the bundle.
     */
    fun setFriendIsSip(newFriendIsSip: Boolean) {
        mFriendIsSip = newFriendIsSip
    }

    companion object {
        @JvmField
        var TAG: String = "GenbandContactEditPresenter"
    }
}
