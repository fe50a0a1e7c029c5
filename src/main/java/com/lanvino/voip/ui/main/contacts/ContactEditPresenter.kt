/*
 * Backs an add-or-edit contact screen: it holds a working Contact, lets the view read and change
 * names, email, phone numbers, presence extension and photo, then validates it and saves it
 * through the contacts API. The view calls start with a Bundle that sets the action and filter
 * type. Add mode builds a new contact; edit mode loads one and keeps a copy in mOriginalContact
 * for change detection. Phone edits go to mCurrentPhoneNumbers, a separate list that
 * setCurrentPhonesToContact writes back into the contact before comparison, extension listing and
 * validation, while softphone edits keep the contact's extension and domain in step. The view
 * hears about results only through Events sent by firePresenterEvent, and the photo and save work
 * run as Rx subscriptions that are disposed in onDestroy.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.support.annotation.MainThread
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.contacts.EValidationResult
import com.lanvino.voip.R
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashSet
import kotlin.text.Regex

/**
 * Observes the avatar helper so a picked image lands in the contact. The open members
 * (validateBundle, actionAdd, prepareContact, clonePhonesFromContact, validateData,
 * getValidationErrorMessage, company, contactsData, handleSaveContact) are the points a subclass
 * can replace.
 */
open class ContactEditPresenter : AbstractPresenter(), IContactEditAvatarHelperObserver {


    /**
     * Last bitmap delivered by updateContactPhoto, either the contact's own photo or the default
     * avatar. It stays null until the first load completes.
     */
    var contactPhoto: Bitmap? = null
        private set

    /**
     * Starts as the add-contact text. actionAdd resets it per filter type, and start replaces it
     * with the edit title in edit mode.
     */
    var title: String = getString(R.string.tAddContact)
        protected set

    /**
     * Holds the photo-load and save subscriptions. It is only disposed in onDestroy, so each
     * updateContactPhoto or save call adds to it until then.
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * Remembers which dismiss key opened the discard dialog, so forceDismissContact can fire the
     * matching dismissal event. It returns to INITIAL_STATE after use.
     */
    private var mCurrentState : EStates? = EStates.INITIAL_STATE
    /**
     * Built with the presenter's context when the presenter is constructed. onCreate and onDestroy
     * attach and detach this presenter to it, and onActivityResult forwards the photo request
     * codes to it.
     */
    private val mContactEditAvatarHelper: ContactEditAvatarHelper = ContactEditAvatarHelper(context)

    /**
     * This getter and the three below read the shared graph on every access instead of keeping a
     * reference.
     */
    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private val licenseController: LicenseController
        get() = BriaGraph.licenseController

    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies

    /**
     * Action string taken from the bundle. Only the exact ACTION_ADD or ACTION_EDIT values make
     * isAddMode or isEditMode true; any other value, or null, leaves both false.
     */
    private var mScreenAction: String? = null

    val isEditMode: Boolean
        get() = ACTION_EDIT == mScreenAction

    val isAddMode: Boolean
        get() = ACTION_ADD == mScreenAction

    val imageCaptureUri: Uri
        get() = mContactEditAvatarHelper.imageCaptureUri

    /**
     * Not a pure read: it first rebuilds the contact's phones, softphones and sipAddress from
     * mCurrentPhoneNumbers, then compares with the original using Contact equality. In add mode
     * mOriginalContact is null, so any non-null contact counts as changed.
     */
    private val isContactChanged: Boolean
        get() {
            setCurrentPhonesToContact()
            return mContact != null && mContact != mOriginalContact
        }

    /**
     * The working copy that the view edits. It is replaced by actionAdd or prepareContact and
     * stays null until one of them sets it.
     */
    protected var mContact: Contact? = null
    /**
     * A copy made in prepareContact, so it stays null in add mode. saveContactChanges uses it, and
     * its id, to choose between update and create.
     */
    protected var mOriginalContact: Contact? = null

    /**
     * Disposed in onDestroy together with the composite.
     */
    protected var mContactDisposable: Disposable? = null

    /**
     * Set from the CONTACT_TYPE bundle entry. It selects the actionAdd branch and decides whether
     * prepareContact reads the account nickname. A later bundle without that key keeps the earlier
     * value.
     */
    var filterType: GlobalConstants.EContactsFilterType? = null
        private set

    // Store current phones list separately from the contact
    protected var mCurrentPhoneNumbers: ArrayList<PhoneNumber> = ArrayList()
    /**
     * Account chosen for a buddy, either from the bundle nickname or by domain in
     * updatePresenceExtension. When set, extensionList uses only this account, and validateData
     * requires an extension for buddies.
     */
    private var mSelectedAccount: Account? = null

    /**
     * The split applies only to a contact with an empty id and no first name. If the last name is
     * also empty, the result is the text before the first space of displayName, so "Ann Lee Smith"
     * gives "Ann". Every other case without a first name gives "". A contact with an id returns
     * firstName as stored.
     */
    val givenName: String?
        get() {
            if (mContact != null) {
                if (mContact!!.id.isEmpty() && mContact!!.firstName.isNullOrEmpty()) {
                    if (mContact!!.lastName.isNullOrEmpty()) {
                        val displayName = mContact!!.displayName
                        if (!displayName.isNullOrEmpty()) {
                            val splitDisplay = displayName!!.split(" ".toRegex(), 2)
                            return if (splitDisplay.isNotEmpty()) splitDisplay[0] else ""
                        }
                    }
                    return ""
                }
                return mContact!!.firstName
            }
            return ""
        }

    /**
     * Mirror of givenName for an unsaved contact with no names. It returns everything after the
     * first space, because the split limit is 2, so "Ann Lee Smith" gives "Lee Smith" and "Ann"
     * gives "".
     */
    val familyName: String?
        get() {
            if (mContact != null) {
                if (mContact!!.id.isEmpty() && mContact!!.lastName.isNullOrEmpty()) {
                    if (mContact!!.firstName.isNullOrEmpty()) {
                        val displayName = mContact!!.displayName
                        if (!displayName.isNullOrEmpty()) {
                            val splitDisplay = displayName!!.split(" ".toRegex(), 2)
                            return if (splitDisplay.size > 1) splitDisplay[1] else ""
                        }
                    }
                    return ""
                }
                return mContact!!.lastName
            }
            return ""
        }

    open val company: String?
        get() = if (mContact != null) mContact!!.company else ""

