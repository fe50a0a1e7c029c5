/*
 * Backs a screen that shows the details of one XMPP buddy and turns user actions into presenter
 * events or calls on shared controllers. prepareBuddyData looks up the buddy by the key in the
 * screen's bundle. updateData then fills the shared screenData holder through offloadLightWork and
 * fires DATA_UPDATED for the view to read. While subscribed, the presenter observes the buddy
 * store: presence changes patch screenData in place, and list updates either reload the buddy or
 * close the screen. Phone taps pick an account by domain, and mAccount and mLastClickedPhoneNumber
 * carry that choice into the later dialog or call steps.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.support.annotation.MainThread
import android.text.TextUtils
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.BitmapUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.voip.R

/**
 * Registered as a weak observer of the XMPP buddy store only between onSubscribe and
 * onUnsubscribe, so buddy callbacks arrive only during that window.
 */
class BuddyDisplayScreenPresenter : AbstractPresenter(), XmppBuddies.IObserver {

    /**
     * Null until prepareBuddyData finds an XmppBuddy for the key, and set back to null by
     * onBuddyListUpdated when the buddy disappears.
     */
    private var mXmppBuddy: XmppBuddy? = null
    /**
     * Backing cache for defaultAvatar, filled on first successful load.
     */
    private var mDefaultAvatar: Bitmap? = null
    /**
     * Kept so that onBuddyListUpdated can look the buddy up again by the same key after the store
     * changes.
     */
    private var mBuddyKey: String? = null
    /**
     * Remembered so that the action dialog payload and finishAccountSelectAction can refer to the
     * number tapped earlier.
     */
    private var mLastClickedPhoneNumber: PhoneNumber? = null
    /**
     * Chosen in phoneItemClicked or finishAccountSelectAction; callNumber refuses to dial while it
     * is null.
     */
    private var mAccount: Account? = null

    /**
     * These getters read BriaGraph on every access instead of caching the instances in fields.
     */
    private val settings: Settings
        get() = BriaGraph.settings

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private val singleTouchToCallHelper: SingleTouchToCallHelper
        get() = BriaGraph.singleTouchToCallHelper

    private val xmppBuddyNameFormatter: XmppBuddyNameFormatter
        get() = BriaGraph.xmppBuddyNameFormatter

    private val videoController: VideoController
        get() = BriaGraph.videoController

    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    /**
     * Selects which PhoneController method callNumber uses to place the call.
     */
    private enum class CallType {
        AudioCall,
        PrefixCall,
        VideoCall
    }

    /**
     * True only when a buddy is loaded and the teams registry reports it as a team member.
     */
    private val isHardwired: Boolean
        get() {
            return mXmppBuddy != null && BriaGraph.teams.isBuddyFromTeam(mXmppBuddy)
        }

    /**
     * Checks only that the key is present; the value itself is not validated.
     */
    fun validBundle(bundle: Bundle): Boolean {
        return bundle.containsKey(KEY_BUDDY_ID)
    }

    fun getBuddyObjectExists(): Boolean {
        return mXmppBuddy != null
    }

    /**
     * The view treats the buddy as read-only when it is a team buddy or when its account is not
     * registered.
     */
    val isReadOnly: Boolean
        get() = isHardwired || !accountIsRegistered

    /**
     * Yields false when there is no buddy, the buddy has no key, or no account matches the key's
     * identifier; otherwise it compares the account's state with Registered.
     */
    private val accountIsRegistered: Boolean
        private get() {
            val accountIdentifier = mXmppBuddy?.key?.accountIdentifier ?: return false
            val account = accounts.getAccount(accountIdentifier) ?: return false
            return account.state == ERegistrationState.Registered
        }

    // loading default avatar bitmap and saving for later use
    private val defaultAvatar: Bitmap?
        private get() {
            // Loads the drawable only while the cache is empty, so a missing resource is retried
            // on the next read instead of being cached as null.
            if (mDefaultAvatar == null) {
                val dr = AndroidUtils.getDrawable(context, R.drawable.default_avatar)
                if (dr != null) {
                    mDefaultAvatar = (dr as BitmapDrawable).bitmap
                }
            }
            return mDefaultAvatar
        }
    val screenTitle: String
        get() = getString(R.string.tBuddyDetails)

