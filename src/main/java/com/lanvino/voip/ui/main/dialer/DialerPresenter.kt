/*
 * Turns dialpad actions into new calls, added calls, transfers, voicemail calls and grab-call
 * requests through the phone controller, and reports each outcome to the view by firing Events.
 * Every collaborator is read from the shared graph object on each access, so nothing is cached
 * between calls. onSubscribe attaches two account observers that make the view refresh its dial
 * button, account info and voicemail icon; onUnsubscribe must detach them again. A dial goes from
 * dial(number), which picks an account by dial plan, to dial(number, account), which runs the
 * do-not-disturb check and then chooses between transfer, add-call and new call, each of which
 * validates the number first. Picking an account takes two calls: getAccountSelectData stores a
 * pending dial and finishAccountSelection uses it up.
 */
package com.lanvino.voip.ui.main.dialer

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.support.annotation.MainThread
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.KeyEvent
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.dataprovider.T9DataProvider
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.device.Device
import com.lanvino.common.util.phone.PhoneNumberUtils
import com.lanvino.common.util.t9.T9ListItem
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen

/**
 * Open so that subclasses can override vMStatus, dial(String), getLastCalled and
 * fireToUnknowError; context, getString and firePresenterEvent are used unqualified and are not
 * declared in this class.
 */
open class DialerPresenter : AbstractPresenter() {


    /**
     * List of possible values for updating the view from presenter
     */
    enum class Events : IPresenterEventTypeEnum {
        REFRESH_VOICE_MAIL_ICON,
        REFRESH_DIAL_BUTTON,
        REFRESH_ACCOUNT_INFO,
        /**
         * Fired with a String payload: an empty string clears the number field once a dial starts,
         * and a non-empty one puts a number into it (redial, voicemail number).
         */
        REFRESH_NUMBER_TO_DIAL,
        /**
         * Fired with a two-element array: the title first, then the message text.
         */
        SHOW_NOTIFICATION,
        /**
         * Fired with a single message string, not a title and message pair.
         */
        SHOW_MESSAGE,
        /**
         * Fired after a call, added call or transfer has been requested successfully, and after a
         * voicemail call.
         */
        DIAL_FINISHED,
        /**
         * Fired whenever the T9 provider reports a load, whether or not it found any results.
         */
        DATA_LOADED,
        /**
         * Fired by cleanup even when no provider had been created.
         */
        DATA_CLEARED,
        /**
         * For ZTE devices: asks to show the "do not disturb" access granting dialog
         *
         * @see .checkDnDPermissionsRequired
         */
        SHOW_DND_DIALOG
    }

    /**
     * State of VoiceMail button
     */
    enum class EVMStatus {
        /**
         * Not visible
         */
        Hidden,
        /**
         * Default state
         */
        VoiceMail,
        /**
         * GrabCall icon
         */
        GrabCall,
        /**
         * Local QuickStart menu
         */
        QuickStartMenu
    }

    /**
     * These getters read the graph on every access, so a replaced graph member is picked up the
     * next time the property is read.
     */
    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings
    /**
     * Nullable, yet most methods dereference it with !!, so they throw when the graph has no
     * accounts; redial is the only method that uses a safe call instead.
     */
    private val accounts: IAccounts?
        get() = BriaGraph.accounts
    private val networkModule: NetworkModule
        get() = BriaGraph.networkModule
    private val collaborationController: CollaborationController
        get() = BriaGraph.collaborationController
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl
    private val audioManager: AudioManager?
        get() = BriaGraph.systemServices.audioManager
    private val contactsDB: ContactsDB
        get() = BriaGraph.contactsDB

    /**
     * first is true when the chosen account should place the call and false when it should just
     * become primary; second is the number. Set by getAccountSelectData and cleared by
     * finishAccountSelection.
     */
    private var mPendingDial: Pair<Boolean, String>? = null
    /**
     * Created lazily by quickSearchDataProvider and dropped by cleanup.
     */
    private var mDataProvider: T9DataProvider? = null
    /**
     * Set by cleanup and reset by the first read of isCleaned.
     */
    private var mCleaned: Boolean = false