    /**
     * Reading this can add an empty HOME email entry to the contact, through homeEmailAddress.
     */
    val email: String?
        get() = homeEmailAddress.email

    /**
     * Returns the first HOME email of the contact. If there is none, it appends an empty HOME
     * entry and calls itself again, and that call finds the new entry. With no contact it returns
     * a new object that is not attached to any contact.
     */
    private val homeEmailAddress: ContactEmailAddressData
        get() {
            if (mContact != null) {
                for (email in mContact!!.emails) {
                    if (email.type == ContactEmailAddressData.Type.HOME) {
                        return email
                    }
                }

                mContact!!.emails.add(ContactEmailAddressData("", ContactEmailAddressData.Type.HOME))
                return homeEmailAddress
            }
            return ContactEmailAddressData("")
        }

    /**
     * Counts the working list, which includes empty entries and the Android-stored sipAddress
     * entry.
     */
    val phoneNumbersCount: Int
        get() = mCurrentPhoneNumbers.size

    val presenceExtension: String
        get() = mContact?.extensionWithDomain ?: ""

    val sipAddress: String?
        get() = if (mContact != null) mContact!!.sipAddress else ""

    /**
     * True only when the IMPS feature is licensed, the global ImPresence setting is on, and at
     * least one account is returned by imSipAccounts. That property already filters on
     * IsIMPresence, so the inner check passes for every account it returns.
     */
    val isExtensionVisible: Boolean
        get() {
            if (licenseController.checkFeature(EFeature.IMPS) && settings.getBool(ESetting.ImPresence)) {
                for (account in imSipAccounts) {
                    if (account.getBool(EAccountSetting.IsIMPresence)) {
                        return true
                    }
                }
            }
            return false
        }

    /**
     * The lambda checks only the IsIMPresence flag; it does not check whether the account is
     * enabled.
     */
    val imSipAccounts: List<Account>
        get() = accounts.getAccounts { account -> account.getBool(EAccountSetting.IsIMPresence) }

    val extensionList: ArrayList<String>
        get() {
            val extensions = ArrayList<String>()
            if (mContact == null) return extensions

            setCurrentPhonesToContact()

            //Softphones defined in contact
            val allExtensions = mContact!!.softphones

            //Extension stored in android
            if (!mContact!!.sipAddress.isNullOrEmpty()) {
                val sipAddress = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, mContact!!.sipAddress!!)
                sipAddress.sipNumberStoredInAndroid = true
                allExtensions.add(sipAddress)
            }

            for (allExt in allExtensions) {
                val fixedExt = fixExtension(allExt.number)
                if (fixedExt.isNullOrEmpty())
                    continue

                if (fixedExt.contains("@")) {
                    if (isExtensionValid(fixedExt)) {
                        extensions.add(fixedExt)
                    }
                } else {
                    // A selected account limits the domains to its own; otherwise every enabled
                    // SIP account is a candidate.
                    var sipAccounts: List<Account>? = null
                    if (mSelectedAccount != null) {
                        sipAccounts = listOf(mSelectedAccount!!)
                    } else {
                        sipAccounts = accounts.getAccounts(AccountsFilter.ENABLED_SIP)
                    }

                    if (sipAccounts != null && !sipAccounts.isEmpty()) {
                        // Records the domains already used, so two accounts on the same domain
                        // produce only one extension.
                        val sipDomains = HashSet<String>()

                        for (account in sipAccounts) {
                            if (account.isEnabled && account.getBool(EAccountSetting.IsIMPresence)
                                    && !account.getStr(EAccountSetting.Domain).isNullOrEmpty() && !sipDomains.contains(account.getStr(EAccountSetting.Domain))) {
                                sipDomains.add(account.getStr(EAccountSetting.Domain)!!)
                                val extension = String.format("%s@%s", fixedExt, account.getStr(EAccountSetting.Domain))
                                extensions.add(extension)
                            }
                        }
                    }
                }
            }