    // ===========================================================
    // Inner Classes
    // ===========================================================
    class ScreenData {
        var urlFieldVisible = false
        var vccsFieldVisible = false
        var phonesVisible = false
        var companyVisible = false
        var sendEmailFieldVisible = false
        var softphoneFieldVisible = false
        var presenceIconResId = 0
        var contactImageBitmap: Bitmap? = null
        var contactNameInfoText: String? = null
        var usernameText: String? = null
        var displayNameText: String? = null
        var displayNameEditable = false
        var companyText: String? = null
        var sendEmailButtonText: String? = null
        var vccsButtonText: String? = null
        var urlButtonText: String? = null
        var presenceNoteText: String? = null
        var softphoneButtonText: String? = null
        var phoneItems: ArrayList<PhoneItem>? = null

        class PhoneItem {
            var number: PhoneNumber? = null
            var type: String? = null
        }
    }

    /**
     * A single instance whose fields are overwritten on each update rather than replaced.
     */
    val screenData = ScreenData()

    enum class Events : IPresenterEventTypeEnum {
        DATA_UPDATED, PRESENCE_UPDATED, START_ACTIVITY, SHOW_MESSAGE_SHORT, SHOW_MESSAGE_LONG, SHOW_PHONE_ITEM_ACTIONS_DIALOG, SHOW_ACCOUNT_SELECTION_DIALOG, GO_TO_IM_CONVERSATION, GO_UP
    }

    /**
     * Uses the chosen account or falls back to the primary one, storing -1 when neither exists;
     * requires a loaded buddy because of the non-null assertion on mXmppBuddy.
     */
    private val phoneNumberActionData: Bundle
        private get() {
            val data = Bundle()
            var account = mAccount
            if (account == null) {
                account = accounts.getPrimaryAccount()
            }
            data.putInt("KEY_SELECTED_ACCOUNT", account?.getId() ?: -1)
            data.putSerializable("KEY_CONTACT_TYPE", null)
            data.putString("KEY_CONTACT_NAME", mXmppBuddy!!.displayName)
            data.putParcelable("KEY_PHONE_NUMBER", mLastClickedPhoneNumber)
            return data
        }

