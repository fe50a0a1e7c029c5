/*
 * A presenter for the call log list screen. It folds a flat, ordered list of call log entities
 * into group rows of consecutive calls with the same party. It also answers, for each list
 * position, which context menu actions are enabled, and turns those actions into phone calls,
 * database or recording deletions, call blocking changes or presenter events that the view acts
 * on. The grouped list, the expanded position and the selected position come from
 * CallLogAbstractPresenter. In tablet mode a click selects a group and opens its details;
 * otherwise it expands or collapses the group's child rows inline. Every Rx subscription goes into
 * one CompositeDisposable, which is disposed in onDestroy.
 */
package com.lanvino.voip.ui.main.calllog

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.AndFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper
import com.lanvino.common.controller.calllog.compareNumber
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.phone.CallBlockingItem
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.voip.R
import com.lanvino.voip.service.BriaVoipService
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Open so that subclasses can override the open menu checks and onMenuViewContact.
 */
open class CallLogListPresenter : CallLogAbstractPresenter() {

    /**
     * Collects the selection timer, the database deletions and the recording file removals. After
     * onDestroy disposes it, RxJava disposes anything added to it right away instead of keeping
     * it.
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * These getters read from BriaGraph on every access instead of caching, so each call uses
     * whatever instance the graph holds at that moment.
     */
    private val settings: Settings get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val collaborationController: CollaborationController
            get() = BriaGraph.collaborationController
    private val videoController: VideoController get() = BriaGraph.videoController
    private val licenseController: LicenseController get() = BriaGraph.licenseController
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl

    /**
     * The payload type depends on the event: a Bundle for screen navigation, an Int position for
     * the confirmation dialogs and the contact picker, a String for the web view or a reminder,
     * and a Pair(firstRow, rowCount) for the collapse and expand events.
     */
    enum class Events : IPresenterEventTypeEnum {
        DATA_SET_COLLAPSED,
        DATA_SET_EXPANDED,

        SHOW_CALL_REMINDER,

        SHOW_CONFERENCE_CALL_CONFIRMATION,
        SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION,
        SHOW_WEB_VIEW,

        SHOW_PHONE_NUMBER_ACTION_PICKER,

        SHOW_CONTACT_PICKER,
        SHOW_CONTACT_EDIT,
        SHOW_CONTACT_DETAILS,
        SHOW_BUDDY_DETAILS,

        SHOW_CONVERSATION,

        SHOW_CALL_LOG_DETAILS
    }

    /**
     * Chooses which PhoneController method the private callNumber overload uses to place the call.
     */
    private enum class CallAction {
        AudioCall, PrefixCall, VideoCall
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable.dispose()
    }

