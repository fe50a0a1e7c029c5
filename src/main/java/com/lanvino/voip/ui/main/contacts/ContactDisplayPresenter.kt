/*
 * Backs a contact detail screen. It loads one contact, from the contacts API for the CONTACTS and
 * BUDDIES filter types or from the LDAP module for LDAP, and turns it into display state (photo,
 * presence, phone number rows, email, favorite and menu flags) that the view reads after each
 * fired event. start takes a bundle holding CONTACT_TYPE and a contact id; the loaded contact
 * flows through handleContactChanged into updateContactData, which fires CONTACT_UPDATED and then
 * refreshes photo, presence and phone numbers, which fire their own events as results arrive.
 * Background work runs on io or computation schedulers, results are handled on the main thread,
 * and the subscriptions are held in disposables that onUnsubscribe and onDestroy clear. User
 * actions such as phoneSelected, sendIm, sendEmail, toggleFavorite and delete are answered only
 * through presenter events, with callDecisionHandler choosing between calling at once, prompting,
 * confirming in the dialer or reporting an error.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.annotation.MainThread
import android.text.TextUtils

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.AndFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.BitmapUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.common.util.Validator
import com.lanvino.common.util.kotlin.ListUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.DialerScreen

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Callable

/**
 * Registers itself as a weak observer of the buddy list in onCreate, so onBuddyListUpdated and
 * onBuddyPresenceChanged can react to changes of the shown contact; the open members let
 * subclasses change visibility rules, loading and IM behavior.
 */
open class ContactDisplayPresenter : AbstractPresenter(), Buddies.IObserver {
    /**
     * Each of these five properties reads its service from BriaGraph on every access instead of
     * keeping a reference.
     */
    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val videoController: VideoController
        get() = BriaGraph.videoController
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl
    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies

    /**
     * Circle-cropped photo or the default avatar bitmap; reset to null at the start of every
     * updateContactPhoto and set again only when the photo pipeline delivers, so the view should
     * read it after PHOTO_UPDATED.
     */
    var contactPhoto: Bitmap? = null
        private set
    /**
     * True from a start with a valid bundle until handleContactChanged runs, whether it gets a
     * contact or null.
     */
    var isLoading = false
        private set
    /**
     * Contact currently shown; null before the first load and after a failed one, and every getter
     * below then falls back to null, an empty string or false.
     */
    protected var mContact: Contact? = null
    /**
     * Kept apart from mCompositeDisposable so prepareContact can dispose the previous contact
     * subscription without cancelling photo, phone number or delete work; onUnsubscribe leaves it
     * alone, only prepareContact and onDestroy dispose it.
     */
    protected var mContactDisposable: Disposable? = null
    protected var mContactPresence: BuddyPresence? = null
    /**
     * Holds photo loads, phone number builds and delete requests; cleared in onUnsubscribe and
     * disposed in onDestroy.
     */
    private val mCompositeDisposable = CompositeDisposable()
    /**
     * Rows for the phone number list; refilled only on the main thread in updatePhoneNumberHolders
     * and emptied when prepareContact starts a new load.
     */
    protected var mPhoneNumberHolders: MutableList<PhoneNumberHolder> = ArrayList()
    /**
     * Filter type taken from the start bundle; it picks the loading path in prepareContact and is
     * written back out by getCurrentContactInfo.
     */
    protected var mContactFilterType = EContactsFilterType.UNKNOWN

    /**
     * Exposes the mutable list itself, so a view holding it sees later refills without fetching it
     * again.
     */
    val phoneNumberHolders: List<PhoneNumberHolder>
        get() = mPhoneNumberHolders

    val displayName: String?
        get() = mContact?.displayName

    val nickname: String?
        get() = mContact?.nickname

    val company: String?
        get() = mContact?.company

    /**
     * Only the HOME email is used, here and in isSendMailButtonVisible and sendEmail; other email
     * types are ignored.
     */
    val email: String?
        get() = homeEmailAddress?.email