    /**
     * true if we checked "Do Not Disturb" permissions required by ZTE manufacturer and asked
     * for permissions, no need to do it again and again (see checkDnDPermissionsRequired)
     */
    private var mCheckDndPermissionsAsked: Boolean = false
    /**
     * The same instance is handed to attachWeakListener each time a provider is created; it
     * forwards load completion as DATA_LOADED and ignores the empty flag.
     */
    private val mDataProviderListener = object : IFilterableDataProvider.DataProviderListener {
        override fun onDataLoaded(isEmpty: Boolean) {
            firePresenterEvent(Events.DATA_LOADED)
        }

        // Nothing is fired while loading, so the view hears only about finished loads.
        override fun onDataLoading() {}
    }

    /**
     * Are we in DTMF mode now?
     */
    var isDtmfMode: Boolean = false
        get() = field
        set(currentDtmfMode) {
            field = currentDtmfMode
        }

    /**
     * Any channel change on any account refreshes all three account-dependent views; overall state
     * changes are ignored here.
     */
    private val mAccountStateObserver = object : IAccountsStateObserver {
        override fun onChannelStateChanged(
                account: Account,
                channel: AbstractRegistrationManager.RegistrationChannelId,
                state: IRegistrationChannelState) {
            firePresenterEvent(Events.REFRESH_DIAL_BUTTON)
            firePresenterEvent(Events.REFRESH_ACCOUNT_INFO)
            firePresenterEvent(Events.REFRESH_VOICE_MAIL_ICON)
        }

        override fun onStateChanged(account: Account, state: ERegistrationState) {}
    }
    /**
     * Adding, removing or editing accounts triggers the same three refreshes as a channel change.
     */
    private val mAccountsChangeObserver: IAccountsChangeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(info: AccountsChangeInfo) {
            firePresenterEvent(Events.REFRESH_DIAL_BUTTON)
            firePresenterEvent(Events.REFRESH_ACCOUNT_INFO)
            firePresenterEvent(Events.REFRESH_VOICE_MAIL_ICON)
        }
    }

    /**
     * Read through Settings.get(context) rather than the settings property used elsewhere.
     */
    val accountBalanceTimeInterval: Int
        get() = Settings.get(context).getInt(ESetting.AccountBalanceTimeInterval)

    val primaryAccount: Account?
        get() = accounts!!.getPrimaryAccount()

    /**
     * Builds a new AccountInfo on every read; the view should read it once per
     * REFRESH_ACCOUNT_INFO.
     */
    val accountInfo: AccountInfo
        get() {
            val info = AccountInfo()

            val primaryAccount = accounts!!.getPrimaryAccount()

            if (primaryAccount == null) {
                info.accountName = ""
                // With no primary account, the text tells apart "no SIP accounts at all" from "SIP
                // accounts exist but none is primary".
                if (accounts!!.getAccounts(AccountsFilter.SIP).isEmpty()) {
                    info.accountStatus = getString(R.string.tNoActiveAccount)
                } else {
                    info.accountStatus = getString(R.string.tPrimaryAccountDisabled)
                }
                info.accountStatusIconResId = R.drawable.account_status_disabled
            } else {
                info.accountName = primaryAccount.getStr(EAccountSetting.AccountName)
                // getSipState counts tunnel-enabled accounts as Registered whatever their real SIP
                // channel state is.
                val sipState = getSipState(primaryAccount)
                val pushState = getPushState(primaryAccount)
                when (sipState) {
                    ERegistrationState.Unregistering, ERegistrationState.Unregistered -> {
                        info.accountStatusIconResId = R.drawable.account_status_disabled
                        info.accountStatus = getString(R.string.tPrimaryAccountDisabled)
                    }
                    ERegistrationState.Registering -> {
                        info.accountStatusIconResId = R.drawable.account_status_trying_to_register
                        info.accountStatus = getString(R.string.tPrimaryAccountTryingToRegister)
                    }
                    // Outbound-only keeps the outgoing icon, but the text is upgraded when any
                    // active SIP account is fully registered; for example, an outbound-only
                    // primary plus a registered secondary gives the outgoing icon with the
                    // "registered" text.
                    ERegistrationState.Registered -> if (primaryAccount.getChannelState(ERegistrationChannel.Sip) === ESipRegistrationState
                                    .RegisteredOutboundOnly) {
                        info.accountStatusIconResId = R.drawable.account_status_registred_outgoing
                        info.accountStatus = getString(R.string.tPrimaryAccountRegisteredOutbound)
                        for (a in accounts!!.getAccounts(AccountsFilter.ACTIVE_SIP)) {
                            if (a.getChannelState(ERegistrationChannel.Sip) === ESipRegistrationState.Registered) {
                                info.accountStatus = getString(R.string.tPrimaryAccountRegistered)
                                break
                            }
                        }
                    } else {
                        info.accountStatusIconResId = R.drawable.account_status_registred
                        info.accountStatus = getString(R.string.tPrimaryAccountRegistered)
                    }
                    ERegistrationState.RegistrationFailed -> {
                        info.accountStatusIconResId = R.drawable.account_status_registration_failed
                        info.accountStatus = getString(R.string.tPrimaryAccountRegistrationFailed)
                    }
                    else -> {
                    }
                }
                if (TextUtils.isEmpty(settings.getStr(ESetting.PushServerUrl))) {
                    info.accountPushIconResId = R.drawable.transparent
                }
                when {
                    // For an enabled account with push turned on, only a failed push channel shows
                    // the error icon; every other push state, Unregistered included, shows the
                    // registered push icon.
                    primaryAccount.isEnabled()
                            && primaryAccount.getBool(EAccountSetting.UsePushNotifications) -> info.accountPushIconResId = if (pushState === ERegistrationState.RegistrationFailed) {
                        R.drawable.account_status_error_push
                    } else {
                        R.drawable.account_status_registred_push
                    }
                    // Account or its push notifications are disabled.
                    else -> info.accountPushIconResId = R.drawable.account_status_disabled_push
                }
            }

            // Selection needs more than one account overall and more than one enabled SIP account;
            // three accounts with only one enabled SIP account give false.
            info.isAccountSelectionPossible = false
            if (accounts!!.getAccounts().size > 1) {
                val enabledSipAccounts = accounts!!.getAccounts(AccountsFilter.ENABLED_SIP)
                if (enabledSipAccounts.size > 1) {
                    info.isAccountSelectionPossible = true
                }
            }

            return info
        }

    val isTransfer: Boolean
        get() = phoneCtrl.isAboutToTransfer()

    open val vMStatus: EVMStatus
        get() {
            // Checked in order of precedence: hidden button, then grab call (it needs both
            // settings), then the collaboration quick-start menu, and otherwise voicemail.
            var status = EVMStatus.VoiceMail
            if (settings.getBool(ESetting.FeatureHideVoiceMailButton)) {
                status = EVMStatus.Hidden
            } else if (settings.getBool(ESetting.GrabCallShowOnDialpad) && settings.getBool(ESetting.GrabCallEnabled)) {
                status = EVMStatus.GrabCall
            } else if (collaborationController.isCollabAvailable) {
                status = EVMStatus.QuickStartMenu
                if (QuickStartDataProvider(context, networkModule, collaborationController, phoneCtrl).getItemsCount() > 1) {
                    status = EVMStatus.QuickStartMenu
                }
            } else if (QuickStartDataProvider(context, networkModule, collaborationController, phoneCtrl).getItemsCount() > 1) {
                status = EVMStatus.QuickStartMenu
            }
            return status
        }

    /**
     * The colour is stored in settings as a string and decoded on every read.
     */
    val backgroundColor: Int
        get() = Coloring.decodeColor(settings.getStr(ESetting.ColorPhoneNumberBackground))

    /**
     * Returns the same provider on each call until cleanup drops it, after which the next call
     * builds a new one and attaches the listener again.
     */
    val quickSearchDataProvider: IFilterableDataProvider<T9ListItem>
        get() {
            if (mDataProvider == null) {
                mDataProvider = T9DataProvider(context, contactsDB)
                mDataProvider!!.attachWeakListener(mDataProviderListener)
            }
            return mDataProvider!!
        }

    /**
     * Reading this resets the flag, so it reports true at most once per cleanup that released a
     * provider.
     */
    val isCleaned: Boolean
        get() {
            val res = mCleaned
            mCleaned = false
            return res
        }

    /**
     * False only when a provider exists, its query is non-empty and it found nothing; with no
     * provider yet it reports true.
     */
    val isQuickSearchDataPresent: Boolean
        get() {
            val provider = mDataProvider
            return provider == null || !provider.isEmpty() || provider.getSearchQuery().isNullOrEmpty()
        }

    /**
     * Observers are attached on the main thread and must be paired with onUnsubscribe, or account
     * events would keep firing into a presenter that is no longer subscribed.
     */
    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()
        accounts!!.attachChangeObserver(mAccountsChangeObserver)
        accounts!!.attachStateObserver(mAccountStateObserver)
    }

    @MainThread
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        accounts!!.detachStateObserver(mAccountStateObserver)
        accounts!!.detachChangeObserver(mAccountsChangeObserver)
    }

    /**
     * The transfer flag lives in the phone controller, so it outlives this presenter; dial reads
     * it back through isTransfer.
     */
    fun setTransfer() {
        phoneCtrl.setAboutToTransfer(true)
    }

    fun setDial() {
        phoneCtrl.setAboutToTransfer(false)
    }

    /**
     * True when at least one account is SIP-registered according to getSipState, so a
     * tunnel-enabled account always counts.
     */
    fun canDial(): Boolean {
        val registeredAccounts = accounts!!.getAccounts(object : IAccountsFilter {
            override fun pass(account: Account): Boolean {
                val sipState = getSipState(account)
                return sipState == ERegistrationState.Registered
            }
        })
        return !registeredAccounts.isEmpty()
    }

    private fun getSipState(account: Account): ERegistrationState {
        if (account.isStrettoTunnelAccountEnabled()) {
            // Accounts using the tunnel are always reported as registered
            return ERegistrationState.Registered
        }
        // Every other account reports the state of its SIP channel.
        return account.getChannelState(ERegistrationChannel.Sip).getState()
    }

    /**
     * PublicPush is preferred over LegacyPush; an account with neither channel is treated as
     * Unregistered.
     */
    private fun getPushState(account: Account): ERegistrationState {
        return when {
            account.channelExists(ERegistrationChannel.PublicPush) -> account.getChannelState(ERegistrationChannel.PublicPush).getState()
            account.channelExists(ERegistrationChannel.LegacyPush) -> account.getChannelState(ERegistrationChannel.LegacyPush).getState()
            else -> ERegistrationState.Unregistered
        }
    }

    /**
     * When dialing with the selected account, active SIP accounts are listed with none preselected
     * (ID -1); otherwise enabled SIP accounts are listed with the primary preselected. In both
     * cases the request is remembered for finishAccountSelection.
     */
    fun getAccountSelectData(dialWithSelected: Boolean, numberToDial: String): Bundle {
        var account: Account? = null
        if (!dialWithSelected) {
            account = accounts!!.getPrimaryAccount()
        }
        val args = Bundle(2)
        args.putInt("ACCOUNT_FILTER", if (!dialWithSelected) AccountSelectScreen.FILTER_SIP_ENABLED else AccountSelectScreen.FILTER_SIP_ACTIVE)
        args.putInt("ACCOUNT_ID", if (account != null) account.getId() else -1)
        args.putBoolean("SHOW_BADGE_INFO", true)

        mPendingDial = Pair<Boolean, String>(dialWithSelected, numberToDial)

        return args
    }

    /**
     * An unknown account ID or a missing pending request does nothing, but the pending request is
     * cleared either way, so a second call has no effect.
     */
    fun finishAccountSelection(accountId: Int) {
        val account = accounts!!.getAccount(accountId)
        if (account != null && mPendingDial != null) {
            if (mPendingDial!!.first) {
                dial(mPendingDial!!.second, account)
            } else {
                accounts!!.setPrimaryAccount(account)
            }
        }
        mPendingDial = null
    }

    /**
     * False when there is at most one active SIP account or when the accounts GUI element is
     * hidden.
     */
    fun canChooseDialOutAccount(): Boolean {
        val guiVisibilityAccounts = ClientConfig.get().getGuiVisibility(EGuiElement.Accounts)

        return !(accounts!!.getAccounts(AccountsFilter.ACTIVE_SIP).size <= 1
                || guiVisibilityAccounts == EGuiVisibility.Hidden)
    }

    fun disableNativeKeyboardOnDialpad(): Boolean =
            settings.getBool(ESetting.DisableNativeKeyboardOnDialpad)

    fun disableEditMenuOnDialpad(): Boolean =
            settings.getBool(ESetting.DisableEditMenuOnDialpad)

    fun phoneNumberFormatting(): Boolean =
            settings.getBool(ESetting.FeaturePhoneNumberFormatting)

    fun hideInitialCursorOnDialpad(): Boolean =
            settings.getBool(ESetting.HideInitialCursorOnDialpad)


    /**
     * Falls back to the primary account and the unchanged number when no dial plan matches.
     */
    open fun dial(numberToDial: String) {
        var aNumber = numberToDial

        var defaultAccount = accounts!!.getPrimaryAccount()
        /**
         * The first enabled SIP account whose dial plan applies to this number transforms it
         * and is used for dialing.
         */
        val sipAccountsWithDialPlanForSend = accounts!!.getAccounts(object : IAccountsFilter {
            override fun pass(account: Account): Boolean {
                return (account.getType() == EAccountType.Sip
                        && !TextUtils.isEmpty(account.getStr(EAccountSetting.ProvisioningDialPlan))
                        && account.isEnabled)
            }
        })

        // Accounts are tried in list order and the first plan that yields a value wins; its
        // transformed number replaces the typed one and its account replaces the primary.
        for (sipAccountWithDialPlanForSend in sipAccountsWithDialPlanForSend) {
            val dialPlan = ProvisioningDialPlan(sipAccountWithDialPlanForSend.getStr(EAccountSetting.ProvisioningDialPlan))
            val dialPlanResult = dialPlan.apply(aNumber)
            if (dialPlanResult.hasValue) {
                aNumber = dialPlanResult.value!!.number
                Log.d(TAG, "dialPlan: number to dial: " + dialPlanResult.value!!.number
                        + " with sip acc " + sipAccountWithDialPlanForSend.getNickname())
                defaultAccount = sipAccountWithDialPlanForSend
                break
            }
        }

        dial(aNumber, defaultAccount)
    }

    /**
     * Valid only for ZTE manufacturer, see
     *
     * @see .SHOW_DND_DIALOG
     */
    private fun checkDnDPermissionsRequired(): Boolean {
        val device = Utils.getDevice(context)
        if (device.getManufacturer() === Device.EManufacturer.ZTE) {
            // check "do not disturb" policy access
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (notificationManager.isNotificationPolicyAccessGranted) {
                    return false
                } else if (mCheckDndPermissionsAsked) {
                    return false
                } else if (!settings.getBool(ESetting.DoNotDisturbDialogShow)) {
                    firePresenterEvent(Events.SHOW_DND_DIALOG)
                    mCheckDndPermissionsAsked = true
                    return true
                }
            }
        }

        return false
    }

    fun dial(numberToDial: String, account: Account?) {
        // A true result means the dialog is shown and the number is dropped; the user has to dial
        // again.
        if (checkDnDPermissionsRequired()) // DND dialog is shown instead of dialing
            return

        // Transfer mode wins over everything else and is left on when the transfer fails, so the
        // next dial tries a transfer again. Otherwise any existing call turns the dial into an
        // added call.
        if (isTransfer) {
            if (processTransfer(numberToDial, account)) {
                phoneCtrl.setAboutToTransfer(false)
            }
        } else if (phoneCtrl.getCallCount() > 0) {
            processAddCall(numberToDial, account)
        } else {
            processDial(numberToDial, account, false)
        }
    }

    /**
     * redial reads the last number through this method, so an override changes what redial shows.
     */
    open fun getLastCalled(): String {
        return phoneCtrl.getLastCalled()
    }

    /**
     * Send DTMF from Android numpad while in call.
     *
     * @param keycode from KeyEvent*
     */
    fun sendDtmf(keycode: Int) {
        // The key is mapped to a keypad string resource and that text is sent to the calls API; an
        // unknown keycode throws in debug mode and is only logged otherwise.
        val dtmfSymbolId: Int
        when (keycode) {
            KeyEvent.KEYCODE_1 -> dtmfSymbolId = R.string.tKeypad1
            KeyEvent.KEYCODE_2 -> dtmfSymbolId = R.string.tKeypad2
            KeyEvent.KEYCODE_3 -> dtmfSymbolId = R.string.tKeypad3
            KeyEvent.KEYCODE_4 -> dtmfSymbolId = R.string.tKeypad4
            KeyEvent.KEYCODE_5 -> dtmfSymbolId = R.string.tKeypad5
            KeyEvent.KEYCODE_6 -> dtmfSymbolId = R.string.tKeypad6
            KeyEvent.KEYCODE_7 -> dtmfSymbolId = R.string.tKeypad7
            KeyEvent.KEYCODE_8 -> dtmfSymbolId = R.string.tKeypad8
            KeyEvent.KEYCODE_9 -> dtmfSymbolId = R.string.tKeypad9
            KeyEvent.KEYCODE_0 -> dtmfSymbolId = R.string.tKeypad0
            KeyEvent.KEYCODE_POUND -> dtmfSymbolId = R.string.tKeypadHash
            KeyEvent.KEYCODE_STAR -> dtmfSymbolId = R.string.tKeypadAstx
            else -> {
                val config = ClientConfig.get()
                if (config.isDebugMode) {
                    throw IllegalArgumentException("Unknown DTMF keycode: $keycode")
                } else {
                    com.lanvino.common.util.Log.e(TAG, "sendDtmf: Wrong keycode $keycode")
                    return
                }
            }
        }

        phoneCtrl.getCallsApi().sendDtmf(getString(dtmfSymbolId))
    }

    private fun processDial(numberToDial: String, account: Account?, isPrefixCall: Boolean) {
        // An empty number does not place a call; redial fills the field with the last called
        // number instead.
        if (TextUtils.isEmpty(numberToDial)) {
            // redial
            redial()
        } else {
            // Normalised according to the formatting and strip-dash settings before it is
            // validated.
            var dialNumber = PhoneNumberUtils.getCompletelyGoodPhoneNumber(numberToDial,
                    settings.getBool(ESetting.FeaturePhoneNumberFormatting),
                    settings.getBool(ESetting.StripDash))

            // Accepted when it passes either the user-name check or the phone-number check.
            if (!Validator.isValidUserName(dialNumber) && !Validator.isValidPhoneNumber(dialNumber)) {
                firePresenterEvent(Events.SHOW_NOTIFICATION,
                        arrayOf(getString(R.string.tWarning),
                                Html.fromHtml(getString(R.string.tDialNumberIncorrect1)).toString()))
            } else {
                // The field is cleared before the call is attempted, so it stays empty even when
                // the call fails.
                firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "")

                // perform dial
                val success: Boolean
                // dial always passes false here, so prefixCall is only reached through other
                // callers of this method.
                if (isPrefixCall) {
                    success = phoneCtrl.prefixCall(dialNumber,
                            if (account != null) account.getNickname() else "",
                            null)
                } else {
                    success = phoneCtrl.call(dialNumber,
                            if (account != null) account.getNickname() else "",
                            "", CallData.ECallType.Generic)
                }
                if (!success) {
                    fireToUnknowError()
                }

                // success
                if (success) {
                    firePresenterEvent(Events.DIAL_FINISHED)
                }
            }
        }
    }

    /**
     * Shows the phone controller's last error description under the application name, or a generic
     * unknown-error text when there is none.
     */
    protected open fun fireToUnknowError() {
        val error = phoneCtrl.getLastError()
        firePresenterEvent(Events.SHOW_NOTIFICATION,
                arrayOf(Utils.Build.getApplicationName(context),
                        if (error != null) error.getDescription() else getString(R.string.tUnknownError)))
    }

    /**
     * Works like processDial, but a failure shows a single add-call error message instead of the
     * controller's last error.
     */
    private fun processAddCall(numberToDial: String, account: Account?) {
        if (TextUtils.isEmpty(numberToDial)) {
            // redial
            redial()
        } else {
            val dialNumber = PhoneNumberUtils.getCompletelyGoodPhoneNumber(numberToDial,
                    settings.getBool(ESetting.FeaturePhoneNumberFormatting),
                    settings.getBool(ESetting.StripDash))

            if (!Validator.isValidUserName(dialNumber) && !Validator.isValidPhoneNumber(dialNumber)) {
                firePresenterEvent(Events.SHOW_NOTIFICATION,
                        arrayOf(getString(R.string.tWarning),
                                Html.fromHtml(getString(R.string.tDialNumberIncorrect1)).toString()))
            } else {
                firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "")

                // perform dial
                val success = phoneCtrl.call(dialNumber,
                        if (account == null) "" else account.getNickname(),
                        "", CallData.ECallType.Generic)
                if (!success) {
                    firePresenterEvent(Events.SHOW_MESSAGE,
                            getString(R.string.msgAddCallErrorBasic))
                }

                // success
                if (success) {
                    firePresenterEvent(Events.DIAL_FINISHED)
                }
            }
        }
    }

    /**
     * Returns true only once a transfer has been requested, which lets dial clear transfer mode;
     * with no active call it returns false without telling the user.
     */
    private fun processTransfer(numberToDial: String, account: Account?): Boolean {

        val activeCall = phoneCtrl.getActiveCall()
        if (activeCall == null) {
            return false
        }

        // An empty number is accepted only when there are other calls; with at most one call it is
        // rejected with a transfer error.
        if (phoneCtrl.getCallCount() <= 1 && TextUtils.isEmpty(numberToDial)) {
            // no calls to transfer to
            firePresenterEvent(Events.SHOW_MESSAGE,
                    getString(R.string.msgTransferError))
            return false
        }

        val dialNumber = PhoneNumberUtils.getCompletelyGoodPhoneNumber(numberToDial,
                settings.getBool(ESetting.FeaturePhoneNumberFormatting),
                settings.getBool(ESetting.StripDash))

        if (!Validator.isValidUserName(dialNumber) && !Validator.isValidPhoneNumber(dialNumber)) {
            firePresenterEvent(Events.SHOW_NOTIFICATION,
                    arrayOf(getString(R.string.tWarning),
                            Html.fromHtml(getString(R.string.tDialNumberIncorrect1)).toString()))
            return false
        } else {
            // The transfer ability of the active call is checked only after the number has passed
            // validation.
            if (!activeCall.isTransferPossible) {
                firePresenterEvent(Events.SHOW_MESSAGE,
                        getString(R.string.tPhoneTabTransferNotPossible))
                return false
            } else {
                firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "")

                // perform transfer
                phoneCtrl.transfer(
                        activeCall.getCallId(), dialNumber,
                        if (account != null) account.getNickname() else "",
                        false)

                // Success is reported as soon as the transfer is requested.
                firePresenterEvent(Events.SHOW_MESSAGE,
                        getString(R.string.tPhoneTabTransferringTo) + " " + dialNumber)

                // success
                firePresenterEvent(Events.DIAL_FINISHED)
                return true
            }
        }
    }

    /**
     * Puts the last called number into the dialer, without the "sip:" scheme, URI parameters
     * and, unless the domain is to be shown, the primary account's own domain.
     */
    protected fun redial() {
        // redial
        var lastCalledUri = getLastCalled()

        // Example: "sip:100@d1:5060;x=y" loses the scheme to become "100@d1:5060;x=y", then its
        // parameters to become "100@d1:5060"; if the primary account domain is "d1" and
        // ShowUriDomain is off, only "100" is shown.
        if (!lastCalledUri.isEmpty()) {
            if (lastCalledUri.startsWith("sip:")) {
                lastCalledUri = lastCalledUri.substring(4)
            }
            var index = lastCalledUri.indexOf(";")
            // Cut only when index > 0, so a string that starts with ";" keeps its text.
            if (index > 0) {
                lastCalledUri = lastCalledUri.substring(0, index)
            }

            var hasDomain = false
            if (!settings.getBool(ESetting.ShowUriDomain) && lastCalledUri.indexOf('@') != -1) {
                // Check if the @domain is ours.

                val primaryAccount = accounts?.getPrimaryAccount()
                if (primaryAccount != null) {
                    val accountDomain = primaryAccount.getStr(EAccountSetting.Domain)
                    var parts: List<String>? = lastCalledUri.split("@".toRegex()).dropLastWhile { it.isEmpty() }
                    // Trailing empty parts are dropped, so "100@" splits to one part, its domain
                    // falls back to the account domain, and the result is "100".
                    var domain = if (parts!!.size > 1) parts[1] else accountDomain
                    if (domain == accountDomain) {
                        hasDomain = true
                    } else {
                        // A domain with a port, such as "d1:5060", is compared on its host part
                        // alone.
                        if (domain.contains(":")) {
                            // 0="domain", 1="port"
                            parts = domain.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                            if (!parts!!.isEmpty() && parts[0] == accountDomain) {
                                hasDomain = true
                            }
                        }
                    }
                }

                if (hasDomain) {
                    lastCalledUri = lastCalledUri.split("@".toRegex()).dropLastWhile { it.isEmpty() }[0]
                }
            }

            // Saved in the phone controller as well as sent to the view, so the number is still
            // there after the view is rebuilt.
            phoneCtrl.setSavedDialerNumber(lastCalledUri)
            firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, lastCalledUri)
        }
    }

    fun processVoiceMail() {
        val primaryAccount = accounts!!.getPrimaryAccount()
        // With no primary account the number is empty and the no-voicemail-number alert is shown.
        var numberToDial = if (primaryAccount != null) phoneCtrl.getVoiceMailNumber(primaryAccount.getNickname()) else ""
        if (!TextUtils.isEmpty(numberToDial)) {
            // With one-click voicemail on, callVoiceMail dials at once; otherwise the number is
            // only put into the dialer field.
            if (settings.getBool(ESetting.FeatureOneClickVMKeypadButton)) {
                // directly call voice mail when setting enabled
                callVoiceMail()
            } else {
                firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, numberToDial)
            }
        } else {
            // Show alert to inform user that there is no VM number
            val msg = getString(R.string.msgVMNumberNotPresent)
            val title = getString(R.string.msgVMNumberNotPresentTitle)
            firePresenterEvent(Events.SHOW_NOTIFICATION, arrayOf(title, msg))
        }
    }

    private fun playDTMF(tone: Int, durationMs: Int) {
        val audioManager = this.audioManager
        if (audioManager != null) {
            // The tone plays only when keypad tones are enabled and the ringer is in normal mode;
            // it is skipped silently when there is no audio manager.
            if (settings.getBool(ESetting.PlayKeypadTone) && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                phoneCtrl.playDtmf(tone)
            }
        }
    }

    /**
     * Plays the keypad tone of the pressed button.
     *
     * @param keycode keycode of dtmf button pressed (from KeyEvent class)
     */
    fun playPressedButtonSound(keycode: Int) {
        // Keys that getDtmfCode does not map give 24, which is still passed on to playDTMF.
        playDTMF(getDtmfCode(keycode), -1)
    }

    fun callVoiceMail() {

        val primaryAccount = accounts!!.getPrimaryAccount()
        // Nothing happens, not even an event, when there is no primary account.
        if (primaryAccount != null) {
            phoneCtrl.callVoiceMail(primaryAccount.getNickname())
            firePresenterEvent(Events.DIAL_FINISHED)
        }
    }

    fun grabCall() {
        val primaryAccount = accounts!!.getPrimaryAccount()
        // Uses an empty nickname when there is no primary account; a non-null result is an error
        // text and is shown as a notification.
        val err = phoneCtrl.pushToVoIP(if (primaryAccount == null) "" else primaryAccount.getNickname())
        if (err != null) {
            firePresenterEvent(Events.SHOW_NOTIFICATION,
                    arrayOf(getString(R.string.tPushToVoIPItem),
                            err))
        }
    }

    fun longPressOneForVoicemail(): Boolean =
            settings.getBool(ESetting.LongPressOneForVoicemail)

    /**
     * Releases the provider and marks the cleanup for isCleaned, so the next
     * quickSearchDataProvider read builds a fresh one.
     */
    fun cleanup() {
        if (mDataProvider != null) {
            mDataProvider!!.clean()
            mDataProvider = null
            mCleaned = true
        }
        firePresenterEvent(Events.DATA_CLEARED)
    }

    companion object {
        private var TAG = "DialerPresenter"

        /**
         * Maps a keypad keycode to its DTMF tone code.
         *
         * @param eventKeycode keycode of dtmf button pressed (from KeyEvent class)
         * @return DTMF tone code
         */
        private fun getDtmfCode(eventKeycode: Int): Int {
            // The digit keys map to their own values, star to 10 and pound to 11.
            when (eventKeycode) {
                KeyEvent.KEYCODE_0 -> return 0
                KeyEvent.KEYCODE_1 -> return 1
                KeyEvent.KEYCODE_2 -> return 2
                KeyEvent.KEYCODE_3 -> return 3
                KeyEvent.KEYCODE_4 -> return 4
                KeyEvent.KEYCODE_5 -> return 5
                KeyEvent.KEYCODE_6 -> return 6
                KeyEvent.KEYCODE_7 -> return 7
                KeyEvent.KEYCODE_8 -> return 8
                KeyEvent.KEYCODE_9 -> return 9

                KeyEvent.KEYCODE_POUND -> return 11
                KeyEvent.KEYCODE_STAR -> return 10
                else -> return 24
            }
        }
    }

}