    /**
     * In tablet mode the detail pane needs a selection. So 100 ms after subscription, on the
     * computation scheduler, the previously selected group is selected again, or the first row if
     * there is none. Through setSelectedGroup this also fires SHOW_CALL_LOG_DETAILS.
     */
    override fun onSubscribe() {
        super.onSubscribe()
        if (isInTabletMode) {
            mCompositeDisposable += Observable.timer(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .subscribe(
                            {
                                // Example: with no selection getSelectedPosition() returns -1, so
                                // position 0 is selected; with a selection at 3, row 3 is selected
                                // again.
                                val selectedPosition = if (getSelectedPosition() == -1) {
                                    0
                                } else getSelectedPosition()
                                setSelectedGroup(selectedPosition)
                            },
                            { e ->
                                Log.e(TAG, "Update/set selection on subscription error", e)
                            }
                    )
        }
    }

    override fun getTitle(): String {
        return getString(R.string.tCallLog)
    }

    /**
     * A new screen configuration can carry call reminder extras. If both reminder keys are
     * present, a reminder message is shown.
     */
    override fun onScreenNewConfig(extras: Bundle?) {
        handleCallReminder(extras)
    }

    /**
     * The delete all, delete missed and delete options are enabled whenever the list has at least
     * one item. Delete conference also needs collaboration to be available.
     */
    fun isMenuDeleteAllEnabled(): Boolean {
        return getItemsCount() != 0
    }

    fun isMenuDeleteMissedEnabled(): Boolean {
        return getItemsCount() != 0
    }

    fun isMenuDeleteConferenceEnabled(): Boolean {
        return getItemsCount() != 0 && collaborationController.isCollabAvailable
    }

    fun isMenuDeleteEnabled(): Boolean {
        return getItemsCount() != 0
    }

    /**
     * No call is offered for a missing group (position out of range or not a group) or for an
     * anonymous caller. The video, prefix and transfer checks build on this rule.
     */
    fun isMenuCallEnabled(position: Int): Boolean {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        return groupItem != null && !groupItem.isAnonymous()
    }

    /**
     * Adding a contact is offered only for an identified, non-conference, non-voicemail group with
     * a usable contact number that has no local contact yet. isMenuUpdateContactEnabled reuses
     * this exact rule.
     */
    open fun isMenuAddContactEnabled(position: Int): Boolean {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        return groupItem != null && !groupItem.isAnonymous() && !groupItem.isConference
                && !groupItem.isVoiceMail && groupItem.numberForContacts.isNotEmpty()
                && !groupItem.isLocalContactExists
    }

    fun isMenuViewContactEnabled(position: Int): Boolean {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        return groupItem != null && groupItem.isLocalContactExists
    }

    open fun isMenuUpdateContactEnabled(position: Int): Boolean {
        return isMenuAddContactEnabled(position)
    }

    /**
     * SMS needs the group's account to still exist and the IMPS license feature. Then either SMS
     * must be on both globally and on that account, or the SMS API feature must be on with at
     * least one SmsApi account that has SMS enabled. Example: licensed, global Sms on but account
     * IsSMS off, and one SmsApi account with SMS on plus FeatureSMSApi on gives true through the
     * smsApi branch.
     */
    fun isMenuSendSmsEnabled(position: Int): Boolean {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        if (groupItem != null && !groupItem.isAnonymous()) {
            val account = accounts.getAccount(groupItem.accountId)
            if (account != null) {
                val checkFeature = licenseController.checkFeature(EFeature.IMPS)
                val sms = settings.getBool(ESetting.Sms) && account
                        .getBool(EAccountSetting.IsSMS)
                val smsApiAccounts = accounts.getAccounts { it.type == EAccountType.SmsApi && it.getBool(EAccountSetting.IsSMS) }
                val smsApi = (settings.getBool(ESetting.FeatureSMSApi)
                        && smsApiAccounts.size > 0)
                return checkFeature && (sms || smsApi)
            }
        }
        return false
    }

    /**
     * IM is offered only when the group already has a local contact and its account still exists.
     * The account must have IM and presence enabled, either as an XMPP account or through
     * IsIMPresence. A voicemail group whose number matches the account's voicemail number with the
     * domain removed is excluded.
     */
    open fun isMenuSendImEnabled(position: Int): Boolean {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        if (groupItem != null && !groupItem.isAnonymous()) {
            if (!groupItem.isLocalContactExists) {
                return false
            }
            val account = accounts.getAccount(groupItem.accountId)
            if (account != null) {
                val checkFeature = licenseController.checkFeature(EFeature.IMPS)
                val im = settings.getBool(ESetting.ImPresence) && (account.type == EAccountType.Xmpp || account.getBool(EAccountSetting.IsIMPresence))
                val vm = groupItem.isVoiceMail
                        && groupItem.number == SipAddressUtils.removeDomain(account.getStr(EAccountSetting.VMNumber))
                return (checkFeature && im && !vm)
            }
        }
        return false
    }

    /**
     * Starts from the plain call check. If the group's account no longer exists, the primary
     * account is used. Video is offered when that account supports video, does not have
     * AlwaysOfferVideo set, and the number is not its voicemail number.
     */
    open fun isMenuVideoCallEnabled(position: Int): Boolean {
        if (!isMenuCallEnabled(position)) {
            return false
        }
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        if (groupItem != null) {
            var account = accounts.getAccount(groupItem.accountId)
            if (account == null) {
                account = accounts.primaryAccount
            }
            account?.let {
                val vm = groupItem.isVoiceMail && groupItem.number == SipAddressUtils.removeDomain(it.getStr(EAccountSetting.VMNumber))
                return videoController.isVideoEnabled(it)
                        && !it.getBool(EAccountSetting.AlwaysOfferVideo) && !vm
            }
        }
        return false
    }

    /**
     * Transfer needs all of the following: the transfer control is not hidden by client config, no
     * conference call is running, the item is neither a conference nor anonymous, and exactly one
     * call is up in the eInCall state. Example: with two calls active, callCount is 2 and the
     * result is false.
     */
    open fun isMenuTransferCallEnabled(position: Int): Boolean {
        if (ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) == EGuiVisibility.Hidden) {
            return false
        }
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        if (groupItem == null || collaborationController.hasConferenceCall() || groupItem.isConference) {
            return false
        }
        if (groupItem.isAnonymous()) {
            return false
        }
        return if (phoneCtrl.callCount != 1) {
            false
        } else phoneCtrl.phoneState == IPhoneCtrlEvents.EPhoneState.eInCall
    }

    /**
     * Prefix calling depends on the phone controller's setting and on the group being callable.
     */
    fun isMenuPrefixCallEnabled(position: Int): Boolean {
        return phoneCtrl.isPrefixCallingEnabled && isMenuCallEnabled(position)
    }

    /**
     * The plain and hosted conference options exclude each other: the plain option appears only
     * when collaboration is available and the group is not a hosted conference.
     */
    fun isMenuConferenceCallEnabled(position: Int): Boolean {
        return (collaborationController.isCollabAvailable
                && !isMenuHostedConferenceCallEnabled(position))
    }