    /**
     * Returns the first HOME entry in the contact's emails. If there is none, it adds an empty
     * HOME entry to the contact and calls itself again, so reading this property can change the
     * contact's email list. With no contact loaded it returns a new empty address that is not
     * stored anywhere.
     */
    private val homeEmailAddress: ContactEmailAddressData
        get() {
            val contact = mContact
            if (contact != null) {
                for (data in contact.emails) {
                    if (data.type == ContactEmailAddressData.Type.HOME) {
                        return data
                    }
                }
                // create a dummy home address if not present yet
                contact.emails.add(ContactEmailAddressData("", ContactEmailAddressData.Type.HOME))
                // The second pass finds the entry just added, since it is now the only one with
                // type HOME.
                return homeEmailAddress
            }
            return ContactEmailAddressData("")
        }

    /**
     * Empty string instead of null when no presence is known, for example when the contact has no
     * SIP buddy.
     */
    val presenceNote: String
        get() = mContactPresence?.getPresenceNote(this.context) ?: ""

    val presenceIcon: Drawable?
        get() = mContactPresence?.status?.getIcon(this.context)

    /**
     * By default only contacts with a SIP buddy can be messaged; subclasses may override this.
     */
    open val isSendImButtonVisible: Boolean
        get() = isBuddy

    /**
     * Goes through homeEmailAddress, so checking visibility may add an empty HOME entry to the
     * loaded contact.
     */
    val isSendMailButtonVisible: Boolean
        get() = !TextUtils.isEmpty(homeEmailAddress.email)

    /**
     * True when the contact has a SIP address or at least one phone number row; the rows are
     * filled asynchronously, so the answer can change after PHONE_NUMBERS_UPDATED.
     */
    val isDividerVisible: Boolean
        get() {
            return mContact?.run {
                !TextUtils.isEmpty(sipAddress) || mPhoneNumberHolders.isNotEmpty()
            } ?: false
        }

    /**
     * Only contacts of type LDAP count as remote; false while no contact is loaded.
     */
    open val isRemoteContact: Boolean
        get() {
            return mContact?.run {
                type == Contact.Type.LDAP
            } ?: false
        }

    /**
     * Asks the favorites API by the contact's integer id on every read, the same lookup
     * toggleFavorite uses.
     */
    val isFavorite: Boolean
        get() {
            return mContact?.let {
                BriaGraph.favoritesApi.getFavorite(it.intId) != null
            } ?: false
        }

    /**
     * True when the SIP buddies store has a buddy linked to the contact's id;
     * isSendImButtonVisible and onBuddyListUpdated rely on it.
     */
    protected val isBuddy: Boolean
        get() = mContact?.let {
            sipBuddies.getSipBuddyByContactId(it.id).hasValue
        } ?: false

    /**
     * Starts from getCurrentContactInfo with a new bundle and marks it for editing; with no
     * contact loaded the bundle carries only the edit action.
     */
    val editContactBundle: Bundle
        get() {
            val bundle = getCurrentContactInfo(null)
            bundle.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
            return bundle
        }

    /**
     * True only when at least one enabled SmsApi account exists, the first of them has IsSMS set
     * and the global Sms setting is on. Only the first match is checked: with two enabled SmsApi
     * accounts where only the second has IsSMS, the result is false.
     */
    private val isSmsApiAccountPresent: Boolean
        get() {
            val smsApiAccounts = accounts.getAccounts(IAccountsFilter {
                it.getType() === EAccountType.SmsApi
                        && it.isEnabled
            })
            return smsApiAccounts!!.size > 0 && smsApiAccounts.get(0).getBool(EAccountSetting.IsSMS)
                    && settings.getBool(ESetting.Sms)
        }

    /**
     * Events sent to the view through firePresenterEvent; SHOW_INFO_SHORT, SHOW_INFO_LONG,
     * START_EMAIL_ACTIVITY, PHONE_SELECT, SHOW_IM_CONVERSATION and SHOW_DIALER carry a string,
     * Intent or Bundle payload, the rest carry none.
     */
    enum class Events : IPresenterEventTypeEnum {
        SHOW_INFO_SHORT, SHOW_INFO_LONG, START_EMAIL_ACTIVITY, CONTACT_UPDATED, PHOTO_UPDATED,
        PRESENCE_UPDATED, PHONE_NUMBERS_UPDATED, PHONE_SELECT, SHOW_IM_CONVERSATION,
        SHOW_DIALER, GO_UP, CALL_ENDED
    }

