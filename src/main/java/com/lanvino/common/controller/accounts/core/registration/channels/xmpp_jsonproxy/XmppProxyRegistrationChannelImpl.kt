/*
 * Registers an account as an XMPP account created through the SDK's JSON API proxy on the cloud
 * phone from CloudServicesManager, using EXmppProxyRegistrationState as a state machine.
 * registerAction checks settings and network and then connects to the cloud. Each later step sends
 * one cloud request and waits for its answer, going from account existence to roster, vCard and
 * final account status. SDK and cloud callbacks are wrapped as StateChange actions and put on
 * mRegistrationThread, and stateChangeAction acts on them only in the state that asked for them.
 * The cloud account handle is kept in accountData under XmppPushAccountHandle so later runs
 * reattach to the same cloud account.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ChannelUtils
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.decodeXmppAccountStatus
import com.lanvino.common.util.BrandedStrings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.dumpToString
import com.lanvino.common.xmpp.XmppAccountSdkObjects
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppVCardEventAggregator
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppAccountJsonApiProxy
import com.rendator.sdk.XmppApiRoster
import com.rendator.sdk.XmppApiVCard
import com.rendator.sdk.XmppRosterJsonProxy
import com.rendator.sdk.XmppVCardJsonProxy
import com.rendator.sdk.android.SipPhoneAndroid
import com.rendator.sdk.handler.XmppAccountHandler
import com.rendator.sdk.handler.XmppAccountJsonApiHandler
import com.rendator.sdk.handler.XmppRosterJsonHandler
import com.rendator.sdk.handler.XmppVCardJsonHandler
import com.rendator.sdk.pb.Xmpp
import com.rendator.sdk.pb.Xmpproster
import com.rendator.sdk.pb.Xmppvcard

import java.util.EnumSet

/**
 * Holds the SDK account proxy and its roster and vCard holder for one account. The state starts as
 * Unregistered, and every later change passes through setChannelState so that invalidating the SDK
 * objects stays tied to the state.
 */