    fun isMenuHostedConferenceCallEnabled(position: Int): Boolean {
        // The elvis operator binds tighter than &&, so this reads as "collab available and
        // (hostedCollab, or false when there is no group)".
        return (collaborationController.isCollabAvailable
                && getGroupItemAt(position)?.hostedCollab ?: false)
    }

    fun isMenuOnlyConferenceRelatedActionsAllowed(position: Int): Boolean {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        return groupItem != null && groupItem.isConference
    }

    /**
     * The position must resolve to a group, because each lookup is asserted non-null. Blocking is
     * offered while shouldAddCallBlockingItem is true for the number with domain, and unblocking
     * is offered when it is false. Both exclude anonymous and voicemail groups, so for any such
     * group exactly one of the two is shown.
     */
    fun isMenuBlockOperationAllow(position: Int): Boolean {
        val callBlockerHelper = BriaGraph.callBlockerHelper
        return (callBlockerHelper.shouldAddCallBlockingItem(getGroupItemAt(position)!!.numberWithDomain)
                && !getGroupItemAt(position)!!.isAnonymous()
                && !getGroupItemAt(position)!!.isVoiceMail)
    }

    fun isMenuUnBlockOperationAllow(position: Int): Boolean {
        val callBlockerHelper = BriaGraph.callBlockerHelper
        return (!callBlockerHelper.shouldAddCallBlockingItem(getGroupItemAt(position)!!.numberWithDomain)
                && !getGroupItemAt(position)!!.isAnonymous()
                && !getGroupItemAt(position)!!.isVoiceMail)
    }

    /**
     * The deletion runs through the call log API's Single. Its outcome is only logged; nothing is
     * fired to the view here.
     */
    fun onMenuDeleteAll() {
        mCompositeDisposable += mCallLogApi.deleteAll()
                .subscribeBy(
                        onError = { Log.w(TAG, "DELETE ALL entities from DB error", it) },
                        onSuccess = { Log.w(TAG, "DELETE ALL entities from DB finished successfully") }
                )
    }

    /**
     * Delete missed calls only.
     */
    fun onMenuDeleteMissed() {
        // Only entries of type MISSED are passed for deletion; the other call types stay.
        mCompositeDisposable += mCallLogApi.delete(arrayOf(CallType.MISSED))
                .subscribeBy(
                        onError = { Log.w(TAG, "DELETE MISSED entities from DB error", it) },
                        onSuccess = { Log.w(TAG, "DELETE MISSED entity from DB finished successfully") }
                )
    }

    /**
     * Delete conference calls only, hosted ones included.
     */
    fun onMenuDeleteConference() {
        // Both conference types are passed in one request, so plain and hosted conference entries
        // are removed together.
        mCompositeDisposable += mCallLogApi.delete(arrayOf(CallType.CONFERENCE, CallType.CONFERENCE_HOSTED))
                .subscribeBy(
                        onError = { Log.w(TAG, "DELETE CONFERENCE entities from DB error", it) },
                        onSuccess = { Log.w(TAG, "DELETE CONFERENCE entities from DB finished successfully") }
                )
    }

    /**
     * Returns an empty title when the position has no group.
     */
    fun getContextMenuTitle(position: Int): String {
        return getGroupItemAt(position)?.displayName ?: ""
    }

    /**
     * Delete all call log entries of a group along with their recordings.
     *
     * @param position The position of the group
     */
    fun onMenuDelete(position: Int) {
        // Each child call of the group becomes an entity that carries only id, callType and
        // externalId, and these are passed to the API's delete. The recording file names are
        // gathered up front, skipping null or empty ones. The database delete and the file
        // deletion are two independent subscriptions, so neither waits for the other and a failure
        // in one does not cancel the other.
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        if (groupItem != null) {

            // Prepare entities list
            val entities: List<CallLogEntity> = groupItem.items.map {
                // The child's id is converted to Long, the type the entity expects.
                CallLogEntity(
                        id = it.id.toLong(),
                        callType = it.callType,
                        externalId = it.externalId
                )
            }

            // Get record files paths, corresponding to list entities
            val recordsFileNames = groupItem.items
                    .asSequence()
                    .filter { !it.recordFileName.isNullOrEmpty() }
                    .map { it.recordFileName!! }.toList()

            // Delete entities from database
            mCompositeDisposable += mCallLogApi.delete(entities)
                    .subscribeBy(
                            onError = { Log.w(TAG, "DELETE entities from DB error", it) },
                            onSuccess = { Log.w(TAG, "DELETE entities from DB finished successfully") }
                    )

            // Delete recordings from file
            mCompositeDisposable += Completable.fromAction {
                // Files are deleted one by one on the io scheduler. An exception from one file
                // ends the loop, so later files are not tried, and the error reaches onError.
                recordsFileNames.forEach { RecordingUtils.deleteFile(context, it) }
            }
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(
                            onError = { Log.w(TAG, "DELETE recording files from storage error", it) },
                            onComplete = { Log.w(TAG, "DELETE recording files from storage finished successfully") }
                    )

        }
    }