    /**
     * Fires CALL_ENDED only when the ended call was the last one, so ending one of several calls
     * does not notify the view.
     */
    private val mCallsApiListener = object : CallsApiAdapter() {
        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
            if (last)
                firePresenterEvent(Events.CALL_ENDED)
        }
    }


    /**
     * The observer and calls listener registered here are removed again in onDestroy; the two must
     * stay paired.
     */
    @MainThread
    override fun onCreate() {
        super.onCreate()
        BriaGraph.buddies.observable.attachWeakObserver(this)
        phoneCtrl!!.callsApi.addListener(mCallsApiListener)
    }

    /**
     * Undoes the onCreate registrations, disposes the contact subscription and all pending
     * background work, then lets the base class finish.
     */
    @MainThread
    override fun onDestroy() {
        BriaGraph.buddies.observable.detachObserver(this)
        phoneCtrl.callsApi.removeListener(mCallsApiListener)
        dispose(mContactDisposable)
        dispose(mCompositeDisposable)
        super.onDestroy()
    }

    /**
     * Cancels photo, phone number and delete work when the view detaches but keeps
     * mContactDisposable, so the contact is still observed until onDestroy or the next
     * prepareContact.
     */
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        mCompositeDisposable.clear()
    }

    /**
     * Three paths: a valid bundle starts a fresh load; a null or invalid bundle with a contact
     * already loaded redraws from that contact, as when the view is recreated; with neither, GO_UP
     * sends the view back.
     */
    open fun start(bundle: Bundle?) {
        if (bundle != null && validBundle(bundle)) {
            isLoading = true
            prepareContact(bundle)
        } else {
            if (mContact != null) {
                Log.i(
                    TAG,
                    "Bundle is null or invalid, try to update with exist data"
                )
                updateContactData()
            } else {
                Log.e(TAG, "No data at all!")
                firePresenterEvent(Events.GO_UP)
            }
        }
    }

    /**
     * Same as start, so a configuration change without a bundle redraws from the loaded contact.
     */
    fun newConfig(bundle: Bundle?) {
        start(bundle)
    }

    /**
     * Requires the CONTACT_TYPE key and a non-empty contact id; the key's value is not inspected
     * here, prepareContact casts it to EContactsFilterType.
     */
    protected open fun validBundle(bundle: Bundle): Boolean {
        return bundle.containsKey("CONTACT_TYPE")
                && bundle.getString(
            GlobalConstants.KEY_CONTACT_ID,
            ""
        ).isNotEmpty()
    }

    /**
     * Clears the shown contact and rows before loading. CONTACTS and BUDDIES observe the contact
     * through the contacts API, so later changes arrive as further onNext calls; LDAP loads once
     * through a Maybe. Every other filter type, UNKNOWN included, goes to
     * handleContactChanged(null) and so to GO_UP.
     */
    protected open fun prepareContact(bundle: Bundle) {
        mContact = null
        mPhoneNumberHolders.clear()
        mContactFilterType = bundle.getSerializable("CONTACT_TYPE") as EContactsFilterType
        val contactId =
            bundle.getString(GlobalConstants.KEY_CONTACT_ID, "")
        when (mContactFilterType) {
            EContactsFilterType.CONTACTS, EContactsFilterType.BUDDIES -> {
                // Drops any earlier subscription first, so only one contact stream feeds
                // handleContactChanged at a time.
                dispose(mContactDisposable)
                mContactDisposable =
                    BriaGraph.contactsApi.getContact().byId(contactId).withAllData()
                        .asObservable().subscribeOn(Schedulers.io()).observeOn(
                            AndroidSchedulers.mainThread()
                        ).subscribe(
                            Consumer { contact ->
                                Log.d(
                                    TAG,
                                    "onNext: contact name: " + contact.displayName
                                )
                                // Runs for each emission, and each one rebuilds all display state
                                // through updateContactData.
                                handleContactChanged(contact)
                            },
                            Consumer { throwable ->
                                Log.e(
                                    TAG,
                                    "onError: An error has occurred or contact removed",
                                    throwable
                                )
                                // An error, including removal of the contact, ends in GO_UP
                                // through the null path.
                                handleContactChanged(null)
                            },
                            Action { Log.w(TAG, "onComplete: Observing is not possible") }
                        )
            }
            EContactsFilterType.LDAP -> {
                dispose(mContactDisposable)
                // Runs the directory lookup on an io thread; an error, such as a contact id that
                // Integer.valueOf cannot parse, leads to handleContactChanged(null) and GO_UP.
                mContactDisposable = Maybe.fromCallable<Contact>(Callable { this.getLdapContact(contactId) })
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        Consumer { contact -> handleContactChanged(contact) },
                        Consumer { throwable -> handleContactChanged(null) }
                    )
            }
            else -> handleContactChanged(null)
        }
    }

    /**
     * Reads the id as an integer directory index, fetches that directory item and converts it into
     * a Contact; returns null when the module has no item for the index.
     */
    private fun getLdapContact(contactId: String): Contact? {
        val ldapModule = BriaGraph.ldapModule
        val directoryContactItem = ldapModule!!.getDirectoryContactItem(Integer.valueOf(contactId))
        return if (directoryContactItem != null) LdapContactDataConversion.getDirectoryContact(directoryContactItem) else null
    }

    /**
     * Common landing point for results from both loading paths; it always clears isLoading, then
     * either refreshes the display or asks the view to go up.
     */
    protected fun handleContactChanged(contact: Contact?) {
        isLoading = false
        mContact = contact
        if (mContact != null) {
            updateContactData()
        } else {
            Log.e(TAG, "contact is null, go up")
            firePresenterEvent(Events.GO_UP)
        }
    }

    /**
     * CONTACT_UPDATED fires first so the view can show the text fields at once; presence is set
     * synchronously and fires before this method returns, while photo and phone rows follow later
     * with their own events.
     */
    protected fun updateContactData() {
        firePresenterEvent(Events.CONTACT_UPDATED)
        updateContactPhoto()
        updatePresence()
        updatePhoneNumberHolders()
    }

    /**
     * Reads the photo on io, crops it to a circle on computation and, if the contact has no photo,
     * makes the default avatar on io; the fallback sits after the crop step, so the avatar is used
     * uncropped. The result is stored and PHOTO_UPDATED fired on the main thread; on error only a
     * log line is written and no event fires.
     */
    protected fun updateContactPhoto() {
        // Cleared first so a read before the new photo arrives returns null rather than the
        // previous contact's image.
        contactPhoto = null
        val contact = mContact
        if (contact != null) {
            mCompositeDisposable.add(contact.getPhotoAsMaybe(this.context).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation())
                .map { bitmap -> BitmapUtils.cropToCircle(bitmap) }.observeOn(Schedulers.io()).switchIfEmpty(Maybe.fromCallable<Bitmap>(Callable {
                    // fall back to the default avatar when the contact has no photo
                    val bitmapDrawable =
                        AndroidUtils.getDrawable(this.context, R.drawable.default_avatar) as BitmapDrawable
                    bitmapDrawable.bitmap
                })).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    Consumer { bitmap ->
                        Log.d(TAG, "Photo loaded successfully")
                        contactPhoto = bitmap
                        firePresenterEvent(Events.PHOTO_UPDATED)
                    },
                    Consumer { throwable ->
                        Log.d(TAG, "Load photo failed", throwable)
                    }
                ))
        }
    }

    /**
     * Resets presence, then takes it from the SIP buddy linked to the contact id if there is one.
     * PRESENCE_UPDATED fires in every case, also when presence ends up null, so the view can clear
     * the note and icon.
     */
    protected open fun updatePresence() {
        mContactPresence = null
        val contact = mContact
        if (contact != null) {
            val sipBuddyByContactId = sipBuddies.getSipBuddyByContactId(contact.id)
            if (sipBuddyByContactId.hasValue) {
                mContactPresence = sipBuddyByContactId.value.presence
            }
        }
        firePresenterEvent(Events.PRESENCE_UPDATED)
    }

    /**
     * Every phone number yields one row, even when its number text is empty, so row i matches
     * entry i of getAllPhoneNumbers at build time, the index phoneSelected looks up.
     */
    protected fun updatePhoneNumberHolders() {
        // The list is cleared on the calling thread; entries are built on a computation thread and
        // moved into it on the main thread before PHONE_NUMBERS_UPDATED fires.
        mPhoneNumberHolders.clear()
        // Filled on the computation thread and copied into mPhoneNumberHolders only on the main
        // thread.
        val holders = ArrayList<PhoneNumberHolder>()

        mCompositeDisposable.add(
            Completable.fromAction {
                mContact?.let {
                    // Read once per build and passed to every getNumber call.
                    val showUriDomain = settings.getBool(ESetting.ShowUriDomain)
                    for (phoneNumber in it.getAllPhoneNumbers()) {
                        val phoneNumberHolder = PhoneNumberHolder()

                        val number = phoneNumber.getNumber(showUriDomain)
                        // For an empty number, type and number both keep the empty defaults of
                        // PhoneNumberHolder.
                        if (!TextUtils.isEmpty(number)) {
                            phoneNumberHolder.type = phoneNumber.getSubTypeString(context)
                            phoneNumberHolder.number = number
                        }
                        holders.add(phoneNumberHolder)
                    }
                }
            }.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Action {
                        mPhoneNumberHolders.clear()
                        mPhoneNumberHolders.addAll(holders)
                        firePresenterEvent(Events.PHONE_NUMBERS_UPDATED)
                    },
                    Consumer { throwable ->
                        Log.e(TAG, "updatePhoneNumberHolders failed", throwable)
                        // On failure the rows built before the error are still published and
                        // PHONE_NUMBERS_UPDATED still fires, so the view always gets a refresh.
                        mPhoneNumberHolders.clear()
                        mPhoneNumberHolders.addAll(holders)
                        firePresenterEvent(Events.PHONE_NUMBERS_UPDATED)
                    }
                )
        )
    }

    /**
     * Edit and delete are offered for every loaded contact except LDAP ones; the two checks are
     * the same.
     */
    open fun shouldDisplayEditContactMenu(): Boolean {
        return mContact?.run {
            type != Contact.Type.LDAP
        } ?: false
    }

    open fun shouldDisplayDeleteContactMenu(): Boolean {
        return mContact?.run {
            type != Contact.Type.LDAP
        } ?: false
    }

    /**
     * Needs a non-LDAP contact and at least one phone number row; called before the rows are built
     * it returns false, so check again after PHONE_NUMBERS_UPDATED.
     */
    open fun canDisplayFavoriteToggle(): Boolean {
        if (mContact != null) {
            if (mContact!!.type != Contact.Type.LDAP && !mPhoneNumberHolders.isEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * Adds the contact as a favorite when the API has none for its integer id, otherwise removes
     * it. A missing display name becomes an empty name and the photo URI is passed along as the
     * image. Adding reports both success and failure, removing reports only failure.
     */
    fun toggleFavorite() {
        val contact = mContact ?: return
        val favoritesApi = BriaGraph.favoritesApi
        val favoriteItem = favoritesApi.getFavorite(contact.intId)
        if (favoriteItem == null) {
            val name = if (TextUtils.isEmpty(contact.displayName)) "" else contact.displayName!!
            val newFavorite = FavoriteDataItem.builder(
                contact.intId,
                name
            ).setImageUri(contact.photoUri).build()
            if (!favoritesApi.addFavorite(newFavorite)) {
                firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tFavoriteAddFailed))
            } else {
                firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tFavoriteAddSuccess))
            }
        } else {
            if (!BriaGraph.favoritesApi.removeFavorite(favoriteItem)) {
                firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tFavoriteRemoveFailed))
            }
        }

    }

    /**
     * Builds a mailto SENDTO intent for the HOME email, also placed in EXTRA_EMAIL, and leaves
     * starting the activity to the view.
     */
    fun sendEmail() {
        val mailAddress = email ?: ""

        val intent = Intent(Intent.ACTION_SENDTO)
        intent.setData(Uri.fromParts("mailto", mailAddress, null))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailAddress))
        firePresenterEvent(Events.START_EMAIL_ACTIVITY, intent)
    }

    /**
     * Opens the conversation only when the contact is a SIP buddy and some account that is both an
     * active SIP and an active IM account has a domain equal, as a Server, to the server in the
     * buddy's key. Otherwise tNoAccountActive is shown; a contact that is not a buddy only
     * triggers CrashInDebug.
     */
    open fun sendIm() {
        val contact = mContact ?: return

        val sipBuddyByContactId = sipBuddies.getSipBuddyByContactId(contact.id)

        if (!sipBuddyByContactId.hasValue) {
            CrashInDebug.with(TAG, "Not a buddy: " + contact.id)
            return
        }

        val activeSipAccounts = accounts.getAccounts(
            AndFilter.get(
                AccountsFilter.ACTIVE_SIP,
                AccountsFilter.ACTIVE_IM
            )
        )
        // Server.tryCreateFromString turns the account's Domain setting into a Server so it can be
        // compared with the buddy key's server; only whether some account matches is used.
        val matchingAccount = ListUtils.firstOrNull(activeSipAccounts as List<Account>) { account -> sipBuddyByContactId.value!!.key.server == Server.tryCreateFromString(
            account.getStr(EAccountSetting.Domain)) }
        if (matchingAccount != null) {
            showImScreenWithData()
        } else {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoAccountActive))
            Log.d(TAG, "unable to send message, account is not registered")
        }
    }

    /**
     * Checks the contact and buddy again without relying on sendIm, then builds a bundle for a SIP
     * chat with one participant, the buddy's unique identifier.
     */
    protected open fun showImScreenWithData() {
        if (mContact == null) {
            CrashInDebug.with(TAG, "No contact.")
            return
        }
        val sipBuddyByContactId =
            sipBuddies.getSipBuddyByContactId(mContact!!.id)
        if (!sipBuddyByContactId.hasValue) {
            CrashInDebug.with(TAG, "Not a buddy: " + mContact!!.id)
            return
        }
        val buddyIds = ArrayList<String>()
        buddyIds.add(sipBuddyByContactId.value!!.uniqueIdentifier)

        val bundle = Bundle(2)
        bundle.putInt("CONVERSATION_TYPE", ChatType.SIP.typeId)
        bundle.putStringArrayList("BUDDY_IDS", buddyIds)

        firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
    }

    /**
     * For a loaded contact that isBuddy reports as a buddy, fires GO_UP when the following buddy
     * lookup finds no SIP buddy for its id.
     */
    override fun onBuddyListUpdated() {
        val contact = mContact
        if (isBuddy && contact != null) {
            val sipBuddyByContactId = sipBuddies.getSipBuddyByContactId(contact.id)
            if (!sipBuddyByContactId.hasValue) {
                firePresenterEvent(Events.GO_UP)
            }
        }
    }

    /**
     * Only SIP buddies whose contact id equals the shown contact's id refresh presence;
     * TextUtils.equals also treats two nulls as equal.
     */
    override fun onBuddyPresenceChanged(buddy: Buddy) {
        val contact = mContact
        if (contact != null && buddy is SipBuddy) {
            val buddyContactId = buddy.contactId
            if (TextUtils.equals(buddyContactId, contact.id)) {
                updatePresence()
            }
        }
    }

    /**
     * Saves current contact data into destination bundle, that later can be loaded by other presenters (eg. contact edit)
     * @param destination
     * @return source bundle with saved keys, when destination == null new bundle is returned
     */
    open fun getCurrentContactInfo(destination: Bundle?): Bundle {
        val bundle = destination ?: Bundle()
        if (mContact != null) {
            bundle.putSerializable("CONTACT_TYPE", mContactFilterType)
            bundle.putString(GlobalConstants.KEY_CONTACT_ID, mContact!!.id)
            // BUDDIES contacts also carry CONTACT_SUB_TYPE SIP for the presenter that reads the
            // bundle.
            if (mContactFilterType === EContactsFilterType.BUDDIES) {
                bundle.putString("CONTACT_SUB_TYPE", "SIP")
            }
        }

        return bundle
    }

    /**
     * Sends the delete request in the background and reports either outcome as a long info
     * message; with no contact loaded it fires GO_UP instead.
     */
    open fun handleDeleteContact() {

        // Send async request to remove the contact
        if (mContact != null) {
            val contactsApi = BriaGraph.contactsApi
            val disposable =
                contactsApi.removeContact(mContact!!.id).subscribeOn(Schedulers.io()).observeOn(
                    AndroidSchedulers.mainThread()
                ).subscribe(
                    Action { firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tContactDeleted)) },
                    Consumer {
                        firePresenterEvent(
                            Events.SHOW_INFO_LONG,
                            getString(R.string.tCannotDeleteContact)
                        )
                    }
                )

            // Added to mCompositeDisposable, so if the view detaches before the reply the
            // subscription is cancelled and no message is shown.
            mCompositeDisposable.add(disposable)
        } else {
            firePresenterEvent(Events.GO_UP)
        }
    }

    /**
     * The index is a row position in the phone list; out-of-range values are ignored. Without the
     * native dialer fallback feature, a registered primary account or an SmsApi account is needed
     * before any call attempt. callDecisionHandler's result then picks the event: none for an auto
     * call, the last phone error for a failure, PHONE_SELECT with account id, contact type, name
     * and number for a prompt, or SHOW_DIALER prefilled for a confirm.
     */
    fun phoneSelected(index: Int) {
        val contact = mContact ?: return
        val allPhoneNumbers = contact.getAllPhoneNumbers()

        if (index < 0 || index >= allPhoneNumbers!!.size) {
            return
        }

        val phoneNumber = allPhoneNumbers[index]
        // A sub type of SIP_ADDRESS_TYPE_JABBER marks an entry that cannot be dialed, so selecting
        // it does nothing.
        if (phoneNumber.subType == PhoneNumber.SIP_ADDRESS_TYPE_JABBER) {
            return
        }

        val account = accounts.primaryAccount
        // Example: fallback off, a primary account that is not Registered and no SmsApi account
        // make the condition true, so only tNoActiveAccount is shown. With the fallback on, the
        // decision step runs even with no account at all.
        if (!settings.getBool(ESetting.FeatureNativeDialerFallback) && (account == null || account.state != ERegistrationState.Registered) && !isSmsApiAccountPresent) {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoActiveAccount))
        } else {
            when (callDecisionHandler(account, phoneNumber, contact)) {
                AutoCallOrPrompt.CALL_RESULT_AUTO_CALL -> {

                }
                AutoCallOrPrompt.CALL_RESULT_ERROR -> {
                    val callError = phoneCtrl.lastError
                    firePresenterEvent(Events.SHOW_INFO_LONG, callError.description)
                }
                AutoCallOrPrompt.CALL_RESULT_PROMPT -> {
                    val data = Bundle(4)
                    data.putInt(
                        "KEY_SELECTED_ACCOUNT",
                        if (account != null) account.id else -1
                    )
                    data.putSerializable("KEY_CONTACT_TYPE", contact.type)
                    data.putString("KEY_CONTACT_NAME", contact.displayName)
                    data.putParcelable("KEY_PHONE_NUMBER", phoneNumber)
                    firePresenterEvent(Events.PHONE_SELECT, data)
                }
                AutoCallOrPrompt.CALL_RESULT_CONFIRM -> {
                    val bundle = Bundle(1)
                    // Passes the number as stored in the contact, not the sanitized one built in
                    // callDecisionHandler.
                    bundle.putString(DialerScreen.KEY_DIAL_NUMBER, phoneNumber.number ?: "")
                    firePresenterEvent(Events.SHOW_DIALER, bundle)
                }
            }
        }
    }

    /**
     * Decides how to act on a selected number and, for an auto call, places the call itself.
     * SOFTPHONE_CODE sub types, SIP addresses and custom IM entries keep their number as is, all
     * others are sanitized as phone numbers. Any of single touch off, custom prefix calling, one
     * ongoing call on the same account, an SMS-capable primary account or SMS API accounts with
     * the SMSApi feature forces a prompt.
     */
    private fun callDecisionHandler(
        account: Account?,
        phoneNumber: PhoneNumber?,
        contact: Contact
    ): AutoCallOrPrompt {
        if (phoneNumber == null) {
            return AutoCallOrPrompt.CALL_RESULT_ERROR
        }
        var number = phoneNumber.number
        if (phoneNumber.subType != PhoneNumber.SOFTPHONE_CODE
            && phoneNumber.mainType != PhoneNumber.MainType.SIP_ADDRESS
            && phoneNumber.mainType != PhoneNumber.MainType.IM_CUSTOM
        ) {
            number = Validator.getSanitizedPhoneNumber(number)
        }
        val singleTouchToCall = settings.getBool(ESetting.SingleTouchtoCall)
        val customPrefixCalling =
            settings.getBool(ESetting.FeatureCustomPrefixCalling) && settings.getBool(
                ESetting.CustomPrefixCallingEnabled
            )
        var callingSameAccount = false
        val reducedCallUI =
            ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) == EGuiVisibility.Hidden

        // Only one ongoing call in eInCall state, with the transfer control not hidden, can mark
        // the chosen account as the one already in a call.
        if (phoneCtrl.callCount == 1 && phoneCtrl.phoneState === IPhoneCtrlEvents.EPhoneState.eInCall && !reducedCallUI) {
            val call = phoneCtrl.callListCopy!!.get(0)

            // Without an account the call cannot be on the same account.
            if (account != null && call!!.accountNickname == account.nickname) {
                callingSameAccount = true
            }
        }
        val smsAccount =
            account != null && account.getBool(EAccountSetting.IsSMS) && settings.getBool(
                ESetting.Sms
            )
        // Unlike isSmsApiAccountPresent, this filter does not ask for enabled accounts and counts
        // every SmsApi account with IsSMS set.
        val smsApiAccounts = accounts.getAccounts(IAccountsFilter {
            it.getType() === EAccountType.SmsApi
                    && it.getBool(EAccountSetting.IsSMS)
        })
        val needPromptForSmsApi = (settings.getBool(ESetting.FeatureSMSApi)
                && smsApiAccounts!!.size > 0)
        // A missing primary account counts as the single-account case, so without an account the
        // flow can still reach a confirm or an audio call with an empty account name.
        val singleSipAccount = account == null ||
                accounts.getAccounts(AccountsFilter.ACTIVE_SIP).size == 1
        // The two video flags split video-enabled accounts by AlwaysOfferVideo: set means call
        // with video at once, unset means prompt; both are false without an account.
        val callVideoIfPossible =
            account != null && videoController!!.isVideoEnabled(account) && account.getBool(
                EAccountSetting.AlwaysOfferVideo
            )
        val callVideoIfPossiblePrompt =
            account != null && videoController!!.isVideoEnabled(account) && !account.getBool(
                EAccountSetting.AlwaysOfferVideo
            )
        val confirmDialing = settings.getBool(ESetting.FeatureConfirmDialing)
        // Example: single touch on, no prefix, no same-account call, no SMS, video off and two
        // active SIP accounts match no branch and reach the final prompt. With one active SIP
        // account and confirm dialing off, an audio call is placed instead.
        if (!singleTouchToCall || customPrefixCalling || callingSameAccount || smsAccount || needPromptForSmsApi) {
            return AutoCallOrPrompt.CALL_RESULT_PROMPT
        } else {
            val accountName = if (account != null) account.nickname else ""

            if (callVideoIfPossible) {
                return if (phoneCtrl!!.callVideo(
                        number,
                        accountName,
                        contact.displayName
                    )
                ) AutoCallOrPrompt.CALL_RESULT_AUTO_CALL else AutoCallOrPrompt.CALL_RESULT_ERROR
            } else if (callVideoIfPossiblePrompt) {
                return AutoCallOrPrompt.CALL_RESULT_PROMPT
            } else if (singleSipAccount) {
                if (confirmDialing) {
                    return AutoCallOrPrompt.CALL_RESULT_CONFIRM
                } else {
                    return if (phoneCtrl!!.call(
                            number,
                            accountName,
                            contact.displayName,
                            CallData.ECallType.Generic
                        )
                    ) AutoCallOrPrompt.CALL_RESULT_AUTO_CALL else AutoCallOrPrompt.CALL_RESULT_ERROR
                }
            }
        }

        // Reached when several SIP accounts are active and video settings do not decide, so the
        // user chooses how to call.
        return AutoCallOrPrompt.CALL_RESULT_PROMPT
    }

    /**
     * Display row for one phone number: its type label and number text, both empty when the number
     * had no text.
     */
    class PhoneNumberHolder {
        var number = ""
        var type = ""
    }

    /**
     * AUTO_CALL means the call was already placed, ERROR that placing it failed or no number was
     * given, PROMPT that the user must choose, CONFIRM that the dialer opens with the number.
     */
    private enum class AutoCallOrPrompt {
        CALL_RESULT_AUTO_CALL, CALL_RESULT_ERROR, CALL_RESULT_PROMPT, CALL_RESULT_CONFIRM
    }

    companion object {
        var TAG = ContactDisplayPresenter::class.java.simpleName
    }
}