    /**
     * The buddy is removed only when its account is registered; GO_UP fires in every case,
     * including when no buddy is loaded.
     */
    fun handleDeleteBuddy() {
        if (mXmppBuddy != null) {
            val account = accounts.getAccount(mXmppBuddy!!.key!!.accountIdentifier)
            if (account != null && account.state == ERegistrationState.Registered) {
                BriaGraph.xmppBuddies.removeBuddy(mXmppBuddy!!)
            } else {
                firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoAccountActive))
            }
        }
        firePresenterEvent(Events.GO_UP)
    }

    @MainThread
    override fun onCreate() {
        super.onCreate()
    }

    override fun onSubscribe() {
        super.onSubscribe()
        // The store holds this presenter weakly, so it does not keep the presenter alive on its
        // own.
        BriaGraph.xmppBuddies.observable.attachWeakObserver(this)
    }

    override fun onUnsubscribe() {
        // Detached before the superclass teardown, so no buddy callback can reach a presenter that
        // has been unsubscribed.
        BriaGraph.xmppBuddies.observable.detachObserver(this)
        super.onUnsubscribe()
    }

    fun prepareBuddyData(bundle: Bundle?) {
        if (bundle == null) {
            Log.e(TAG, "bundle is null")
        } else {
            // A missing key becomes an empty string, which the lookup below receives unchanged.
            mBuddyKey = bundle.getString(KEY_BUDDY_ID, "")
            val buddyByNewKey = BriaGraph.buddies.getBuddyByNewKey(mBuddyKey ?: "")
            // A result that is not an XmppBuddy leaves mXmppBuddy as it was and fires no
            // DATA_UPDATED.
            if (buddyByNewKey is XmppBuddy) {
                mXmppBuddy = buddyByNewKey
                updateData()
            } else {
                Log.e(TAG, "specified mXmppBuddy == $buddyByNewKey")
            }
        }
    }

    @MainThread
    override fun onDestroy() {
        super.onDestroy()
    }

    // ===========================================================
    // Methods

    private fun getStringForDisplayAsField(xmppBuddy: XmppBuddy?): String {
        // Reports the null case through CrashInDebug and returns an empty string instead of
        // throwing.
        if (xmppBuddy == null) {
            CrashInDebug.with(TAG, "xmppBuddy is null")
            return ""
        }
        return xmppBuddyNameFormatter.formatName(xmppBuddy)
    }

    private fun updateData() {
        offloadLightWork(Runnable {
            // Reads the field once into a local, so every value below comes from the same buddy
            // even if the field changes meanwhile.
            val buddy = mXmppBuddy
            if (buddy == null) {
                Log.e(TAG, "mXmppBuddy is null!")
                return@Runnable
            }
            screenData.contactImageBitmap = getContactImageBitmap(buddy)
            screenData.contactNameInfoText = getContactNameInfo(buddy)
            screenData.usernameText = getUsername(buddy)
            screenData.displayNameText = getStringForDisplayAsField(buddy)
            screenData.displayNameEditable = accountIsRegistered
            val vCard = buddy.vCard
            // With no vCard, company, email, softphone, collaboration and URL all become empty, so
            // each of their visible flags is false.
            screenData.companyText = if (vCard != null) vCard.organization else ""
            screenData.companyVisible = !TextUtils.isEmpty(screenData.companyText)
            // Only the first email address on the vCard is shown.
            val email = if (vCard != null) vCard.emails!!.firstOrNull() else null
            screenData.sendEmailButtonText = if (email != null) email.emailAddress else ""
            screenData.sendEmailFieldVisible = !TextUtils.isEmpty(screenData.sendEmailButtonText)
            screenData.vccsButtonText = vCard?.collab ?: ""
            screenData.urlButtonText = vCard?.url ?: ""
            screenData.softphoneButtonText = if (vCard != null) vCard.softphone else ""
            screenData.softphoneFieldVisible = !TextUtils.isEmpty(screenData.softphoneButtonText)
            // The collaboration field shows only when both settings are true and the vCard
            // supplies a collab value.
            val isFeatureEnabled = settings.getBool(ESetting.CollaborationEnabled) &&
                    settings.getBool(ESetting.FeatureCollaboration)
            screenData.vccsFieldVisible = isFeatureEnabled &&
                    !TextUtils.isEmpty(screenData.vccsButtonText)
            screenData.urlFieldVisible = !TextUtils.isEmpty(screenData.urlButtonText)
            val presence = buddy.presence
            // A buddy without presence shows the Unknown status icon and text instead of leaving
            // the previous values.
            if (presence != null) {
                screenData.presenceIconResId = presence.status.iconResourceId
                screenData.presenceNoteText = presence.getPresenceNote(context)
            } else {
                screenData.presenceIconResId = EPresenceStatus.Unknown.getIconResourceId()
                screenData.presenceNoteText = EPresenceStatus.Unknown.getString(context)
            }
            val phoneList = if (vCard != null) vCard.phoneList else null
            // Phone rows are visible only when the vCard has at least one phone number.
            screenData.phonesVisible = phoneList != null && phoneList.size > 0
            screenData.phoneItems = getPhoneItems(phoneList)
            firePresenterEvent(Events.DATA_UPDATED)
        })
    }

    /**
     * Builds one PhoneItem per vCard entry, in list order; a null list gives an empty list, not
     * null.
     */
    private fun getPhoneItems(phoneList: List<VCardPhoneNumber>?): ArrayList<ScreenData.PhoneItem> {
        val itemsList = ArrayList<ScreenData.PhoneItem>()
        if (phoneList != null) {
            for (vcardPhoneNum in phoneList) {
                // An entry without any phone type is labelled as Cell.
                val vcardPhoneNumType = if (vcardPhoneNum.phoneTypes!!.firstOrNull() != null) vcardPhoneNum.phoneTypes!!.firstOrNull() else VCardPhoneNumber.Type.Cell
                var strType = vcardPhoneNumType!!.getName(context)
                if (vcardPhoneNum.isPreferred) {
                    // The localized word is stripped of colons and spaces and lowercased; for
                    // example "Preferred:" becomes "preferred", so a type named "Work" is shown as
                    // "Work (preferred)".
                    val preferredWord = context.getString(R.string.tPreferred).replace(":", "").trim { it <= ' ' }.toLowerCase()
                    if (!TextUtils.isEmpty(preferredWord)) {
                        strType = strType + " (" + preferredWord + ")"
                    }
                }
                val item = ScreenData.PhoneItem()
                item.type = strType
                // Every item is built with SOFTPHONE_CODE, whatever its vCard type.
                item.number = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, vcardPhoneNum.number)
                itemsList.add(item)
            }
        }
        return itemsList
    }

    private fun getContactImageBitmap(xmppBuddy: XmppBuddy): Bitmap? {
        // Uses the buddy's own avatar when it has one and otherwise the cached default, and crops
        // the chosen bitmap to a circle.
        return BitmapUtils.cropToCircle(if (xmppBuddy.avatarIcon != null) xmppBuddy.avatarIcon else defaultAvatar)
    }

    private fun getContactNameInfo(xmppBuddy: XmppBuddy): String {
        var contactNameInfo = ""
        if (xmppBuddy.vCard != null) {
            // The vCard name is preferred; when it is empty or there is no vCard, the formatted
            // display name is used instead.
            contactNameInfo = xmppBuddyNameFormatter.formatNameFromVCard(xmppBuddy.vCard)
        }
        return if (TextUtils.isEmpty(contactNameInfo)) getStringForDisplayAsField(xmppBuddy) else contactNameInfo
    }

    private fun getUsername(xmppBuddy: XmppBuddy): String {
        var username = ""
        if (TextUtils.isEmpty(username)) {
            username = xmppBuddy.getImAddress()
        }
        // Team buddies are shown without the domain part of their IM address.
        if (BriaGraph.teams.isBuddyFromTeam(xmppBuddy)) {
            username = ImpsUtils.removeDomainFromAddress(username)
        }
        return username
    }

    private fun showPhoneItemActionsDialog(phoneNum: PhoneNumber?, account: Account?) {
        // The dialog payload is built from mAccount, mLastClickedPhoneNumber and the buddy's
        // display name at the moment this event fires.
        firePresenterEvent(Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG, phoneNumberActionData)
    }

    /**
     * Needs both mAccount and a loaded buddy; the number is sanitized first, and an empty result
     * shows an invalid-number message instead of dialing.
     */
    private fun callNumber(number: String, callType: CallType) {
        if (mAccount == null) {
            Log.e(TAG, "mAccount is null!")
            return
        }
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }
        val callString = Validator.getSanitizedPhoneNumber(number)
        if (TextUtils.isEmpty(callString)) {
            Log.e(TAG, "Invalid number dialed")
            firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tInvalidNumberDialed))
            return
        }
        val fromNick = mAccount!!.nickname
        val displayAs = mXmppBuddy!!.displayName
        var callRc = true
        when (callType) {
            CallType.AudioCall -> {
                BIAnalytics.get().reportUIClick("dial-from-Buddy-details")
                // Only audio calls are reported to analytics.
                callRc = phoneCtrl.call(callString, fromNick, displayAs, CallData.ECallType.Generic)
            }
            CallType.PrefixCall -> callRc = phoneCtrl.prefixCall(callString, fromNick, displayAs)
            CallType.VideoCall -> callRc = phoneCtrl.callVideo(callString, fromNick, displayAs)
        }
        // A false return from any call method shows the controller's last error description.
        if (!callRc) {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, phoneCtrl.getLastError().getDescription())
        }
    }

    /**
     * Opens a conversation only when the buddy's account is registered and is of XMPP type; any
     * other case shows the no-active-account message.
     */
    fun sendImButtonClicked() {
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
        } else {
            val account = accounts.getAccount(mXmppBuddy!!.key!!.accountIdentifier)
            if (account != null && account.state == ERegistrationState.Registered &&
                    account.type == EAccountType.Xmpp) {
                val data = Bundle()
                val listOfBuddies = ArrayList<String>()
                // The conversation payload carries a one-element list holding this buddy's key and
                // the XMPP chat type id.
                listOfBuddies.add(BuddyKeyUtils.getNewBuddyKey(mXmppBuddy))
                data.putStringArrayList("BUDDY_IDS", listOfBuddies)
                data.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
                firePresenterEvent(Events.GO_TO_IM_CONVERSATION, data)
            } else {
                firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoAccountActive))
            }
        }
    }

    /**
     * Each missing piece, from buddy to vCard to address, logs a message and stops without telling
     * the user.
     */
    fun sendEmailButtonClicked() {
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }
        val vCard = mXmppBuddy!!.vCard
        if (vCard == null) {
            Log.w(TAG, "Can't send email - vCard is null!")
            return
        }
        val email = vCard!!.emails!!.firstOrNull()
        if (email == null) {
            Log.w(TAG, "Can't send email - no email addresses!")
            return
        }
        val emailAddress = email!!.emailAddress
        if (TextUtils.isEmpty(emailAddress)) {
            Log.w(TAG, "Can't send email - emailAddress is empty!")
            return
        }
        val intent = Intent(Intent.ACTION_SENDTO)
        // ACTION_SENDTO with a bare mailto URI, with the address passed through EXTRA_EMAIL.
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
        firePresenterEvent(Events.START_ACTIVITY, intent)
    }

    fun phoneItemClicked(phoneNumber: PhoneNumber) {
        mLastClickedPhoneNumber = phoneNumber
        val number = mLastClickedPhoneNumber!!.number
        // Matches accounts by the domain of the tapped number and uses the first match, so the
        // order of the accounts list decides which account places the call.
        val domain = SipAddressUtils.getDomain(number)
        val matchingAccounts = accounts.getAccounts(AccountsFilter.DOMAIN(domain))
        if (matchingAccounts.isEmpty()) {
            firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tNoActiveAccount))
        } else {
            mAccount = matchingAccounts.first()
            // With single-touch calling on, the call starts at once, as video if the account has
            // video enabled and as audio otherwise; PrefixCall is never chosen from here.
            if (singleTouchToCallHelper.shouldCallOnSingleTouch()) {
                val callType = if (videoController.isVideoEnabled(mAccount)) CallType.VideoCall else CallType.AudioCall
                callNumber(mLastClickedPhoneNumber!!.number, callType)
            } else {
                showPhoneItemActionsDialog(mLastClickedPhoneNumber, mAccount)
            }
        }
    }

    /**
     * An id with no matching account is ignored, which keeps the earlier mAccount.
     */
    fun finishAccountSelectAction(accountId: Int) {
        val account = accounts.getAccount(accountId)
        if (account != null) {
            mAccount = account
            showPhoneItemActionsDialog(mLastClickedPhoneNumber, account)
        }
    }

    /**
     * Needs a loaded buddy and a non-empty name.
     */
    fun saveChanges(displayName: String) {
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }
        if (TextUtils.isEmpty(displayName)) {
            Log.d(TAG, "displayName is empty")
            return
        }
        // The store is updated only when the name differs from the currently formatted one, which
        // avoids an edit when nothing changed.
        if (getStringForDisplayAsField(mXmppBuddy) != displayName) {
            BriaGraph.xmppBuddies.editBuddyName(mXmppBuddy!!, displayName)
        }
    }

    // ===========================================================
    // Listener
    override fun onBuddyPresenceChanged(buddy: XmppBuddy) {
        // Reacts only to the displayed buddy, matched by key; an empty presence note keeps the
        // previously shown note.
        if (mXmppBuddy != null && mXmppBuddy!!.key == buddy.key) {
            val updatedPresence = buddy.presence!!
            screenData.presenceIconResId = updatedPresence.status.iconResourceId
            val presenceNote = updatedPresence.getPresenceNote(context)
            if (!TextUtils.isEmpty(presenceNote)) {
                screenData.presenceNoteText = presenceNote
            }
            firePresenterEvent(Events.PRESENCE_UPDATED)
        }
    }

    override fun onBuddyListUpdated() {
        // Does nothing before prepareBuddyData has stored a key.
        if (mBuddyKey != null) {
            val buddyByNewKey = BriaGraph.buddies.getBuddyByNewKey(mBuddyKey ?: "")
            // A buddy that is still present is reloaded through updateData; a lookup result that
            // is non-null but not an XmppBuddy is ignored.
            if (buddyByNewKey is XmppBuddy) {
                mXmppBuddy = buddyByNewKey
                updateData()
            } else if (buddyByNewKey == null) {
                // The buddy is gone, so the user sees a deleted message and the screen navigates
                // up before the reference is cleared.
                firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tBuddyDeleted))
                firePresenterEvent(Events.GO_UP)
                mXmppBuddy = null
            }
        }
    }

    fun handleBlockAction() {
        TODO("not implemented")
    }

    fun handleUnblockAction() {
        TODO("not implemented")
    }

    fun callSoftphone() {
        // Routes the vCard softphone address through the same account matching and call flow as a
        // tapped phone row.
        phoneItemClicked(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, screenData.softphoneButtonText!!))
    }

    companion object {
        private val TAG = BuddyDisplayScreenPresenter::class.java.simpleName
        /**
         * Bundle key that validBundle checks and prepareBuddyData reads the buddy key from.
         */
        val KEY_BUDDY_ID = "KEY_BUDDY_ID"
    }
}