class XmppProxyRegistrationChannelImpl(
        context: Context,
        sipPhoneAndroid: SipPhoneAndroid,
        accountData: AccountData,
        observer: IRegistrationChannelObserver,
        id: String,
        private val mSettings: ISettingsReader<ESetting>,
        private val mNetworkModule: NetworkModule,
        private val cloudServicesManager: CloudServicesManager,
        private val brandedStrings: BrandedStrings,
        private val xmppRosterEventAggregator: XmppRosterEventAggregator,
        private val xmppVCardEventAggregator: XmppVCardEventAggregator)
    : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {

    /**
     * Reads mAccountDataRef from the base class on every access, and the !! throws if that
     * reference yields null.
     */
    private val accountData: AccountData
        get() = mAccountDataRef.get()!!

    /**
     * Uses the same pattern as accountData: it is looked up on each use and throws if mContextRef
     * yields null.
     */
    private val context: Context
        get() = mContextRef.get()!!

    /**
     * Local proxy of the cloud-side account. It is null until ensureAccount creates or re-creates
     * it, and null again after deleteAction. ensureRoster and ensureVCard dereference it with !!,
     * which holds because ensureAccount sets it on both of its branches before moving to the
     * roster step.
     */
    private var mSdkAccount: XmppAccount? = null

    /**
     * Starts with an empty identifier and is replaced in createAction with one built from the
     * account identifier. getData exposes whichever instance is current at the time of the call.
     */
    private var xmppAccountSdkObjects: XmppAccountSdkObjects = XmppAccountSdkObjects("", xmppRosterEventAggregator, xmppVCardEventAggregator)


    /**
     * Adds the SDK account, which may still be null, and the SDK object holder to the base channel
     * data so callers of getData can reach the live proxies.
     */
    override fun getData(): Map<ERegistrationChannelData, Any?> {
        val channelData = super.getData()

        channelData.put(ERegistrationChannelData.SdkAccount, mSdkAccount)
        channelData.put(ERegistrationChannelData.XmppSdkObjects, xmppAccountSdkObjects)
        return channelData
    }

    override fun getChannel(): ERegistrationChannel =
        ERegistrationChannel.XmppProxy

    // EAccountSetting collections
    override fun getAccountSettings(): Set<EAccountSetting> =
        EnumSet.of(EAccountSetting.UserName, EAccountSetting.Domain, EAccountSetting.Password, EAccountSetting.VerifyTlsCert,
                EAccountSetting.OutProxy, EAccountSetting.XmppResource, EAccountSetting.XmppKeepalive, EAccountSetting.XmppKeepAliveUsePing,
                EAccountSetting.XmppPriority,
                EAccountSetting.IpVersionTypeWifi, EAccountSetting.IpVersionTypeMobile, EAccountSetting.Disable3gCallAcc, EAccountSetting.CertPublicKeysRequired, EAccountSetting.CertPublicKeysAccepted, EAccountSetting.UsePushNotifications)

    /**
     * Returns the shared companion set, so every instance reports the same global settings.
     */
    override fun getGlobalSettings(): Set<ESetting> =
        globalSettingsSet

    /**
     * Per-account SDK callbacks, attached to the proxy in ensureAccount and removed in
     * deleteAction. Only status changes feed the state machine; error and licensing error events
     * are only logged.
     */
    private val xmppAccountHandler = object : XmppAccountHandler.XmppAccountHandlerAdapter() {
        override fun onAccountStatusChangedEvent(xmppAccount: XmppAccount, msg: Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent) {
            AccountsLog.d(TAG, "onAccountStatusChangedEvent - " + msg.accountStatus + " " + msg + " " + msg.errorStatusCode + " handle = " + xmppAccount.handle())
            // The event is queued instead of handled inline, and stateChangeAction later routes it
            // to handleAccountStatus.
            mRegistrationThread.put(StateChange.AccountStatus(msg, RegistrationRequestContext(RegistrationRequestContext.Origin("SDKCallback"))))
        }

        override fun onError(account: XmppAccount, msg: Xmpp.XmppAccountEvents.XmppErrorEvent) {
            AccountsLog.e(TAG, "onError, " + dumpToString(msg))
        }

        override fun onLicensingError(account: XmppAccount, msg: Xmpp.XmppAccountEvents.XmppLicensingErrorEvent) {
            AccountsLog.e(TAG, "onLicensingError, " + dumpToString(msg))
        }
    }

    /**
     * Receives the cloud's answers to requestStateAllAccounts. The same event type answers two
     * different steps, and handleCloudAccountState decides from the current state whether it means
     * account existence or final status.
     */
    private val xmppAccountJsonApiHandler = object : XmppAccountJsonApiHandler {
        override fun onAccountStateEvent(connectionHandle: Int, msg: Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent) {
            AccountsLog.d(TAG, "onAccountStateEvent connectionHandle: $connectionHandle, stateEvent: ${dumpToString(msg)}")
            mRegistrationThread.put(StateChange.CloudAccountState(msg, RegistrationRequestContext(RegistrationRequestContext.Origin("SDKCallback"))))
        }
    }

    /**
     * Receives the answers to requestAllRosterState and queues them for ensureRoster.
     */
    private val xmppRosterJsonHandler = object : XmppRosterJsonHandler {
        override fun onRosterState(msg: Xmpproster.XmppRosterJsonEvents.XmppRosterStateEvent) {
            AccountsLog.d(TAG, dumpToString(msg))
            mRegistrationThread.put(StateChange.XmppRosterStateEvent(msg, RegistrationRequestContext(RegistrationRequestContext.Origin("SDKCallback"))))
        }

        // Roster item events are not acted on here. ensureRoster instead passes the items from the
        // roster state event to xmppAccountSdkObjects.
        override fun onRosterItems(msg: Xmpproster.XmppRosterJsonEvents.XmppRosterItemsEvent) {
        }
    }

    /**
     * Receives the answers to requestAllVCardState and queues them for ensureVCard.
     */
    private val xmppVCardJsonHandler = object : XmppVCardJsonHandler {
        override fun onVCardState(msg: Xmppvcard.XmppVCardJsonEvents.XmppVCardStateEvent) {
            AccountsLog.d(TAG, dumpToString(msg))
            mRegistrationThread.put(StateChange.XmppVCardStateEvent(msg, RegistrationRequestContext(RegistrationRequestContext.Origin("SDKCallback"))))
        }
    }

    /**
     * Attached in registerAction and detached when the channel settles as unregistered. Apart from
     * the handler setup in onConnected, its callbacks only queue StateChange actions.
     */
    private val cloudServicesObserver = object : CloudServicesManager.ICloudServicesObserver {

        // Every cloud call here dereferences cloudXmppPhone with !!, so it throws if the manager
        // reports a connection without a phone.
        override fun onConnected() {
            AccountsLog.d(TAG, "onConnected")
            val accountApiHandlers = XmppAccount.getXmppAccountJsonApiHandlers(cloudServicesManager.cloudXmppPhone!!)
            // The contains checks stop a repeated onConnected from adding the same handler a
            // second time. A null account handler list counts as not registered, because the
            // comparison is against true.
            if (accountApiHandlers?.contains(xmppAccountJsonApiHandler) != true) {
                XmppAccount.addXmppAccountJsonApiHandler(cloudServicesManager.cloudXmppPhone!!, xmppAccountJsonApiHandler)
            }

            val rosterApiHandlers = XmppApiRoster.getJsonHandlers(cloudServicesManager.cloudXmppPhone!!)
            if (!rosterApiHandlers.contains(xmppRosterJsonHandler)) {
                XmppApiRoster.addHandler(cloudServicesManager.cloudXmppPhone!!, xmppRosterJsonHandler)
            }

            val vCardApiHandlers = XmppApiVCard.getJsonHandlers(cloudServicesManager.cloudXmppPhone!!)
            if (!vCardApiHandlers.contains(xmppVCardJsonHandler)) {
                XmppApiVCard.addJsonHandler(cloudServicesManager.cloudXmppPhone!!, xmppVCardJsonHandler)
            }

            // Queued only after all three JSON handlers are added, so the requests sent in
            // response to it have handlers in place for their answers.
            mRegistrationThread.put(StateChange.CloudConnected(RegistrationRequestContext(RegistrationRequestContext.Origin("CloudServicesCallback"))))
        }

        // handleCloudConnectionFailure moves the channel to the connection error state whatever
        // state it is in.
        override fun onConnectionFailure() {
            AccountsLog.d(TAG, "onConnectionFailure")
            mRegistrationThread.put(StateChange.CloudConnectionFailure(RegistrationRequestContext(RegistrationRequestContext.Origin("CloudServicesCallback"))))
        }

        override fun endpointIdArrived() {
        }
    }

    /**
     * Sets the base mState directly because no request context exists yet; typedState casts this
     * value on every read.
     */
    init {
        mState = EXmppProxyRegistrationState.Unregistered
    }

    /**
     * Logs the handle saved by an earlier run, rebuilds the SDK object holder with the real
     * account identifier and starts the channel Unregistered.
     */
    override fun createAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "Saved handle = " + accountData.getInt(EAccountSetting.XmppPushAccountHandle))
        xmppAccountSdkObjects = XmppAccountSdkObjects(accountData.identifier, xmppRosterEventAggregator, xmppVCardEventAggregator)
        setChannelState(EXmppProxyRegistrationState.Unregistered, null, action.requestContext)
    }

    /**
     * The order of steps matters. First the saved handle is reset, so a later ensureAccount
     * matches no cloud account (unless the cloud reports -1) and creates a new one. Next the
     * Unregistered state invalidates the SDK objects before they are destroyed. Last, the handler
     * is removed before the account is destroyed and dropped from the SDK.
     */
    override fun deleteAction(action: RegistrationAction) {
        accountData[EAccountSetting.XmppPushAccountHandle] = NON_EXISTENT_ACCOUNT_HANDLE
        setChannelState(EXmppProxyRegistrationState.Unregistered, null, action.requestContext)

        xmppAccountSdkObjects.destroy()

        mSdkAccount?.let { account ->
            account.removeHandler(xmppAccountHandler)
            account.destroy()
            XmppAccount.removeAccount(account)
        }

        mSdkAccount = null
    }

    /**
     * Each early return leaves the channel in a state with an error and never contacts the cloud.
     * Example: on MOBILE with Allow3gCall true but the account disallowing mobile data,
     * mobileDataAllowed is false and the channel fails with the cell data message.
     */
    override fun registerAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "Registering " + accountData.identifier)
        // IM presence is a prerequisite. Without it the channel stays Unregistered with an error
        // instead of entering a failure state.
        if (!mSettings.getBool(ESetting.ImPresence)) {
            setChannelState(EXmppProxyRegistrationState.Unregistered, channelError(context.getString(R.string.tIMDisabled)), action.requestContext)
            return
        }

        // Mobile data counts as allowed only when both the global Allow3gCall setting and the
        // account permit it.
        val type = mNetworkModule.connectionType
        val mobileDataAllowed = mSettings.getBool(ESetting.Allow3gCall) && accountData.isMobileDataAllowed(mSettings)

        AccountsLog.d(TAG, "Current Network Type: $type, Mobile Data Usage: $mobileDataAllowed")

        // A missing network is reported with the same failure state as a cloud connection error.
        if (type == INetworkObserver.ENetworkType.NONE) {
            setChannelState(EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError, channelError(context.getString(R.string.tThereIsNoDataChannel)), action.requestContext)
            return
        }

        if (type == INetworkObserver.ENetworkType.MOBILE && !mobileDataAllowed) {
            setChannelState(EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError, channelError(context.getString(brandedStrings.cellDataConnectionIsNotEnabled)), action.requestContext)
            return
        }

        // The state is set before connecting, so a CloudConnected that arrives later finds
        // RegisteringWaitingOnCloudConnector and continues in handleCloudConnected.
        setChannelState(EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector, null, action.requestContext)
        cloudServicesManager.attachWeakObserverAndConnect(cloudServicesObserver)

        // When the cloud is not yet connected, the flow resumes from the observer's onConnected.
        // When it is already connected, the account request is sent right away.
        if (!cloudServicesManager.isConnected()) return

        cloudAvailableRequestAccountInfos(action.requestContext)

    }

    /**
     * Sets the state first and then asks the cloud for all account states. The answer comes back
     * through xmppAccountJsonApiHandler and, in this state, reaches ensureAccount.
     */
    private fun cloudAvailableRequestAccountInfos(requestContext: RegistrationRequestContext) {
        AccountsLog.d(TAG, "Cloud is available. Account: " + accountData.identifier)
        setChannelState(EXmppProxyRegistrationState.RegisteringWaitingOnCloudAccountExistence, null, requestContext)
        XmppAccountJsonApiProxy.requestStateAllAccounts(cloudServicesManager.cloudXmppPhone!!.handle())
    }

    /**
     * Matches the cloud's account list against the saved handle. Example: a saved handle of 7 with
     * cloud accounts 3 and 7 selects account 7, while the -1 saved by deleteAction matches
     * neither, so a new cloud account is created.
     */
    private fun ensureAccount(data: Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent, requestContext: RegistrationRequestContext) {
        val cloudState = data.xmppAccountStateList.find { it.account == accountData.getInt(EAccountSetting.XmppPushAccountHandle) }
        if (cloudState == null) {
            AccountsLog.d(TAG, "no account in the cloud, we must create it. Account: " + accountData.identifier)
            // Create branch: settings are mapped from accountData with the current Wi-Fi flag. The
            // new handle is saved straight away so the next run finds this cloud account instead
            // of creating another.
            val settings = ChannelUtils.mapXmppAccountSettings(accountData, mNetworkModule.isWifiConnected)
            mSdkAccount = XmppAccountJsonApiProxy.create(cloudServicesManager.cloudXmppPhone, settings) as XmppAccount
            xmppAccountSdkObjects.setXmppAccount(mSdkAccount!!)
            accountData.set(EAccountSetting.XmppPushAccountHandle, mSdkAccount!!.handle().get())
            mSdkAccount!!.addHandler(xmppAccountHandler)

            // Applies the registerAction mobile-data rule in inverted form and passes it as the
            // second argument of setNetworkRestriction. Settings are applied before the account is
            // enabled.
            val mobileDataDisabled = !(mSettings.getBool(ESetting.Allow3gCall) && accountData.isMobileDataAllowed(mSettings))
            mSdkAccount!!.setNetworkRestriction(2, mobileDataDisabled)
            mSdkAccount!!.ApplySettings()
            mSdkAccount!!.enable()
        } else {
            // Existing cloud account: the local proxy is rebuilt from the cloud's own settings and
            // handle only when none exists in this process, and it is not enabled here.
            // registerCloudAccountIfNeeded enables it later if the cloud status maps to
            // Unregistered or a failure.
            if (mSdkAccount == null) {
                AccountsLog.d(TAG, "Account exists in the cloud matching the saved handle. Re-creating local instance. Account: " + accountData.identifier)
                mSdkAccount = XmppAccountJsonApiProxy.create(cloudServicesManager.cloudXmppPhone, cloudState.accountSettings, cloudState.account) as XmppAccount
                mSdkAccount!!.addHandler(xmppAccountHandler)
                xmppAccountSdkObjects.setXmppAccount(mSdkAccount!!)
            } else {
                AccountsLog.d(TAG, "Account exists in the cloud. Local instance exists. Account: " + accountData.identifier)
            }
        }

        // Both branches go on to the roster step with a new cloud request.
        setChannelState(EXmppProxyRegistrationState.RegisteringWaitingOnCloudRosterExistence, null, requestContext)
        XmppRosterJsonProxy.requestAllRosterState(cloudServicesManager.cloudXmppPhone!!.handle())
    }

    private fun ensureRoster(eventData: Xmpproster.XmppRosterJsonEvents.XmppRosterStateEvent,
                             requestContext: RegistrationRequestContext) {

        // Roster entries are matched by the SDK account's live handle, not by the saved setting.
        val rosterState = eventData.xmppRosterStates.find { mSdkAccount!!.handle().get() == it.xmppAccountHandle }

        // A missing roster is created through the roster API. If XmppApiRoster.get returns null,
        // no roster is set and the flow still moves on to the vCard step.
        if (rosterState == null) {
            AccountsLog.d(TAG, "Roster does not exist in the cloud. Account: " + accountData.identifier)
            XmppApiRoster.get(mSdkAccount)?.let {
                val xmppRoster = it.createRoster()
                xmppAccountSdkObjects.setXmppRoster(xmppRoster)
            }
        } else {
            if (xmppAccountSdkObjects.getXmppRoster() == null) {
                AccountsLog.d(TAG, "Roster exists in the cloud, but locally it is not present. " +
                        "Account: ${accountData.identifier}")
                XmppApiRoster.get(mSdkAccount)?.let {
                    val xmppRoster = it.getRoster(rosterState.xmppRosterHandle)
                    xmppAccountSdkObjects.setXmppRoster(xmppRoster)
                }
            } else {
                AccountsLog.d(TAG, "Roster exists in the cloud, and is locally present. Account: ${accountData.identifier}")
            }

            // Only a roster that the cloud already knows has items to push into the holder; a
            // newly created roster gets none here.
            val items = rosterState.rosterItems
            xmppAccountSdkObjects.onRosterState(items)
        }

        setChannelState(EXmppProxyRegistrationState.RegisteringWaitingOnCloudVCardExistence, null, requestContext)
        XmppVCardJsonProxy.requestAllVCardState(cloudServicesManager.cloudXmppPhone!!.handle())
    }

    /**
     * Mirrors ensureRoster for the vCard but has no item step. A null result from XmppApiVCard.get
     * likewise leaves the vCard unset without stopping the flow.
     */
    private fun ensureVCard(eventData: Xmppvcard.XmppVCardJsonEvents.XmppVCardStateEvent,
                            requestContext: RegistrationRequestContext) {

        val vCardStateInfo = eventData.xmppVCardStateInfos.find { mSdkAccount!!.handle().get() == it.xmppAccountHandle }

        if (vCardStateInfo == null) {
            AccountsLog.d(TAG, "VCard does not exist in the cloud. Account: ${accountData.identifier}")
            XmppApiVCard.get(mSdkAccount)?.let {
                val xmppVCard = it.newVCard()
                xmppAccountSdkObjects.setXmppVCard(xmppVCard)
            }
        } else {
            if (xmppAccountSdkObjects.getXmppVCard() == null) {
                AccountsLog.d(TAG, "VCard exists in the cloud, but locally it is not present. " +
                        "Account: ${accountData.identifier}")
                XmppApiVCard.get(mSdkAccount)?.let {
                    val xmppVCard = it.getVCard(vCardStateInfo.xmppVCardHandle)
                    xmppAccountSdkObjects.setXmppVCard(xmppVCard)
                }
            } else {
                AccountsLog.d(TAG, "VCard exists in the cloud, and is locally present. Account: ${accountData.identifier}")
            }
        }

        // Requests the account states a second time. The new state makes handleCloudAccountState
        // route this answer to registerCloudAccountIfNeeded instead of ensureAccount.
        setChannelState(EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountState, null, requestContext)
        XmppAccountJsonApiProxy.requestStateAllAccounts(cloudServicesManager.cloudXmppPhone!!.handle())
    }

    /**
     * Decides the outcome from the second account state answer. A missing cloud entry or a missing
     * local proxy is a failure. Otherwise the status is mapped: a transitional status waits for
     * AccountStatus events, Connected registers, and Disconnected or Failure calls enable() on the
     * proxy and then waits.
     */
    private fun registerCloudAccountIfNeeded(data: Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent,
                                             requestContext: RegistrationRequestContext) {
        val cloudState = data.xmppAccountStateList.find { it.account == accountData.getInt(EAccountSetting.XmppPushAccountHandle) }
        if (cloudState == null) {
            CrashInDebug.with(TAG, "State not found for " + accountData.identifier)
            setChannelState(EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed, null, requestContext)
        } else if (mSdkAccount == null) {
            CrashInDebug.with(TAG, "SDK account not created for " + accountData.identifier)
            setChannelState(EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed, null, requestContext)
        } else {
            val terminalState = mapSdkStateToTerminalChannelState(cloudState.accountStatus)
            if (terminalState == null) {
                AccountsLog.d(TAG, "Cloud account is transitioning: " + decodeXmppAccountStatus(cloudState.accountStatus) +
                        " Account: " + accountData.identifier)
                setChannelState(EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus, null, requestContext)
            } else if (terminalState == EXmppProxyRegistrationState.Registered) {
                AccountsLog.d(TAG, "Cloud account is registered. Account: " + accountData.identifier)
                setChannelState(EXmppProxyRegistrationState.Registered, null, requestContext)
            } else {
                AccountsLog.d(TAG, "Cloud account status: ${decodeXmppAccountStatus(cloudState.accountStatus)} " +
                        "Account: ${accountData.identifier}. Try to register.")
                setChannelState(EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus, null, requestContext)
                mSdkAccount!!.enable()
            }
        }
    }

    /**
     * One event type serves two steps, so the current state picks the handler. In any other state
     * the answer is stale and is only logged.
     */
    private fun handleCloudAccountState(data: Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent,
                                        requestContext: RegistrationRequestContext) {
        AccountsLog.d(TAG, "Incoming cloud account state. Channel state: $typedState")
        when (typedState) {

            EXmppProxyRegistrationState.RegisteringWaitingOnCloudAccountExistence ->
                ensureAccount(data, requestContext)


            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountState ->
                registerCloudAccountIfNeeded(data, requestContext)

            EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudRosterExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudVCardExistence,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus,
            EXmppProxyRegistrationState.Registered,
            EXmppProxyRegistrationState.UnregisteringWaitingForAccountStatus,
            EXmppProxyRegistrationState.Unregistered,
            EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError,
            EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed ->
                AccountsLog.w(TAG, "Unexpected channel state: " + typedState)
        }
    }

    /**
     * There are three cases. While Enabled is still set, the channel drops to Unregistered at once
     * and detaches from the cloud, leaving the SDK account as it is. When the account is disabled
     * and a proxy exists, the proxy is disabled and the channel waits for a status event or a
     * timeout before detaching. Without a proxy there is nothing to wait for.
     */
    override fun unregisterAction(action: RegistrationAction) {
        if (accountData.getBool(EAccountSetting.Enabled)) {
            setChannelState(EXmppProxyRegistrationState.Unregistered, null, action.requestContext)
            cloudServicesManager.detachWeakObserver(cloudServicesObserver)
        } else if (mSdkAccount != null) {
            setChannelState(EXmppProxyRegistrationState.UnregisteringWaitingForAccountStatus, null, action.requestContext)
            mSdkAccount!!.disable()
        } else {
            setChannelState(EXmppProxyRegistrationState.Unregistered, null, action.requestContext)
            cloudServicesManager.detachWeakObserver(cloudServicesObserver)
        }
    }

    /**
     * Destroys the SDK object holder before the base class tears the channel down.
     */
    override fun destroyAction(action: RegistrationAction) {
        xmppAccountSdkObjects.destroy()
        super.destroyAction(action)
    }

    /**
     * The cast throws ClassCastException for any other RegistrationAction. Because StateChange is
     * sealed, the when covers each subclass.
     */
    override fun stateChangeAction(action: RegistrationAction) {
        action as StateChange

        when (action) {
            is StateChange.CloudConnected ->
                handleCloudConnected(action.requestContext)
            is StateChange.CloudConnectionFailure ->
                handleCloudConnectionFailure(action.requestContext)
            is StateChange.CloudAccountState ->
                handleCloudAccountState(action.eventData, action.requestContext)
            is StateChange.AccountStatus ->
                handleAccountStatus(action.eventData, action.requestContext)
            is StateChange.XmppRosterStateEvent ->
                handleXmppRosterStateEvent(action.eventData, action.requestContext)
            is StateChange.XmppVCardStateEvent ->
                handleXmppVCardStateEvent(action.eventData, action.requestContext)
        }
    }

    /**
     * A connection is acted on only while the channel waits for it, or after a connection error,
     * where the inherited register() is called again. In every other state it is ignored.
     */
    private fun handleCloudConnected(requestContext: RegistrationRequestContext) {
        if (typedState === EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector) {
            cloudAvailableRequestAccountInfos(requestContext)
        }

        if (typedState === EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError) {
            register()
        }
    }

    /**
     * Roster answers are used only in RegisteringWaitingOnCloudRosterExistence. A late or
     * duplicate answer in any other state is logged and dropped.
     */
    private fun handleXmppRosterStateEvent(eventData: Xmpproster.XmppRosterJsonEvents.XmppRosterStateEvent,
                                           requestContext: RegistrationRequestContext) {
        when (typedState) {

            EXmppProxyRegistrationState.RegisteringWaitingOnCloudRosterExistence ->
                ensureRoster(eventData, requestContext)

            EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudAccountExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudVCardExistence,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountState,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus,
            EXmppProxyRegistrationState.Registered,
            EXmppProxyRegistrationState.UnregisteringWaitingForAccountStatus,
            EXmppProxyRegistrationState.Unregistered,
            EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError,
            EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed ->
                AccountsLog.w(TAG, "Unexpected channel state: $typedState")
        }
    }

    /**
     * VCard answers are used only in RegisteringWaitingOnCloudVCardExistence; in any other state
     * they are logged and dropped.
     */
    private fun handleXmppVCardStateEvent(eventData: Xmppvcard.XmppVCardJsonEvents.XmppVCardStateEvent,
                                          requestContext: RegistrationRequestContext) {
        when (typedState) {

            EXmppProxyRegistrationState.RegisteringWaitingOnCloudVCardExistence ->
                ensureVCard(eventData, requestContext)

            EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudAccountExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudRosterExistence,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountState,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus,
            EXmppProxyRegistrationState.Registered,
            EXmppProxyRegistrationState.UnregisteringWaitingForAccountStatus,
            EXmppProxyRegistrationState.Unregistered,
            EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError,
            EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed ->
                AccountsLog.w(TAG, "Unexpected channel state: $typedState")
        }
    }

    /**
     * Reacts to status changes of the local SDK account. Transitional statuses return early and
     * keep the current state, so only Connected, Disconnected, Failure or an unknown status move
     * the channel.
     */
    private fun handleAccountStatus(msg: Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent, requestContext: RegistrationRequestContext) {
        AccountsLog.d(TAG, "$typedState, ${decodeXmppAccountStatus(msg.accountStatus)}, " +
                "${accountData.identifier}, ${dumpToString(msg)}")

        when (typedState) {
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus -> {
                val newChannelState = mapSdkStateToTerminalChannelState(msg.accountStatus)
                        ?: return  // wait for more transitions

                // The description is looked up with an empty default, and an empty result means no
                // error is attached. Example: a Connected event whose code has no description sets
                // Registered with a null error.
                val error = ChannelUtils.getXmppErrorDescription(context, msg.errorStatusCode, "").let {
                    if (TextUtils.isEmpty(it)) null else RegistrationChannelError(ERegistrationChannel.XmppProxy, msg.errorStatusCode, it)
                }

                setChannelState(newChannelState, error, requestContext)
            }

            // In the failed and Registered states, later SDK statuses still move the channel. For
            // example, Disconnected after Registered gives Unregistered, and Connected after a
            // failure gives Registered.
            EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed -> {
                val newChannelState = mapSdkStateToTerminalChannelState(msg.accountStatus) ?: return
                setChannelState(newChannelState, null, requestContext)
            }

            EXmppProxyRegistrationState.Registered -> {
                val newChannelState = mapSdkStateToTerminalChannelState(msg.accountStatus) ?: return
                setChannelState(newChannelState, null, requestContext)
            }

            // Ends the disable started in unregisterAction. Any terminal status, even Connected,
            // ends the wait and detaches the cloud observer.
            EXmppProxyRegistrationState.UnregisteringWaitingForAccountStatus -> {
                val newChannelState = mapSdkStateToTerminalChannelState(msg.accountStatus) ?: return
                setChannelState(newChannelState, null, requestContext)
                cloudServicesManager.detachWeakObserver(cloudServicesObserver)
            }

            EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector,
            EXmppProxyRegistrationState.Unregistered,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudAccountExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudRosterExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudVCardExistence,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountState,
            EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError ->

                AccountsLog.w(TAG, "Unexpected channel state: $typedState")
        }
    }

    /**
     * Handles the base class's state change timeout, and settled states ignore it. Each waiting
     * state maps to the failure that matches what it waited for, and every new state gets the
     * StateChangeTimeout origin.
     */
    override fun stateChangeTimeout() {

        when (typedState) {

            EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError,
            EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed,
            EXmppProxyRegistrationState.Registered,
            EXmppProxyRegistrationState.Unregistered -> {
                // ignore
            }

            // No cloud connection arrived, so the channel enters the connection error state with
            // the cloud failure message.
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector -> {
                setChannelState(EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError,
                        channelError(context.getString(R.string.tXmppPushCloudFailure)),
                        RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))

            }

            // A cloud request went unanswered, which is also treated as a cloud connection error.
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudAccountExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudRosterExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudVCardExistence,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountState -> {
                setChannelState(EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError,
                        channelError(context.getString(R.string.tXmppPushCloudFailure)),
                        RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))
            }

            // The account exists, but no terminal SDK status arrived, so the account registration
            // counts as failed without an error message.
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus -> {
                AccountsLog.e(TAG, "SDK account status failed to arrive.")
                setChannelState(EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed, null,
                        RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))
            }

            // Unregistering does not fail: the channel becomes Unregistered anyway and stops
            // observing the cloud.
            EXmppProxyRegistrationState.UnregisteringWaitingForAccountStatus -> {
                AccountsLog.e(TAG, "SDK account state failed to arrive.")
                setChannelState(EXmppProxyRegistrationState.Unregistered, null,
                        RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))
                cloudServicesManager.detachWeakObserver(cloudServicesObserver)
            }
        }
    }

    /**
     * Applied in every state, including Registered and the unregistering states.
     */
    private fun handleCloudConnectionFailure(requestContext: RegistrationRequestContext) {
        setChannelState(EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError,
                channelError(context.getString(R.string.tXmppPushCloudFailure)),
                requestContext)

    }

    /**
     * Every channel-level error built here shares code 1; channel comes from the base class.
     */
    private fun channelError(error: String) = RegistrationChannelError(channel, 1, error)

    /**
     * Casts the base state on each read, and the cast throws if the base state holds another type.
     */
    private val typedState: EXmppProxyRegistrationState
        get() = state as EXmppProxyRegistrationState

    /**
     * Turns an SDK account status into the channel state it ends in, or null while the status is
     * still in flux. Connected gives Registered, Failure gives
     * RegistrationFailedCloudAccountRegistrationFailed and Disconnected gives Unregistered.
     * Connecting, Disconnecting, WaitingToConnect and Refreshing give null, so callers keep their
     * current waiting state. Any other value crashes in debug builds and otherwise falls through to
     * the failure state below.
     */
    private fun mapSdkStateToTerminalChannelState(sdkState: Int): EXmppProxyRegistrationState? {

        when (sdkState) {
            Xmpp.Status_Connected -> return EXmppProxyRegistrationState.Registered
            Xmpp.Status_Failure -> return EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed
            Xmpp.Status_Disconnected -> return EXmppProxyRegistrationState.Unregistered
            Xmpp.Status_Connecting, Xmpp.Status_Disconnecting, Xmpp.Status_WaitingToConnect, Xmpp.Status_Refreshing -> return null // keep waiting for something more definitive
            else -> CrashInDebug.with(TAG, "Unknown status: $sdkState")
        }

        // assume it is something fatal
        return EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed
    }

    /**
     * Single entry point for state changes. The base state is set first, and then the SDK objects
     * are invalidated if the new state is a failure or an unregistration.
     */
    private fun setChannelState(state: EXmppProxyRegistrationState, error: IRegistrationChannelError?, requestContext: RegistrationRequestContext) {
        setState(state, error, requestContext)
        invalidateSdkObjectsIfNeeded(state)
    }

    /**
     * Invalidation runs on every entry into these states, including repeated entries into the same
     * one. The registering states and Registered keep the objects.
     */
    private fun invalidateSdkObjectsIfNeeded(state: EXmppProxyRegistrationState) {
        when (state) {
            EXmppProxyRegistrationState.RegistrationFailedCloudConnectionError,
            EXmppProxyRegistrationState.RegistrationFailedCloudAccountRegistrationFailed,
            EXmppProxyRegistrationState.Unregistered,
            EXmppProxyRegistrationState.UnregisteringWaitingForAccountStatus ->
                xmppAccountSdkObjects.invalidate()

            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountRegisteredStatus,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudAccountExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudRosterExistence,
            EXmppProxyRegistrationState.RegisteringWaitingOnCloudVCardExistence,
            EXmppProxyRegistrationState.RegisteringWaitingForCloudAccountState,
            EXmppProxyRegistrationState.Registered -> {
            }
        }
    }

    /**
     * One subclass per event source. Each carries its SDK message and request context, so the
     * event is handled later against the channel state current at that time.
     */
    private sealed class StateChange constructor(requestContext: RegistrationRequestContext) : RegistrationAction(ERegistrationAction.StateChange, requestContext) {
        class CloudConnected(requestContext: RegistrationRequestContext) : StateChange(requestContext)
        class CloudConnectionFailure(requestContext: RegistrationRequestContext) : StateChange(requestContext)
        class CloudAccountState(val eventData: Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent, requestContext: RegistrationRequestContext) : StateChange(requestContext)
        class XmppRosterStateEvent(val eventData: Xmpproster.XmppRosterJsonEvents.XmppRosterStateEvent, requestContext: RegistrationRequestContext) : StateChange(requestContext)
        class XmppVCardStateEvent(val eventData: Xmppvcard.XmppVCardJsonEvents.XmppVCardStateEvent, requestContext: RegistrationRequestContext) : StateChange(requestContext)
        class AccountStatus(val eventData: Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent, requestContext: RegistrationRequestContext) : StateChange(requestContext)
    }


    /**
     * TAG labels logs and debug crashes, and globalSettingsSet backs getGlobalSettings.
     */
    companion object {
        private const val TAG = "XmppProxyRegistrationChannelImpl"

        /**
         * Written to XmppPushAccountHandle in deleteAction to mark that no cloud account is known.
         */
        const val NON_EXISTENT_ACCOUNT_HANDLE = -1

        // ESetting sets
        val globalSettingsSet: Set<ESetting> = EnumSet.of(ESetting.ImPresence, //channel requirement
                ESetting.FeaturePush, ESetting.GcmRegistrationId, ESetting.AuthenticationServerBaseUrl, ESetting.OrchestrationServerBaseUrl, ESetting.Region, ESetting.AuthServerPublicKey
        )

    }
}