    /**
     * The analytics click is reported even when there is no group at the position or the call
     * fails.
     */
    fun onMenuCall(position: Int) {
        callNumber(getGroupItemAt(position), CallAction.AudioCall)
        BIAnalytics.get().reportUIClick("dial-from-CallLog-listing")
    }

    /**
     * Opens the contact editor in add mode, prefilled with the number including its domain, the
     * phone type, and the remote name (an empty string when null).
     */
    fun onMenuAddContact(position: Int) {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        if (groupItem != null) {
            val number = groupItem.numberWithDomain
            val phoneType = groupItem.phoneTypeForContacts
            val displayName = groupItem.remoteName ?: ""
            val extras = Bundle(5).apply {
                putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, number)
                putInt(ContactEditPresenter.KEY_PHONE_TYPE, phoneType)
                putString(ContactEditPresenter.KEY_DISPLAY_NAME, displayName)
            }
            firePresenterEvent(Events.SHOW_CONTACT_EDIT, extras)
        }
    }

    /**
     * Does a linear scan over every XMPP buddy and each phone number on its vCard, comparing
     * sanitized forms of both numbers, and returns the first buddy that matches. Buddies without a
     * vCard are skipped. An empty number is reported through CrashInDebug and yields null.
     */
    private fun getXmppBuddyByPhoneNumber(number: String): XmppBuddy? {
        if (TextUtils.isEmpty(number)) {
            CrashInDebug.with(TAG, "number is null/empty")
            return null
        }
        val sanitizedNumber = Validator.getSanitizedPhoneNumber(number)
        val buddies = BriaGraph.xmppBuddies.allBuddies
        for (buddy in buddies) {
            val vCard = buddy.getVCard()
            if (vCard != null) {
                val list = vCard.phoneList
                for (phoneNumber in list) {
                    val sanitizedBuddyNumber = Validator.getSanitizedPhoneNumber(phoneNumber.number)
                    if (sanitizedNumber == sanitizedBuddyNumber) {
                        return buddy
                    }
                }
            }
        }
        return null
    }

    open fun onMenuViewContact(position: Int) {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        if (groupItem != null) {
            val contactId = groupItem.contactId

            // Contact id "-5" is resolved through the XMPP buddy list
            if (contactId == "-5") {

                //get xmpp buddy
                val xmppBuddy: XmppBuddy? = getXmppBuddyByPhoneNumber(groupItem.number)
                // If no buddy carries this number, nothing is shown.
                if (xmppBuddy == null) {
                    return
                }

                //show buddy details with xmppBuddy id
                val extras = Bundle(1).apply {
                    // The buddy details screen looks up the buddy by its unique identifier, not by
                    // phone number.
                    putString("KEY_BUDDY_ID", xmppBuddy.getUniqueIdentifier())
                }
                firePresenterEvent(Events.SHOW_BUDDY_DETAILS, extras)
            } else {
                // Any other contact id is passed as a string to the local contact details screen.
                val extras = Bundle(2).apply {
                    putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                    putString("CONTACT_ID", contactId)
                }
                firePresenterEvent(Events.SHOW_CONTACT_DETAILS, extras)
            }
        }
    }

    /**
     * Only the position travels with the picker event. The picked contact comes back through
     * onContactForUpdateSelected with the same position, which is used to look up the group again.
     */
    fun onMenuUpdateContact(position: Int) {
        firePresenterEvent(Events.SHOW_CONTACT_PICKER, position)
    }

    /**
     * Transfers only when exactly one call exists, using the first entry of a copy of the call
     * list. If the call does not allow transfer, a message is shown. A missing account sends an
     * empty nickname.
     */
    fun onMenuTransferCall(position: Int) {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        if (groupItem != null && phoneCtrl.callCount == 1) {
            val calls: List<CallData> = phoneCtrl.callListCopy
            val callData: CallData = calls.first() // only single call allowed
            if (callData.isTransferPossible) {
                val account = accounts.getAccount(groupItem.accountId)
                val accountNickname = account?.nickname ?: ""
                phoneCtrl.transfer(callData.callId, groupItem.numberWithDomain, accountNickname, false)
            } else {
                firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tPhoneTabTransferNotPossible))
            }
        }
    }

    /**
     * Returns null when there is no group at the position and Unit once a call was attempted,
     * passing through the private callNumber result.
     */
    fun onMenuVideoCall(position: Int): Unit? {
        return callNumber(getGroupItemAt(position), CallAction.VideoCall)
    }

    /**
     * Picks the sending account in this order: the primary account, then the group's own account
     * if the group has a local contact and that account exists with SMS on, then the first SmsApi
     * account whenever the SMS API feature is on and such an account exists. The chosen account
     * must be registered with SMS enabled, otherwise a no SMS account message is shown.
     */
    fun onMenuSendSms(position: Int) {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        if (groupItem != null) {
            var account = accounts.primaryAccount
            if (groupItem.isLocalContactExists) {
                account = accounts.getAccount(groupItem.accountId)
                if (account == null || !account.getBool(EAccountSetting.IsSMS)) {
                    account = accounts.primaryAccount
                }
            }
            val smsApiAccounts = accounts.getAccounts { it.type == EAccountType.SmsApi && it.getBool(EAccountSetting.IsSMS) }
            if (settings.getBool(ESetting.FeatureSMSApi) && smsApiAccounts.isNotEmpty()) {
                account = smsApiAccounts.first()
            }
            if (account != null && account.state == ERegistrationState.Registered && account.getBool(EAccountSetting.IsSMS)) {
                val accountNickname = account.nickname
                var number = groupItem.numberForContacts
                var chatType = ChatType.SMS
                // For SmsApi accounts the account's dial plan is applied to the number first and
                // the conversation is typed SMS_API. Example: number 5551234 goes through
                // DialPlanHelper.applyDialPlan before it is sanitized.
                if (account.type == EAccountType.SmsApi) {
                    number = DialPlanHelper.applyDialPlan(number, account)
                    chatType = ChatType.SMS_API
                }
                val sanitizedSMSNumber = ImpsUtils.getSanitizedSMSNumber(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, groupItem.phoneTypeForContacts, number), account)
                val numbers = ArrayList<String>()
                numbers.add(sanitizedSMSNumber)
                val extras = Bundle(3).apply {
                    putString("KEY_ACCOUNT", accountNickname)
                    putInt("CONVERSATION_TYPE", chatType.typeId)
                    putStringArrayList("SMS_NUMBERS", numbers)
                }
                firePresenterEvent(Events.SHOW_CONVERSATION, extras)
            } else {
                firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tNoBuddiesToastAccountsSMS))
            }
        }
    }

    /**
     * Requires a group with a local contact. The group's account is used if it is registered.
     * Otherwise the first active IM account in the group's domain replaces it, if there is one.
     * The final account must be registered with IsIMPresence set.
     */
    fun onMenuSendIm(position: Int) {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        if (groupItem == null || !groupItem.isLocalContactExists) {
            return
        }
        var account = accounts.getAccount(groupItem.accountId)
        if (account == null || account.state !== ERegistrationState.Registered) {
            val imAccounts = accounts.getAccounts(AndFilter.get(AccountsFilter.ACTIVE_IM, AccountsFilter.DOMAIN(groupItem.accountDomain)))
            if (imAccounts.isNotEmpty()) {
                account = imAccounts.iterator().next()
            }
        }
        if (account != null && account.state === ERegistrationState.Registered && account.getBool(EAccountSetting.IsIMPresence)) {
            var number = groupItem.numberForContacts
            if (!number.contains("@")) {
                val domain: String = account.getStr(EAccountSetting.Domain)
                number = "$number@$domain"
            }
            val buddyId = BuddyKeyUtils.getNewBuddyKey(account.type, SipAddressUtils.getAddress(account), number)
            val ids = ArrayList<String>()
            ids.add(buddyId)
            // XMPP accounts open an XMPP conversation; every other account type opens a SIP one.
            val enumType = if (account.type == EAccountType.Xmpp) ChatType.XMPP else ChatType.SIP
            val extras = Bundle(2).apply {
                putStringArrayList("BUDDY_IDS", ids)
                putSerializable("CONVERSATION_TYPE", enumType.typeId)
            }
            firePresenterEvent(Events.SHOW_CONVERSATION, extras)
        } else {
            firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tNoBuddiesToastAccountsIM))
        }
    }

    fun onMenuPrefixCall(position: Int): Unit? {
        return callNumber(getGroupItemAt(position), CallAction.PrefixCall)
    }

    /**
     * If a conference is already running and this group's number matches its link, the existing
     * call UI is brought up. Otherwise the number is opened in the web view.
     */
    fun onMenuConferenceCall(position: Int) {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        if (groupItem != null) {
            val number = groupItem.number
            if (collaborationController.hasConferenceCall() && collaborationController.equalsVccsLink(number)) {
                BriaVoipService.get()!!.showCallUi("COLLABORATION_CALL_ORIGIN")
            } else {
                firePresenterEvent(Events.SHOW_WEB_VIEW, number)
            }
        }
    }

    /**
     * A moderator of the current session is returned to the call UI; anyone else starts a new
     * collaboration with no URI.
     */
    fun onMenuHostedConferenceCall() {
        if (ParticipantManager.isCurrentUserModerator()) {
            BriaVoipService.get()!!.showCallUi("COLLABORATION_CALL_ORIGIN")
        } else {
            collaborationController.startCollaboration(null)
        }
    }

    /**
     * Blocks the group's number including its domain, the same value that
     * isMenuBlockOperationAllow checks, with the item's flag set to false.
     */
    fun onMenuBlockAction(position: Int) {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        if (groupItem != null) {

            val phoneNumber = groupItem.numberWithDomain
            val callBlockingItem = CallBlockingItem(phoneNumber, false)
            BriaGraph.callBlockerHelper.addCallBlockingItem(callBlockingItem)
        }
    }

    /**
     * Removes the block keyed by the same number with domain; the position must resolve to a
     * group.
     */
    fun onMenuUnblockAction(position: Int) {
        val phoneNumber = getGroupItemAt(position)!!.numberWithDomain
        BriaGraph.callBlockerHelper.removeCallBlockingItem(phoneNumber)
    }

    /**
     * The position is not used; a hosted conference always starts with a null URI.
     */
    fun onHostedConferenceCallConfirmed(position: Int): Boolean {
        return collaborationController.startCollaboration(null)
    }

    /**
     * The group's number is parsed as the conference URI and passed to startCollaboration, whose
     * result is returned.
     */
    fun onConferenceCallConfirmed(position: Int): Boolean {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        val conferenceCallUri: Uri? = Uri.parse(groupItem?.number)
        return collaborationController.startCollaboration(conferenceCallUri)
    }

    /**
     * Opens the contact editor in edit mode for the contact chosen in the picker, adding the
     * group's contact number and phone type.
     */
    fun onContactForUpdateSelected(contactId: String, position: Int) {
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        if (groupItem != null) {
            val number = groupItem.numberForContacts
            val phoneType = groupItem.phoneTypeForContacts
            val extras = Bundle(4).apply {
                putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
                putString("CONTACT_ID", contactId)
                putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, number)
                putInt(ContactEditPresenter.KEY_PHONE_TYPE, phoneType)
            }
            firePresenterEvent(Events.SHOW_CONTACT_EDIT, extras)
        }
    }

    /**
     * Callback showing/hiding grouped items on single item click.
     */
    fun onItemClicked(position: Int) {
        // Only group rows react to clicks; child rows do nothing. Tablets select the group and
        // show its details, while phones expand or collapse it inline.
        if (isGroup(position)) {
            if (isInTabletMode) {
                setSelectedGroup(position)
            } else {
                toggleExpandedGroup(position)
            }
        }
    }

    /**
     * Callback processing quick call action on item's call action button click.
     */
    fun onItemCallButtonClicked(position: Int) {
        // Hosted conferences either ask for confirmation when a conference is already running, or
        // start a collaboration directly. Plain conferences either ask for confirmation or open
        // the web view with the number.
        val groupItem: CallLogGroupItem? = getGroupItemAt(position)
        if (groupItem != null) {
            val isConference: Boolean = groupItem.isConference

            if (isConference) {
                if (groupItem.hostedCollab) {
                    if (collaborationController.hasConferenceCall()) {
                        firePresenterEvent(Events.SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION, position)
                    } else {
                        collaborationController.startCollaboration(null)
                    }
                } else {
                    if (collaborationController.hasConferenceCall()) {
                        firePresenterEvent(Events.SHOW_CONFERENCE_CALL_CONFIRMATION, position)
                    } else {
                        firePresenterEvent(Events.SHOW_WEB_VIEW, groupItem.number)
                    }
                }
            } else {
                // A non-conference group with an empty number does nothing.
                if (groupItem.number.isEmpty()) {
                    return
                }

                // Example: with SingleTouchtoCall on, callback off, and no video, prefix or
                // transfer option for this row, the audio call is placed at once. Any of these
                // options being available shows the picker instead.
                val useSingleTouchCall = (settings.getBool(ESetting.SingleTouchtoCall)
                        // Single tap calls directly only when no other call action is available
                        && !phoneCtrl.isCallbackEnabled
                        && !isMenuVideoCallEnabled(position)
                        && !isMenuPrefixCallEnabled(position)
                        && !isMenuTransferCallEnabled(position))

                if (useSingleTouchCall) {
                    callNumber(groupItem, CallAction.AudioCall)
                } else {
                    // The action picker requires a registered primary account, whose id is passed
                    // to the picker.
                    val account = accounts.primaryAccount
                    if (account == null || account.state !== ERegistrationState.Registered) {
                        firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tNoActiveAccount))
                        return
                    }

                    // blockingGet makes the calling thread wait until the contact lookup, run on
                    // the io scheduler, returns.
                    val contact: Contact? = groupItem.associatedContact
                            .subscribeOn(Schedulers.io())
                            .blockingGet()

                    // Prefers the contact's own phone number entry that compareNumber matches to
                    // the group. Otherwise a phone number is built from the group's number with
                    // domain and phone type.
                    val selectedNumber = contact?.getAllPhoneNumbers()?.find {
                        groupItem.compareNumber(it.number)
                    }
                            ?: PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, groupItem.phoneTypeForContacts, groupItem.numberWithDomain)

                    val extras = Bundle(4).apply {
                        putInt("KEY_SELECTED_ACCOUNT", account.id)
                        putSerializable("KEY_CONTACT_TYPE", contact?.type)
                        putString("KEY_CONTACT_NAME", contact?.displayName ?: "")
                        putParcelable("KEY_PHONE_NUMBER", selectedNumber)
                    }

                    firePresenterEvent(Events.SHOW_PHONE_NUMBER_ACTION_PICKER, extras)
                }
            }
        }
    }

    /**
     * Callback processing open of local contact or creating a new one.
     */
    fun onItemContactButtonClicked(position: Int) {
        // Opens the contact when one exists, otherwise the add contact editor. Either action must
        // be enabled for the position, so for example conference or anonymous groups without a
        // contact do nothing.
        if (isMenuViewContactEnabled(position) || isMenuAddContactEnabled(position)) {
            val groupItem: CallLogGroupItem? = getGroupItemAt(position)
            if (groupItem != null) {
                if (groupItem.isLocalContactExists) {
                    onMenuViewContact(position)
                } else {
                    onMenuAddContact(position)
                }
            }
        }
    }

    /**
     * Both the reminder name and date keys must be present; these are formatted into the reminder
     * text.
     */
    private fun handleCallReminder(extras: Bundle?) {
        if (extras != null && extras.containsKey("KEY_CALL_REMINDER_NAME") && extras.containsKey("KEY_CALL_REMINDER_DATE")) {
            val message = getString(R.string.tCallReminderDisplayText,
                    extras.getString("KEY_CALL_REMINDER_NAME"),
                    extras.getString("KEY_CALL_REMINDER_DATE"))
            firePresenterEvent(Events.SHOW_CALL_REMINDER, message)
        }
    }

    /**
     * Only adjacent entities are grouped, and the input order is kept. Hosted conferences always
     * join each other. Plain conferences join only when their numbers are equal. Other entries
     * join when compareNumber matches and accountUsername is equal. Example: 1001, 1001, 1002,
     * 1001 on one account gives three groups: [1001 ×2], [1002], [1001].
     */
    override fun buildGroupedList(newEntityList: List<CallLogEntity>): List<CallLogItemModel> {
        var groupItem: CallLogGroupItem? = null
        var currCallLogEntity: CallLogEntity? = null
        val groupedList: MutableList<CallLogItemModel> = mutableListOf()

        for (callLogEntity in newEntityList) {
            // The first entity, or any entity before a comparison base exists, always starts a new
            // group.
            if (groupItem == null || currCallLogEntity == null) {
                groupItem = buildGroup(callLogEntity)
                groupedList.add(groupItem)
            } else {
                val isGrouped = if (currCallLogEntity.callType === CallType.CONFERENCE_HOSTED
                        && callLogEntity.callType === CallType.CONFERENCE_HOSTED) {
                    true
                } else if (currCallLogEntity.callType === CallType.CONFERENCE
                        && callLogEntity.callType === CallType.CONFERENCE) {
                    currCallLogEntity.number == callLogEntity.number
                } else {
                    currCallLogEntity.compareNumber(callLogEntity) && currCallLogEntity.accountUsername == callLogEntity.accountUsername
                }

                if (isGrouped) {
                    groupItem.items.add(buildContent(callLogEntity))
                    // The group collects at most MAX_CALL_TYPE_ICONS call types; later members
                    // still go into items.
                    if (groupItem.callTypes.size < MAX_CALL_TYPE_ICONS) {
                        groupItem.callTypes.add(callLogEntity.callType)
                    }
                    // Entries keep being compared with the first entry of the group
                    continue
                } else {
                    groupItem = buildGroup(callLogEntity)
                    groupedList.add(groupItem)
                }
            }
            // This runs only when a new group was started, so the comparison base is always the
            // first entity of the current group.
            currCallLogEntity = callLogEntity
        }

        // Expand group item that was expanded before
        val expandedGroupItem: CallLogGroupItem? = getGroupItemAt(getExpandedPosition())
        if (expandedGroupItem != null && groupedList.isNotEmpty()) {
            val posGroupItem = groupedList.indexOfFirst {
                it.isGroup() && (it as CallLogGroupItem).entityId == expandedGroupItem.entityId
            }
            if (posGroupItem != -1) {
                val expandedItem: CallLogGroupItem = groupedList[posGroupItem] as CallLogGroupItem
                expandedItem.isExpanded = true
                groupedList.addAll(posGroupItem + 1, expandedItem.items)
            }
        }

        // Select group item clicked on
        val currentGroupItem: CallLogGroupItem? = getGroupItemAt(getSelectedPosition())
        if (currentGroupItem != null && groupedList.isNotEmpty()) {
            val foundGroupItem = groupedList.find {
                it.isGroup() && (it as CallLogGroupItem).entityId == currentGroupItem.entityId
            } as? CallLogGroupItem

            foundGroupItem?.isSelected = true
        }

        return groupedList
    }

    /**
     * Keeps at most one group expanded. The old expanded group is collapsed first, and clicking
     * that same group again only collapses it. When no group item sits at the expanded position,
     * only the expand step runs.
     */
    private fun toggleExpandedGroup(positionClicked: Int) {
        var position: Int = positionClicked
        var posOldExpanded: Int = getExpandedPosition()

        val itemOld: CallLogItemModel? = getItemAt(posOldExpanded)

        // The list is locked so that removing one group's children and inserting another's happen
        // as one step for any other code that locks mGroupedList.
        synchronized(mGroupedList) {
            if (itemOld is CallLogGroupItem) {
                itemOld.isExpanded = false
                firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, posOldExpanded)
                mGroupedList.removeAll(itemOld.items)
                firePresenterEvent(Events.DATA_SET_COLLAPSED, Pair(posOldExpanded+1, itemOld.items.size))

                // Example: the group at 2 is expanded with 3 children and the click is at 7. After
                // rows 3 to 5 are removed, the clicked group sits at 4.
                if (position > posOldExpanded) {
                    // if selected elem was after the prev opened elem, compensate
                    position -= itemOld.items.size
                }
            }

            // The item at the adjusted position is expanded only if it is a collapsed group; its
            // children are inserted after it and reported as (position + 1, count).
            val itemSelected = getItemAt(position)
            if (posOldExpanded != position) {
                if (itemSelected is CallLogGroupItem && !itemSelected.isExpanded) {
                    itemSelected.isExpanded = true
                    firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, position)
                    mGroupedList.addAll(position+1, itemSelected.items)
                    firePresenterEvent(Events.DATA_SET_EXPANDED, Pair(position+1, itemSelected.items.size))
                }
            }
        }
    }

    /**
     * Clears the old selection and marks the new one, refreshing both rows. If the new position
     * has no group, the method returns before showing details. Selecting the current position
     * again skips straight to the details.
     */
    private fun setSelectedGroup(position: Int) {
        val oldPosition = getSelectedPosition()
        if (oldPosition != position) {
            val selectedOldGroupItem: CallLogGroupItem? = getGroupItemAt(oldPosition)
            if (selectedOldGroupItem != null) {
                selectedOldGroupItem.isSelected = false
                firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, oldPosition)
            }

            val selectedNewGroupItem: CallLogGroupItem? = getGroupItemAt(position)
            selectedNewGroupItem?: return

            selectedNewGroupItem.isSelected = true
            firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, position)
        }

        goToDetails(position)
    }

    /**
     * Sends the group's entityId and the current filter type, so the details screen can load that
     * group.
     */
    private fun goToDetails(position: Int) {
        val groupItem = getGroupItemAt(position)
        if (groupItem != null) {
            val entityId = groupItem.entityId
            val extras = Bundle(1).apply {
                putLong("KEY_CALL_LOG_DETAILS_GROUP_ID", entityId)
                putSerializable("FILTER_TYPE", filterType)
            }
            firePresenterEvent(Events.SHOW_CALL_LOG_DETAILS, extras)
        }
    }

    /**
     * Returns null when there is no group and Unit after a call attempt. The call uses the group's
     * contact number, display name and account id.
     */
    private fun callNumber(item: CallLogGroupItem?, callAction: CallAction): Unit? {
        item?: return null

        val linkTo = item.numberForContacts
        val accountId = item.accountId
        val remoteName = item.displayName
        callNumber(linkTo, remoteName, accountId, callAction)
        return Unit
    }

    /**
     * Rejects numbers that are neither a valid user name nor a valid phone number. A missing
     * account sends an empty nickname.
     */
    private fun callNumber(number: String, remoteName: String?, accountId: Int, callAction: CallAction) {

        if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)) {
            firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tDialNumberIncorrect1))
            return
        }

        val account = accounts.getAccount(accountId)
        val accountNickname = account?.nickname ?: ""
        // The when covers every CallAction, so result is always the Boolean returned by the chosen
        // PhoneController call.
        val result = when (callAction) {
            CallAction.AudioCall -> {
                phoneCtrl.call(number, accountNickname, remoteName, CallData.ECallType.Generic)
            }
            CallAction.VideoCall -> {
                phoneCtrl.callVideo(number, accountNickname, remoteName)
            }
            CallAction.PrefixCall -> {
                phoneCtrl.prefixCall(number, accountNickname, remoteName)
            }
        }

        // On failure the controller's last error is shown if there is one; otherwise the failure
        // goes unreported.
        if (!result) {
            val error = phoneCtrl.getLastError()
            if (error != null) {
                firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, error.description)
            }
        }
    }

    companion object {

        private const val TAG = "CallLogListPresenter"
        /**
         * Sets how many call types a group collects in buildGroupedList; each group keeps at most
         * this many.
         */
        private const val MAX_CALL_TYPE_ICONS = 4
    }
}