            return extensions
        }

    /**
     * False when the extension is unchanged from the original. Otherwise it asks
     * ContactEditPresenterCompanion.sipBuddyExistsFor about all buddies and the current extension;
     * a true result makes handleSaveContact show the buddy-exists dialog.
     */
    private val isOverridingBuddy: Boolean
        get() {
            if (mContact != null) {
                if (mOriginalContact != null
                        && TextUtils.equals(mOriginalContact!!.extension, mContact!!.extension)) {
                    return false
                }

                return ContactEditPresenterCompanion.sipBuddyExistsFor(sipBuddies.allBuddies, mContact!!.extension)
            }
            return false
        }

    val isRemovePhotoVisible: Boolean
        get() {
            if (mContact != null) {
                if (mContact!!.hasPhoto()) {
                    return true
                }
            }
            return false
        }

    /**
     * Gallery and camera are offered only when neither the Utils.Build check nor the MDM data
     * leakage policy applies.
     */
    val isGalleryCameraEnabled: Boolean
        get() = !Utils.Build.isGoodDynamicsBuild(context) && !MdmUtils.isDataLeakagePolicyEnforced()

    @MainThread
    override fun onCreate() {
        super.onCreate()
        // This registration and the detach in onDestroy mark the period in which
        // onContactImageSelected can be called.
        mContactEditAvatarHelper.observable.attachWeakObserver(this)
    }

    @MainThread
    override fun onDestroy() {
        super.onDestroy()
        mContactEditAvatarHelper.observable.detachObserver(this)
        // Disposing both stops pending photo loads and saves from firing events after the screen
        // is gone.
        dispose(mContactDisposable)
        dispose(mCompositeDisposable)
    }

    /**
     * Check input parameters, cache them
     * @return true, if parameters are valid
     */
    protected open fun validateBundle(bundle: Bundle?): Boolean {
        // A null or empty bundle, or one with KEY_SAVED_STATE set to true, is rejected before
        // anything is cached, so restored state leaves the current contact and phone list
        // untouched.
        if (bundle == null || bundle.isEmpty || bundle.getBoolean("KEY_SAVED_STATE", false)) {
            return false
        }

        val action = bundle.getString(KEY_SCREEN_ACTION)
        Log.d(TAG, "validateBundle: action: $action")
        if (action.isNullOrEmpty()) {
            return false
        }
        mScreenAction = action

        if (bundle.containsKey("CONTACT_TYPE")) {
            filterType = bundle.getSerializable("CONTACT_TYPE") as GlobalConstants.EContactsFilterType
        }

        // The working phone list and the selected account are reset only after a non-empty action
        // is found. The contact itself is replaced afterwards by actionAdd or prepareContact.
        mCurrentPhoneNumbers.clear()
        mSelectedAccount = null
        mOriginalContact = null // by default - add, otherwise - edit

        return true
    }

    /**
     * A valid bundle is routed to actionAdd or prepareContact by its action. With an invalid
     * bundle, the screen is dismissed only when there is nothing to show: add mode with no
     * contact, or edit mode with no original. Otherwise UPDATE_SCREEN fires, including when no
     * action was ever stored and both mode checks are false.
     */
    fun start(bundle: Bundle?) {
        if (validateBundle(bundle)) {
            if (isAddMode) {
                actionAdd(bundle!!)
            } else if (isEditMode) {
                title = getString(R.string.tContactEditTitle)
                prepareContact(bundle!!)
            }
        } else {
            if (isAddMode && mContact == null
                    || isEditMode && mOriginalContact == null) {
                firePresenterEvent(Events.CONTACT_DISMISSED_UP)
                return
            }
        }

        firePresenterEvent(Events.UPDATE_SCREEN)
    }

    /**
     * Runs start again. A bundle marked KEY_SAVED_STATE is rejected, so the existing contact is
     * kept and the screen is only redrawn.
     */
    fun newConfig(bundle: Bundle?) {
        start(bundle)
    }

    /**
     * The display name is rebuilt as the given name plus the last name, then trimmed, so "Ann"
     * with an empty last name gives "Ann" and not "Ann ".
     */
    fun updateGivenName(givenName: String?) {
        if (mContact != null) {
            mContact!!.setFirstName(givenName)
            mContact!!.setDisplayName(String.format("%s %s", givenName, mContact!!.lastName).trim { it <= ' ' })
        }
    }

    /**
     * Same rebuild as updateGivenName, with the stored first name in front: first name "Ann" and
     * family "Lee" give "Ann Lee".
     */
    fun updateFamilyName(familyName: String?) {
        if (mContact != null) {
            mContact!!.setLastName(familyName)
            mContact!!.setDisplayName(String.format("%s %s", mContact!!.firstName, familyName).trim { it <= ' ' })
        }
    }

    fun updateCompany(company: String?) {
        if (mContact != null) {
            mContact!!.setCompany(company)
        }
    }

    /**
     * A null email is stored as an empty string. The target is the first HOME email, which is
     * created if missing.
     */
    fun updateEmail(email: String?) {
        if (mContact != null) {
            homeEmailAddress.email = if (email != null) email else ""
        }
    }

    /**
     * Builds a new PhoneNumber from each phone and each softphone. The Android-stored sipAddress
     * is added as a softphone-subtype entry flagged sipNumberStoredInAndroid, so
     * setCurrentPhonesToContact can later route it back to sipAddress instead of softphones.
     */
    protected open fun clonePhonesFromContact() {
        if (mContact == null) return

        mCurrentPhoneNumbers.clear()

        for (phoneNumber in mContact!!.phones)
            mCurrentPhoneNumbers.add(PhoneNumber(phoneNumber))

        for (softphone in mContact!!.softphones)
            mCurrentPhoneNumbers.add(PhoneNumber(softphone))

        //If extension is stored within android
        if (!mContact!!.sipAddress.isNullOrEmpty()) {
            val sipAddress = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, mContact!!.sipAddress!!)
            sipAddress.sipNumberStoredInAndroid = true
            mCurrentPhoneNumbers.add(sipAddress)
        }
    }

    /**
     * Rebuilds the contact's phones, softphones and sipAddress from mCurrentPhoneNumbers and skips
     * empty numbers. PHONE_NUMBER entries with the softphone subtype go to sipAddress when flagged
     * as stored in Android (the last flagged entry wins) and to softphones otherwise. Other
     * subtypes go to phones. IM_CUSTOM entries are kept only as softphones with the softphone
     * subtype, and any other main type is dropped.
     */
    protected fun setCurrentPhonesToContact() {
        if (mContact == null) return

        mContact!!.phones.clear()
        mContact!!.softphones.clear()
        mContact!!.sipAddress = ""

        for (phone in mCurrentPhoneNumbers) {
            if (phone.number.isNullOrEmpty()) {
                continue
            }

            if (phone.mainType == PhoneNumber.MainType.PHONE_NUMBER) {
                if (phone.subType == PhoneNumber.SOFTPHONE_CODE) {
                    if (phone.sipNumberStoredInAndroid) {
                        mContact!!.sipAddress = phone.number
                    } else {
                        mContact!!.softphones.add(phone)
                    }
                } else {
                    mContact!!.phones.add(phone)
                }
            } else if (phone.mainType == PhoneNumber.MainType.IM_CUSTOM) {
                if (phone.subType == PhoneNumber.SOFTPHONE_CODE) {
                    mContact!!.softphones.add(phone)
                }
            }
        }
    }

    //region Phone Number updates

    fun updatePhoneNumber(index: Int, newNumber: String?) {
        if (mContact == null) {
            return
        }

        // getPhone already reports a bad index to the view, so only a log line is added here.
        val number = getPhone(index)

        if (number == null) {
            Log.e(TAG, "UpdatePhoneNumber, no number found with index $index")
            return
        }

        // The old number is passed to changeSoftphone while the entry still holds it, so the
        // contact's extension can be matched against it and moved to the new value.
        if (number.subType == PhoneNumber.SOFTPHONE_CODE) {
            changeSoftphone(number.number, newNumber)
        }

        number.number = newNumber!!
    }

    /**
     * Refuses to move a non-numeric number to any type other than softphone and shows an info
     * message instead. Leaving the softphone type clears the contact's extension if it came from
     * this number, through changeSoftphone with null.
     */
    fun updatePhoneType(index: Int, phoneType: EPhoneTypes) {
        if (mContact == null) {
            return
        }

        val number = getPhone(index)

        if (number == null) {
            Log.e(TAG, "updatePhoneType, no phoneNumber found with index $index")
            return
        }

        val phoneNumberToCheck = number.number

        if (phoneType != EPhoneTypes.SOFTPHONE && !phoneNumberToCheck.isNullOrEmpty()
                && !Validator.isNumeric(phoneNumberToCheck)) {
            firePresenterEvent(Events.SHOW_INFO, getString(R.string.tMessageErrorUpdatePhoneType))
            return
        }

        if (number.subType == PhoneNumber.SOFTPHONE_CODE && phoneType != EPhoneTypes.SOFTPHONE) {
            changeSoftphone(number.number, null)
        }
        number.subType = phoneType.value
    }

    /**
     * A new entry starts empty, with the softphone type for a buddy and the mobile type otherwise,
     * and is announced with PHONE_ADDED.
     */
    fun addPhone() {
        val defaultPhoneType = if (mContact?.isBuddy == true) EPhoneTypes.SOFTPHONE.value else EPhoneTypes.MOBILE.value
        val newPhone = addPhone("", defaultPhoneType)

        if (newPhone != null) {
            firePresenterEvent(Events.PHONE_ADDED, newPhone)
        }
    }

    /**
     * A null number adds nothing and returns null. This is how bundles without
     * KEY_CONTACT_PHONE_NUMBER add no phone in actionAdd and prepareContact.
     */
    private fun addPhone(number: String?, phoneSubType: Int): PhoneNumber? {
        if (number != null) {
            val newPhone = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, phoneSubType, number)
            mCurrentPhoneNumbers.add(newPhone)
            return newPhone
        }
        return null
    }

    /**
     * If the removed entry is the softphone the contact's extension came from, the extension is
     * cleared before the entry is dropped.
     */
    fun removePhone(index: Int) {
        val phone = getPhone(index)
        if (phone != null && phone.subType == PhoneNumber.SOFTPHONE_CODE) {
            changeSoftphone(phone.number, null)
        }

        mCurrentPhoneNumbers.removeAt(index)
        firePresenterEvent(Events.PHONE_REMOVED, index)
    }

    /**
     * An out-of-range index fires SHOW_ERROR with the generic error text and returns null, so
     * callers only need a null check.
     */
    fun getPhone(index: Int): PhoneNumber? {
        if (index < 0 || mCurrentPhoneNumbers.size <= index) {
            firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tUnknownError))
            return null
        }
        return mCurrentPhoneNumbers[index]
    }

    // If softphone number was changed, then we should update extension which is already saved in contact
    //			If update created new extension, then we should delete old one
    //			If update changed old extension, then we should update already saved one
    private fun changeSoftphone(oldNumber: String?, newNumber: String?) {
        //If contact is null or extension is empty
        if (mContact == null || mContact!!.extensionWithDomain.isNullOrEmpty())
            return

        var contactExtension = mContact!!.extensionWithDomain
        if (contactExtension.lastIndexOf("@") == contactExtension.length - 1) {
            contactExtension = trimEnd(contactExtension, '@')
        }

        var contactDomain = ""
        if (contactExtension.contains("@")) {
            val domain = contactExtension.split("@").dropLastWhile { it.isEmpty() }
            contactExtension = domain[0]
            contactDomain = domain[1]
        }

        var newNumberDomain = contactDomain
        if (newNumber != null && newNumber.contains("@")) {
            val newNumberDomainParts = newNumber.split("@").dropLastWhile { it.isEmpty() }
            if (newNumberDomainParts.size > 1) {
                newNumberDomain = newNumberDomainParts[1]
            }
        }

        // The old number is compared without its domain and surrounding whitespace. Only a match
        // with the contact's extension changes anything, so editing some other softphone leaves
        // the extension alone.
        val oldSoftPhone = if (oldNumber != null) SipAddressUtils.removeDomain(oldNumber.trim { it <= ' ' }) else ""

        if (contactExtension == oldSoftPhone) {
            //If new number is null or number ends with "@", then we should delete extension
            if (newNumber != null && !newNumber.endsWith("@")) {
                //Otherwise, we should change extension
                mContact!!.domain = newNumberDomain
                mContact!!.extension = SipAddressUtils.removeDomain(newNumber.trim { it <= ' ' })
            } else {
                mContact!!.domain = ""
                mContact!!.extension = ""
            }

            // The result is fed back through updatePresenceExtension so the view's extension
            // button is refreshed. An emptied extension takes that method's clear branch.
            updatePresenceExtension(mContact!!.extensionWithDomain)
        }
    }

    /**
     * Trims whitespace, then every trailing copy of the character, then whitespace again, so "
     * 100@@ " becomes "100".
     */
    private fun trimEnd(text: String, character: Char): String {
        return text.trim { it <= ' ' }.trimEnd(character).trim { it <= ' ' }
    }

    /**
     * Splits "user@domain" into extension and domain. When no account is selected yet, a non-empty
     * domain also picks one through getBestAccount4Buddy. Text without "@" sets only the extension
     * and keeps the previous domain. Whenever a contact exists, the method ends by firing
     * UPDATE_EXTENSION_BUTTON with the resulting extensionWithDomain.
     */
    fun updatePresenceExtension(extension: String?) {
        if (mContact == null) return

        val account = mSelectedAccount

        if (!extension.isNullOrEmpty()) {
            if (extension!!.contains("@")) {
                // Trailing empty parts are dropped, so "100@" yields only ["100"] and the domain
                // is left as it was.
                val domain = extension.split("@").dropLastWhile { it.isEmpty() }
                if (domain.size >= 1) {
                    mContact!!.extension = domain[0]
                    if (domain.size > 1) {
                        val domainStr = domain[1]
                        if (!domainStr.isNullOrEmpty()) {
                            mContact!!.domain = domain[1]
                            if (account == null) {
                                mSelectedAccount = getBestAccount4Buddy(domainStr)
                            }
                        }
                    }
                }
            } else {
                mContact!!.extension = extension
            }

        } else {
            //Clear extension
            mContact!!.extension = ""

            // When a buddy's extension is cleared and an account is selected, the method falls
            // back to the first softphone-subtype entry in the contact's phones and pairs it with
            // that account's domain.
            if (mContact!!.isBuddy && account != null) {
                var sipAddress: PhoneNumber? = null

                for (number in mContact!!.phones) {
                    if (number.mainType == PhoneNumber.MainType.PHONE_NUMBER
                            && number.subType == PhoneNumber.SOFTPHONE_CODE) {
                        sipAddress = number
                        break
                    }
                }

                if (sipAddress != null) {
                    mContact!!.domain = account.getStr(EAccountSetting.Domain)
                    mContact!!.extension = sipAddress.number
                }
            }
        }

        firePresenterEvent(Events.UPDATE_EXTENSION_BUTTON, mContact!!.extensionWithDomain)
    }
    //endregion

    open fun handleSaveContact(overrideBuddy: Boolean) {
        // Order matters. Validation, which also syncs phones into the contact, runs first. An
        // unchanged contact just closes the screen. The buddy-exists dialog appears only when
        // overrideBuddy is false, and calling again with true skips that check and saves.
        if (mContact == null) return

        val validation = validateData()
        if (validation != EValidationResult.OK) {
            firePresenterEvent(Events.SHOW_ERROR, getString(getValidationErrorMessage(validation)))
            return
        }

        if (!isContactChanged) {
            //if something was not changed than just return to previous screen
            firePresenterEvent(Events.CONTACT_DISMISSED_UP, contactsData)
            return
        }

        if (!overrideBuddy && isOverridingBuddy) {
            firePresenterEvent(Events.SHOW_BUDDY_ALREADY_EXISTS_DIALOG)
            return
        }

        saveContactChanges()
    }

    fun handleDismissContactUpKey() {
        // Unsaved changes ask for confirmation and record the up key for forceDismissContact;
        // otherwise the screen closes with the contact's data bundle.
        if (isContactChanged) {
            mCurrentState = EStates.DISMISS_DIALOG_UP_KEY
            firePresenterEvent(Events.SHOW_DISCARD_CHANGES_DIALOG)
        }
        else {
            firePresenterEvent(Events.CONTACT_DISMISSED_UP, contactsData)
        }
    }

    fun handleDismissContactBackKey() {
        // Same as the up-key path, but it records the back key and fires the back-specific
        // dismissal.
        if (isContactChanged) {
            mCurrentState = EStates.DISMISS_DIALOG_BACK_KEY
            firePresenterEvent(Events.SHOW_DISCARD_CHANGES_DIALOG)
        }
        else {
            firePresenterEvent(Events.CONTACT_DISMISSED_BACK, contactsData)
        }
    }

    /**
     * Closes with the event that matches the key which opened the discard dialog and resets the
     * state. In INITIAL_STATE it does nothing.
     */
    fun forceDismissContact() {
        if (mCurrentState == EStates.DISMISS_DIALOG_UP_KEY) {
            mCurrentState = EStates.INITIAL_STATE
            firePresenterEvent(Events.CONTACT_DISMISSED_UP, contactsData)
        }
        else if (mCurrentState == EStates.DISMISS_DIALOG_BACK_KEY) {
            mCurrentState = EStates.INITIAL_STATE
            firePresenterEvent(Events.CONTACT_DISMISSED_BACK, contactsData)
        }
        return
    }

    fun getPhoneNumber(index: Int): String? {
        return getPhoneNumber(getPhone(index))
    }

    /**
     * A null phone or a null number gives an empty string.
     */
    fun getPhoneNumber(phone: PhoneNumber?): String? {
        return if (phone != null && phone.number != null) phone.number else ""
    }

    fun getPhoneType(index: Int): String {
        return getPhoneType(getPhone(index))
    }

    /**
     * Label text comes from PhoneNumber.getSubTypeString with this context; a null phone gives "".
     */
    fun getPhoneType(phone: PhoneNumber?): String {
        return if (phone != null)
            phone.getSubTypeString(context)
        else
            ""
    }

    fun setCustomSubTypeLabel(index: Int, customLabel: String?) {
        val phoneNumber = getPhone(index)

        if (phoneNumber == null) {
            Log.e(TAG, "setCustomSubTypeLabel: no phoneNumber found with index $index")
            return
        }

        // Moving to a custom label also leaves the softphone type, so a matching extension is
        // cleared first.
        if (phoneNumber.subType == PhoneNumber.SOFTPHONE_CODE) {
            changeSoftphone(phoneNumber.number, null)
        }

        // An empty or null label falls back to the generic custom-type text.
        val labelToSet = if (customLabel.isNullOrEmpty())
            getString(R.string.tPhoneTypeCustom)
        else
            customLabel

        phoneNumber.subType = EPhoneTypes.CUSTOM.value
        phoneNumber.setSubTypeLabel(labelToSet)
    }

    open val contactsData: Bundle?
        get() {
            // An empty id, as on a new unsaved contact, gives a null bundle.
            val contactId = if (mContact != null) mContact!!.id else ""
            return getContactsData(contactId)
        }

    /**
     * The bundle is always tagged with the CONTACTS type whatever the contact's own type, with
     * CONTACT_ID set to the given id. An empty id gives null.
     */
    fun getContactsData(contactId: String): Bundle? {
        var data : Bundle? = null
        if (!contactId.isEmpty()) {
            data = Bundle()
            data!!.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
            data.putString("CONTACT_ID", contactId)
        }
        return data
    }

    //-------------------------------------------------------------------------------------------
    // IContactEditAvatarHelperObserver
    //-------------------------------------------------------------------------------------------

    override fun onContactImageSelected(photo: Bitmap?) {
        // Null photos are ignored. A picked bitmap is stored in the contact and then reloaded into
        // contactPhoto through the same async path as every other photo change.
        if (photo == null || mContact == null)
            return

        Log.i(TAG, "Contact photo updated: size = ${photo.width}x${photo.height}px, ${photo.allocationByteCount} bytes")

        mContact!!.setPhoto(photo)

        updateContactPhoto()
    }

    //-------------------------------------------------------------------------------------------//

    private fun onPhotoPermissionGranted(photoOption: Int) {
        // Options other than gallery and camera are ignored.
        when (photoOption) {
            GlobalConstants.GET_CONTACT_PHOTO_GALLERY -> firePresenterEvent(Events.SHOW_GALLERY_OPTIONS)
            GlobalConstants.GET_CONTACT_PHOTO_CAMERA -> firePresenterEvent(Events.SHOW_CAMERA_OPTIONS)
        }
    }

    protected open fun actionAdd(bundle: Bundle) {
        // CONTACTS and BUDDIES start an empty contact named from KEY_DISPLAY_NAME and seed one
        // phone from the bundle. A buddy also picks its account by nickname and, if the seeded
        // phone has the softphone type, turns it into the presence extension. LDAP copies a
        // directory contact by CONTACT_ID or starts an empty LDAP contact. Any other filter type
        // leaves mContact as it was.
        if (filterType === GlobalConstants.EContactsFilterType.CONTACTS) {
            title = getString(R.string.tAddContact)
            mContact = Contact(Contact.Type.LOCAL, "")
            mContact!!.displayName = bundle.getString(KEY_DISPLAY_NAME)
            // A missing KEY_PHONE_TYPE reads as 0, which is EPhoneTypes.CUSTOM's value.
            addPhone(bundle.getString(KEY_CONTACT_PHONE_NUMBER), bundle.getInt(KEY_PHONE_TYPE))

        } else if (filterType === GlobalConstants.EContactsFilterType.BUDDIES) {
            title = getString(R.string.tAddBuddy)
            mContact = Contact(Contact.Type.BUDDY, "")
            mContact!!.displayName = bundle.getString(KEY_DISPLAY_NAME)

            val nickname = bundle.getString(KEY_ACCOUNT_NICKNAME)
            if (!nickname.isNullOrEmpty()) {
                mSelectedAccount = accounts.getAccountByNickname(nickname)
            }

            addPhone(bundle.getString(KEY_CONTACT_PHONE_NUMBER), bundle.getInt(KEY_PHONE_TYPE))

            if (bundle.getInt(KEY_PHONE_TYPE) == PhoneNumber.SOFTPHONE_CODE) {
                updatePresenceExtension(bundle.getString(KEY_CONTACT_PHONE_NUMBER))
            }

        } else if (filterType === GlobalConstants.EContactsFilterType.LDAP) {
            title = getString(R.string.tAddContact)
            val contactId = bundle.getString("CONTACT_ID")
            val ldapContactObject = BriaGraph.ldapModule!!.getContact(contactId)
            if (ldapContactObject != null) {
                mContact = LdapContactDataConversion.getDirectoryContact(ldapContactObject)
            } else {
                mContact = Contact(Contact.Type.LDAP, "")
            }
            // Only the LDAP branch copies the contact's existing phones into the working list,
            // because the other branches start from an empty contact.
            clonePhonesFromContact()
        }
        updateContactPhoto()
    }

    protected open fun prepareContact(bundle: Bundle) {
        val contactId = bundle.getString("CONTACT_ID", "")
        // blockingGet holds the calling thread until the query returns. A missing contact is
        // logged, reported through CrashInDebug, and the screen is dismissed.
        mContact = BriaGraph.contactsApi.contact.byId(contactId).withAllData().asMaybe().blockingGet()

        if (mContact == null) {
            Log.d(TAG, "Can't get contact by id = $contactId")
            CrashInDebug.with(TAG, "How did you get a invalid contact?")
            firePresenterEvent(Events.CONTACT_DISMISSED_UP)
            return
        }
        clonePhonesFromContact() // put all phones to mCurrentPhoneNumbers, so they can be handled separately

        // Clone the original contact retrieved from DB in case we need to handle cancel action
        mOriginalContact = Contact(mContact!!)
        updateContactPhoto()

        // This optional phone is added after the original copy was taken, so it counts as an
        // unsaved change.
        if (bundle.containsKey(KEY_CONTACT_PHONE_NUMBER)) {
            addPhone(bundle.getString(KEY_CONTACT_PHONE_NUMBER), bundle.getInt(KEY_PHONE_TYPE))
        }

        val accountName: String? = if (filterType === GlobalConstants.EContactsFilterType.BUDDIES) {
            // The default of -1 applies when the bundle has no phone type.
            val phoneType = bundle.getInt(KEY_PHONE_TYPE, -1)
            if (phoneType == PhoneNumber.SOFTPHONE_CODE) {
                updatePresenceExtension(bundle.getString(KEY_CONTACT_PHONE_NUMBER))
            }

            bundle.getString(KEY_ACCOUNT_NICKNAME)
        } else {
            null
        }

        // A nickname that matches no account leaves mSelectedAccount with whatever
        // getAccountByNickname returns.
        if (!accountName.isNullOrEmpty()) {
            mSelectedAccount = accounts.getAccountByNickname(accountName)
        }
        logContactData()
    }

    fun getSuggestedSoftphones(shortPhone: String): ArrayList<String> {
        val suggestedSoftphones = ArrayList<String>()

        val contactDomain = ImpsUtils.getDomainFromAddress(shortPhone)
        val sipAccounts = accounts.getAccounts(AccountsFilter.ACTIVE_SIP)

        for (account in sipAccounts) {
            val accountDomain = account.getStr(EAccountSetting.Domain)

            var suggestedSoftphone: String? = null

            if (contactDomain.isNullOrEmpty())
                suggestedSoftphone = shortPhone + (if (shortPhone.endsWith("@"))
                    accountDomain
                else
                    "@$accountDomain")
            else if (TextUtils.equals(accountDomain, contactDomain))
                suggestedSoftphone = shortPhone

            if (!suggestedSoftphone.isNullOrEmpty() && !suggestedSoftphones.contains(suggestedSoftphone))
                suggestedSoftphones.add(suggestedSoftphone!!)
        }

        return suggestedSoftphones
    }

    /**
     * Loads the contact photo off the main thread; with no photo the default avatar is shown.
     * Each call adds a new subscription that lives until onDestroy.
     */
    protected fun updateContactPhoto() {
        if (mContact != null) {
            mCompositeDisposable.add(
                    mContact!!.getPhotoAsMaybe(context)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.computation())
                            .observeOn(Schedulers.io())
                            .switchIfEmpty(Maybe.fromCallable {
                                (AndroidUtils.getDrawable(context, R.drawable.default_avatar) as BitmapDrawable).bitmap
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    { bitmap ->
                                        Log.d(TAG, "Photo loaded successfully")

                                        // Set on the main thread before UPDATE_PHOTO fires, so the
                                        // view reads the new bitmap when it handles the event.
                                        contactPhoto = bitmap
                                        firePresenterEvent(Events.UPDATE_PHOTO)
                                    },
                                    { throwable -> Log.d(TAG, "Photo can't be loaded", throwable) }
                            )
            )
        }
    }

    /**
     * Among SIP accounts with IM presence on the given domain, it prefers the primary enabled one,
     * then the first enabled one, then the first one at all, and returns null when none match. The
     * loop stops at the primary match, so later accounts are not examined.
     */
    private fun getBestAccount4Buddy(domain: String?): Account? {
        var sipAccountFromDomain: Account? = null
        val sipAccounts = accounts.getAccounts(AccountsFilter.SIP)
        val accountsWithSimilarDomen = ArrayList<Account>()
        val accountsWithSimilarDomenAndIsEnabled = ArrayList<Account>()
        val primaryAccountWithSimilarDomenAndIsEnabled = ArrayList<Account>()

        for (account in sipAccounts) {
            if (!account.getBool(EAccountSetting.IsIMPresence)) continue
            if (account.getStr(EAccountSetting.Domain) == domain) {
                accountsWithSimilarDomen.add(account)
                if (account.isEnabled) {
                    accountsWithSimilarDomenAndIsEnabled.add(account)
                    if (accounts.isPrimaryAccount(account)) {
                        primaryAccountWithSimilarDomenAndIsEnabled.add(account)
                        break
                    }
                }
            }
        }

        if (!primaryAccountWithSimilarDomenAndIsEnabled.isEmpty()) {
            sipAccountFromDomain = primaryAccountWithSimilarDomenAndIsEnabled[0]
        } else if (!accountsWithSimilarDomenAndIsEnabled.isEmpty()) {
            sipAccountFromDomain = accountsWithSimilarDomenAndIsEnabled[0]
        } else if (!accountsWithSimilarDomen.isEmpty()) {
            sipAccountFromDomain = accountsWithSimilarDomen[0]
        }

        return sipAccountFromDomain
    }

    /**
     * Null values and values that start or end with "@" become empty, and extensionList skips
     * empty results.
     */
    private fun fixExtension(extension: String?): String {
        if (extension == null || extension.startsWith("@") || extension.endsWith("@")) {
            return ""
        }
        return extension
    }

    /**
     * Checks the domain against SIP accounts. It returns true as soon as an account with that
     * domain has IM presence, false when the only accounts on that domain lack it, and true when
     * no account uses the domain.
     */
    private fun isExtensionValid(extension: String): Boolean {
        var domain: String? = null
        if (extension.contains("@")) {
            val strBreak = extension.split("@").dropLastWhile { it.isEmpty() }
            if (strBreak.size > 1)
                domain = strBreak[1]
        }

        var domainIsValid = true
        for (account in accounts.getAccounts(AccountsFilter.SIP)) {
            if (TextUtils.equals(account.getStr(EAccountSetting.Domain), domain)) {
                if (account.getBool(EAccountSetting.IsIMPresence)) {
                    return true
                } else {
                    domainIsValid = false
                }
            }
        }

        return domainIsValid
    }

    private fun saveContactChanges() {
        if (mContact == null) return

        // An original contact with a non-empty id means update; otherwise a new contact is
        // created.
        val completable = if (mOriginalContact != null && mOriginalContact!!.id.isNotEmpty())
            BriaGraph.contactsApi.updateContact(mContact!!)
        else
            BriaGraph.contactsApi.createContact(mContact!!)

        // The success callback receives an id, and getContactsData turns it into the CONTACT_SAVED
        // bundle. A failure is logged and shown as the save-failed message.
        mCompositeDisposable.add(completable
                .subscribeOn(Schedulers.io())
                .subscribe({ id ->
                    firePresenterEvent(Events.SHOW_INFO, getString(R.string.tSaveContactSuccessfull))
                    firePresenterEvent(Events.CONTACT_SAVED, getContactsData(id))
                }, { e ->
                    Log.d(TAG, "Can't save a contact, error ", e)

                    firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tSaveContactFailed))
                }))
    }

    /**
     * Tracks a pending discard-dialog dismissal so forceDismissContact knows which key started it.
     */
    private enum class EStates {
        INITIAL_STATE,
        DISMISS_DIALOG_UP_KEY,
        DISMISS_DIALOG_BACK_KEY
    }

    /**
     * Checks these in order and returns the first failure: a display name; an extension for a
     * buddy with a selected account; at least one non-empty working number or a sipAddress; then,
     * for each softphone, a user@domain form and a username free of ; / ? : @ & = + $ and |.
     */
    protected open fun validateData(): EValidationResult {
        if (mContact == null) return EValidationResult.UnknownError

        // The sync must happen before the softphone checks below, because they read the contact's
        // lists and not the working list.
        setCurrentPhonesToContact()

        if (mContact!!.displayName.isNullOrEmpty()) {
            return EValidationResult.NoName
        }

        if (mContact!!.isBuddy && mSelectedAccount != null) {
            if (mContact!!.extensionWithDomain.isNullOrEmpty()) {
                return EValidationResult.NoExtension
            }
        }
        var phoneNotFound = true
        for (phone in mCurrentPhoneNumbers) {
            if (!phone.number.isNullOrEmpty()) {
                phoneNotFound = false
                break
            }
        }
        if (phoneNotFound && mContact!!.sipAddress.isNullOrEmpty()) {
            return EValidationResult.NoPhoneNumber
        }

        for (softphone in mContact!!.softphones) {
            if (!softphone.number.isNullOrEmpty()) {

                if (!Validator.PATTERN_USER_AT_DOMAIN.matcher(softphone.number).find()) {
                    return EValidationResult.NoSoftphoneDomain
                }

                val softphoneUsername = ImpsUtils.getUsernameFromAddress(softphone.number)
                val readyString = ".*[;/?:@&=+\$|].*"
                val regex = Regex(readyString)
                if (softphoneUsername.matches(regex)) {
                    return EValidationResult.SoftphoneNotValid
                }
            }
        }

        return EValidationResult.OK
    }

    /**
     * Maps each failure to its message. Values not listed, including OK, give the empty-string
     * resource.
     */
    protected open fun getValidationErrorMessage(validation: EValidationResult): Int {
        val result: Int
        when (validation) {
            EValidationResult.UnknownError -> result = R.string.tSaveContactFailed
            EValidationResult.NoName -> result = R.string.tSaveContactFailedName
            EValidationResult.NoExtension -> result = R.string.tSaveContactFailedExtension
            EValidationResult.NoPhoneNumber -> result = R.string.tSaveContactErrorNoPhoneNumber
            EValidationResult.NoNickname -> result = R.string.tSaveContactErrorNoNickname
            EValidationResult.NoSoftphoneDomain -> result = R.string.tContactEditNoDomainMessage
            EValidationResult.SoftphoneNotValid -> result = R.string.tContactEditSoftphoneNotValid
            else -> result = R.string.tEmptyString
        }
        return result
    }

    fun hasSoftPhoneType(): Boolean {
        return settings.getBool(ESetting.HaveSoftphoneType)
    }

    // 210: photo from gallery, 211: photo from camera
    fun requestPhotoPermission(photoOption: Int) {
        // Gallery needs only read-storage permission. The permission request uses the photo option
        // as its request code, so onRequestPermissionsResult can pick up where this left off.
        if (photoOption == GlobalConstants.GET_CONTACT_PHOTO_GALLERY) {
            if (PermissionHandler.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                onPhotoPermissionGranted(photoOption)
            } else {
                requestOnePermission(Manifest.permission.READ_EXTERNAL_STORAGE, GlobalConstants.GET_CONTACT_PHOTO_GALLERY, context.getString(R.string.tImgFromGalleryPermMissingExpl))
            }

        } else if (photoOption == GlobalConstants.GET_CONTACT_PHOTO_CAMERA) {
            // Camera needs both the camera and read-storage permissions. When exactly one is
            // missing, its name fills the explanation's format slot; when both are missing, they
            // are requested together under one combined explanation.
            val cameraIsGranted = PermissionHandler.checkPermission(context, Manifest.permission.CAMERA)
            val storageIsGranted = PermissionHandler.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
            if (cameraIsGranted && storageIsGranted) {
                onPhotoPermissionGranted(photoOption)
            } else {
                val strTitle = context.getString(R.string.tImgFromCameraPermMissingExpl)
                if (!cameraIsGranted && storageIsGranted) {
                    val strCamera = context.getString(R.string.tCamera)
                    val title = String.format(strTitle, strCamera)
                    requestOnePermission(Manifest.permission.CAMERA, GlobalConstants.GET_CONTACT_PHOTO_CAMERA, title)
                } else if (cameraIsGranted && !storageIsGranted) {
                    val strExternalStorage = context.getString(R.string.tPhoneExtStorage)
                    val title = String.format(strTitle, strExternalStorage)
                    requestOnePermission(Manifest.permission.READ_EXTERNAL_STORAGE, GlobalConstants.GET_CONTACT_PHOTO_CAMERA, title)
                } else {
                    val title = context.getString(R.string.tImgFromCameraPermsMissingExpl)
                    val permissions = HashSet<String>()
                    permissions.add(Manifest.permission.CAMERA)
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                    requestMultiplePermissions(permissions, GlobalConstants.GET_CONTACT_PHOTO_CAMERA, title)
                }
            }
        }
    }

    /**
     * Clears both the bitmap and the URI, then reloads, so the default avatar is shown.
     */
    fun removePhoto() {
        if (mContact != null) {
            Log.i(TAG, "Contact photo removed")

            mContact!!.setPhoto(null)
            mContact!!.setPhotoUri(null as String?)
            updateContactPhoto()
        }
    }

    /**
     * Logs the contact's toString at debug level, or a note when there is no contact.
     */
    fun logContactData() {
        if (mContact == null) {
            Log.d(TAG, "Contact is null!")
            return
        }
        Log.d(TAG, mContact!!.toString())
    }

    //Override for customization
    open fun shouldBePhoneTypeClickable(): Boolean {
        return false
    }

    @MainThread
    override fun onActivityResult(mainActivity: Activity?, requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(mainActivity, requestCode, resultCode, intent)
        // Codes that are not in this list go only to the superclass call above.
        when (requestCode) {
            // photo request codes handled by the avatar helper
            GlobalConstants.GET_CONTACT_PHOTO_GALLERY,
            GlobalConstants.GET_CONTACT_PHOTO_CAMERA,
            212 -> {
                mContactEditAvatarHelper.onActivityResult(mainActivity, requestCode, resultCode, intent)
            }
        }
    }

    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Gallery goes ahead when the first result is granted. Camera accepts one or two results
        // only when every one is granted, which matches the single or double request made in
        // requestPhotoPermission.
        when (requestCode) {
            GlobalConstants.GET_CONTACT_PHOTO_GALLERY -> {
                if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    debug("GET_CONTACT_PHOTO_GALLERY permission granted")
                    onPhotoPermissionGranted(GlobalConstants.GET_CONTACT_PHOTO_GALLERY)
                }
            }

            GlobalConstants.GET_CONTACT_PHOTO_CAMERA -> {
                if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                        grantResults.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    debug("GET_CONTACT_PHOTO_CAMERA permission granted")
                    onPhotoPermissionGranted(GlobalConstants.GET_CONTACT_PHOTO_CAMERA)
                }
            }
        }
    }

    /**
     * Bundle keys and action values read by validateBundle, actionAdd and prepareContact.
     */
    companion object {
        internal val TAG = "ContactEditPresenter"

        val KEY_SCREEN_ACTION = "SCREEN_ACTION"
        val KEY_ACCOUNT_NICKNAME = "ACCOUNT_NICKNAME"
        val KEY_CONTACT_PHONE_NUMBER = "CONTACT_PHONE_NUMBER"
        val KEY_PHONE_TYPE = "PHONE_TYPE"

        val KEY_DISPLAY_NAME = "KEY_DISPLAY_NAME"

        val ACTION_EDIT = "ACTION_EDIT"
        val ACTION_ADD = "ACTION_ADD"
    }

    /**
     * Event types passed to firePresenterEvent, some of which carry a payload such as a Bundle, an
     * index or a PhoneNumber.
     */
    enum class Events : IPresenterEventTypeEnum {
        SHOW_ERROR,
        SHOW_INFO,
        CONTACT_SAVED,
        UPDATE_SCREEN,
        PHONE_ADDED,
        PHONE_REMOVED,
        UPDATE_PHONES,
        UPDATE_EXTENSION_BUTTON,
        UPDATE_PHOTO,
        CONTACT_DISMISSED_UP,
        CONTACT_DISMISSED_BACK,
        SHOW_BUDDY_ALREADY_EXISTS_DIALOG,
        SHOW_DISCARD_CHANGES_DIALOG,
        SHOW_GALLERY_OPTIONS,
        SHOW_CAMERA_OPTIONS
    }

    /**
     * value is what updatePhoneType and setCustomSubTypeLabel write into PhoneNumber.subType.
     */
    enum class EPhoneTypes(val value: Int) {
        SOFTPHONE(-999),
        HOME(1),
        WORK(3),
        MOBILE(2),
        FAX_HOME(5),
        FAX_WORK(4),
        PAGER(6),
        MAIN(12),
        OTHER(7),
        CUSTOM(0)
    }
}
