/*
 * Runs one XMPP account through the SDK as a registration channel. createAction builds the SDK
 * account with its roster and vCard objects. registerAction checks the IM/presence setting and the
 * network, then enables the account. unregisterAction disables it, and deleteAction tears it down.
 * SDK status events reach the handler, are wrapped in a StateChangeRegistrationAction and passed
 * to mRegistrationThread, and stateChangeAction turns such an action into a channel state and
 * error text. createAction must run before registerAction, which dereferences mSdkAccount with !!.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.StateChangeRegistrationAction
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
import com.lanvino.common.sdkwrapper.decodeXmppAccountError
import com.lanvino.common.sdkwrapper.decodeXmppAccountStatus
import com.lanvino.common.util.BrandedStrings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.xmpp.XmppAccountSdkObjects
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppVCardEventAggregator
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppApiRoster
import com.rendator.sdk.XmppApiVCard
import com.rendator.sdk.android.SipPhoneAndroid
import com.rendator.sdk.handler.XmppAccountHandler
import com.rendator.sdk.pb.Xmpp

import java.util.EnumSet

/**
 * Takes a settings reader, the network module, branded strings and the roster and vCard
 * aggregators on top of what the base channel needs; every XmppAccountSdkObjects built here gets
 * both aggregators.
 */
class XmppRegistrationChannelImpl(
  context: Context,
  sipPhoneAndroid: SipPhoneAndroid,
  accountData: AccountData,
  observer: IRegistrationChannelObserver,
  id: String,
  private val mSettings: ISettingsReader<ESetting>,
  private val mNetworkModule: NetworkModule,
  private val mBrandedStrings: BrandedStrings,
  private val xmppRosterEventAggregator: XmppRosterEventAggregator,
  private val xmppVCardEventAggregator: XmppVCardEventAggregator
) : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {

  companion object {

    private const val TAG = "XmppRegistrationChannelImpl"

    /**
     * The handler stores the SDK status event in the action's data map under this key, and
     * stateChangeAction reads it back with an unchecked cast.
     */
    private const val SDK_MSG_KEY = "sdk_message"

    /**
     * registerAction and stateChangeAction both read Allow3gCall; only registerAction reads
     * ImPresence.
     */
    val GlobalSettings: Set<ESetting> = EnumSet.of(
      ESetting.Allow3gCall, ESetting.ImPresence
    )
  }

  /**
   * Null before createAction and after deleteAction; createAction and registerAction use !!, so
   * registering before creating throws.
   */
  private var mSdkAccount: XmppAccount? = null
  /**
   * Starts with an empty identifier and no SDK objects; createAction replaces it with an instance
   * keyed by the account identifier, and deleteAction destroys whichever instance is current.
   */
  private var mXmppAccountSdkObjects: XmppAccountSdkObjects = XmppAccountSdkObjects("", xmppRosterEventAggregator, xmppVCardEventAggregator)

  /**
   * Throws if the base class's reference returns null.
   */
  private val accountData: AccountData
    get() = mAccountDataRef.get()!!


  private val context: Context
    get() = mContextRef.get()!!

  init {
    // A new channel reports Unregistered until an action changes it.
    mState = EXmppRegistrationState.Unregistered
  }

  override fun getChannel(): ERegistrationChannel {
    return ERegistrationChannel.Xmpp
  }

  override fun getData(): MutableMap<ERegistrationChannelData, Any?> {
    // Adds the SDK account, which may be null, and the SDK objects to the base class's data map.
    val data = super.getData()
    data[ERegistrationChannelData.SdkAccount] = mSdkAccount
    data[ERegistrationChannelData.XmppSdkObjects] = mXmppAccountSdkObjects

    return data
  }

  override fun getAccountSettings(): Set<EAccountSetting> {
    return EnumSet.of(
      EAccountSetting.UserName,
      EAccountSetting.Domain,
      EAccountSetting.Password,
      EAccountSetting.VerifyTlsCert,
      EAccountSetting.OutProxy,
      EAccountSetting.XmppResource,
      EAccountSetting.XmppKeepalive,
      EAccountSetting.XmppKeepAliveUsePing,
      EAccountSetting.XmppPriority,
      EAccountSetting.IpVersionTypeWifi,
      EAccountSetting.IpVersionTypeMobile,
      EAccountSetting.Disable3gCallAcc,
      EAccountSetting.CertPublicKeysRequired,
      EAccountSetting.CertPublicKeysAccepted,
      EAccountSetting.UsePushNotifications
    )
  }

  override fun getGlobalSettings(): Set<ESetting> {
    return GlobalSettings
  }

  /**
   * Only status changes lead to a state change; error and licensing events are just logged. Status
   * events are queued as actions with origin SDKCallback instead of changing state inside the
   * callback.
   */
  private val xmppAccountHandler = object : XmppAccountHandler.XmppAccountHandlerAdapter() {
    override fun onAccountStatusChangedEvent(xmppAccount: XmppAccount, msg: Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent) {
      AccountsLog.d(TAG, "onAccountStatusChangedEvent status:" + decodeXmppAccountStatus(msg.accountStatus)
        + " error:" + decodeXmppAccountError(msg.errorStatusCode) + " "
        + msg.errorText + " handle: " + xmppAccount.handle().get())
      val sdkMessage = HashMap<String, Any>().also {
        it[SDK_MSG_KEY] = msg
      }

      mRegistrationThread.put(StateChangeRegistrationAction(sdkMessage, RegistrationRequestContext(RegistrationRequestContext.Origin("SDKCallback"))))
    }

    override fun onError(account: XmppAccount, msg: Xmpp.XmppAccountEvents.XmppErrorEvent) {
      AccountsLog.d(TAG, "onError " + msg.errorText)
    }

    override fun onLicensingError(account: XmppAccount?, msg: Xmpp.XmppAccountEvents.XmppLicensingErrorEvent?) {
      AccountsLog.d(TAG, "onLicensingError")
    }
  }

  override fun createAction(action: RegistrationAction) {
    // A fresh SDK-objects holder is made on every create, replacing the previous one without
    // destroying it here.
    mXmppAccountSdkObjects = XmppAccountSdkObjects(
      accountData.identifier,
      xmppRosterEventAggregator,
      xmppVCardEventAggregator
    )

    // Reads the account reference once; the rest of the method uses this local copy.
    val accountData = accountData
    val requestContext = action.requestContext

    AccountsLog.d(TAG, "Creating XMPP account " + accountData.getStr(EAccountSetting.AccountName))

    // The mapped settings depend on whether Wi-Fi is connected at the moment the account is
    // created.
    val accountSettings = ChannelUtils.mapXmppAccountSettings(accountData, mNetworkModule.isWifiConnected)
    mSdkAccount = XmppAccount.create(mSipPhoneAndroidRef.get(), accountSettings)
    mSdkAccount!!.addHandler(xmppAccountHandler)
    // lift the restriction on network type 2; registerAction re-applies it when mobile data is not allowed
    mSdkAccount!!.setNetworkRestriction(2, false)

    // The handler is attached and the network restriction is lifted before the settings are
    // applied; the state becomes Created before the roster and vCard are attached.
    mSdkAccount!!.ApplySettings()

    setState(EXmppRegistrationState.Created, null, requestContext)

    mXmppAccountSdkObjects.setXmppAccount(mSdkAccount!!)

    // The roster API may be unavailable for the account; the holder then keeps no roster. The
    // vCard below works the same way.
    val roster = XmppApiRoster.get(mSdkAccount)
    if (roster != null) {
      val sdkRoster = roster.createRoster()
      mXmppAccountSdkObjects.setXmppRoster(sdkRoster)
    }

    val vCard = XmppApiVCard.get(mSdkAccount)
    if (vCard != null) {
      val sdkVCard = vCard.newVCard()
      mXmppAccountSdkObjects.setXmppVCard(sdkVCard)
    }
  }

  override fun deleteAction(action: RegistrationAction) {
    // Runs even when no SDK account exists. The block below runs only after a create, and it nulls
    // mSdkAccount, so a second delete only destroys the objects again.
    mXmppAccountSdkObjects.destroy()

    mSdkAccount?.let {
      it.removeHandler(xmppAccountHandler)
      setState(EXmppRegistrationState.Deleted, null, action.requestContext)

      XmppAccount.removeAccount(mSdkAccount)
      mSdkAccount = null
    }
  }

  override fun registerAction(action: RegistrationAction) {
    val requestContext = action.requestContext
    val accountData = accountData

    AccountsLog.d(TAG, "Logging in XMPP account " + accountData.getStr(EAccountSetting.AccountName))

    // If the IM/presence setting is disabled then simply proclaim account unregistered
    if (mSettings.getBool(ESetting.ImPresence).not()) {
      // No network checks are made and the SDK account is not enabled; the error text says IM is
      // disabled.
      setState(EXmppRegistrationState.Unregistered, RegistrationChannelError(ERegistrationChannel.Xmpp, -1, context.getString(R.string.tIMDisabled)), requestContext)
      return
    }

    val currentNetworkType = mNetworkModule.connectionType
    val agentAllow3gCall = mSettings.getBool(ESetting.Allow3gCall)
    val mobileDataAllowed = accountData.isMobileDataAllowed(mSettings)
    // Mobile data is restricted if either the global Allow3gCall setting or the account's own
    // mobile-data permission is off. Example: Allow3gCall true, account disallows mobile, so the
    // result is true.
    val restrictMobileData = !agentAllow3gCall || !mobileDataAllowed

    AccountsLog.d(
      TAG, "Current Network Type: " + currentNetworkType + ", Mobile Data Usage: " + agentAllow3gCall +
        ", Mobile Data Usage For Xmpp Account: " + mobileDataAllowed
    )
    if (restrictMobileData) {
      // The restriction is only ever switched on here; createAction is where it is lifted.
      mSdkAccount!!.setNetworkRestriction(2, true)
    }

    // The account is enabled even when the checks below report RegistrationFailed.
    mSdkAccount!!.enable()
    var typedState = EXmppRegistrationState.Registering
    var registrationChannelError: IRegistrationChannelError? = null

    // Example: MOBILE with restriction fails with the cell-data text; NONE always fails with the
    // no-data-channel text; WIFI, or MOBILE without restriction, reports Registering.
    if ((currentNetworkType == INetworkObserver.ENetworkType.MOBILE && restrictMobileData) || currentNetworkType == INetworkObserver.ENetworkType.NONE) {
      typedState = EXmppRegistrationState.RegistrationFailed
      registrationChannelError = if (currentNetworkType == INetworkObserver.ENetworkType.NONE)
        RegistrationChannelError(
          ERegistrationChannel.Xmpp, -1,
          context.getString(R.string.tThereIsNoDataChannel)
        )
      else
        RegistrationChannelError(
          ERegistrationChannel.Xmpp, -1,
          context.getString(mBrandedStrings.cellDataConnectionIsNotEnabled)
        )
    }

    setState(typedState, registrationChannelError, requestContext)
  }

  override fun unregisterAction(action: RegistrationAction) {
    // Sets no state here and does nothing if the account was never created.
    mSdkAccount?.disable()
  }

  override fun destroyAction(action: RegistrationAction) {
    // Does nothing beyond the base class.
    super.destroyAction(action)
  }

  override fun stateChangeAction(action: RegistrationAction) {
    // Throws ClassCastException if given another action type or if the map entry is not a status
    // event.
    val stateChangeRegistrationAction = action as StateChangeRegistrationAction
    val msg = stateChangeRegistrationAction.data[SDK_MSG_KEY] as Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent

    val currentNetworkType = mNetworkModule.connectionType
    val allow3gCall = mSettings.getBool(ESetting.Allow3gCall)
    val mobileDataAllowed = accountData.isMobileDataAllowed(mSettings)

    var deviceNetworkError: String? = null
    // && binds tighter than ||, so NONE alone is enough, while MOBILE also needs one of the two
    // settings to be off.
    val isMobileTransportDisallowed = (currentNetworkType == INetworkObserver.ENetworkType.MOBILE && (!allow3gCall || !mobileDataAllowed) || currentNetworkType == INetworkObserver.ENetworkType.NONE)
    // override especially the failure when the phone is 3G but transport is disallowed
    if ((msg.accountStatus == Xmpp.Status_Disconnecting || msg.accountStatus == Xmpp.Status_Disconnected) && isMobileTransportDisallowed) {
      // NONE gets the no-data-network text; the cell-data text is used for MOBILE when it is
      // restricted.
      val allTransportBlocked = currentNetworkType == INetworkObserver.ENetworkType.NONE

      deviceNetworkError = if (allTransportBlocked)
        context.getString(R.string.tNoDataNetworkAvailable)
      else
        context.getString(mBrandedStrings.cellDataConnectionIsNotEnabled)
    }

    // error handling:
    // the error generated from the channel is composed of sdk error code and error text.
    // When the device network failure is the cause, the proper network failure text is
    // passed along so the user gets it as the error description.
    val errDescr = ChannelUtils.getXmppErrorDescription(context, msg.errorStatusCode, deviceNetworkError)
    // The state comes only from the SDK status, even when a device network error replaces the
    // description.
    val state = ChannelUtils.mapSdkStateToXmppChannelState(msg.accountStatus)

    // A null or empty description means no error object is attached to the new state.
    if (TextUtils.isEmpty(errDescr)) {
      setState(state, null, stateChangeRegistrationAction.requestContext)
    } else {
      // The SDK's own error code is kept as the code even when the text is the device network
      // message.
      val errorStatus = RegistrationChannelError(ERegistrationChannel.Xmpp, msg.errorStatusCode, errDescr)
      setState(state, errorStatus, stateChangeRegistrationAction.requestContext)
    }
  }

  private val typedState: EXmppRegistrationState
    get() = state as EXmppRegistrationState

  private fun setChannelState(state: EXmppRegistrationState, error: IRegistrationChannelError?, requestContext: RegistrationRequestContext?) {
    setState(state, error, requestContext)
  }

  /**
   * Only the two transitional states can time out; each is forced to its resolved state with error
   * code 1 and origin StateChangeTimeout.
   */
  override fun stateChangeTimeout() {
    when (typedState) {
      EXmppRegistrationState.Registering -> setChannelState(
        EXmppRegistrationState.RegistrationFailed,
        RegistrationChannelError(
          channel,
          1,
          "Internal timeout, register is taking too long"
        ),
        RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout"))
      )

      EXmppRegistrationState.Unregistering -> setChannelState(
        EXmppRegistrationState.Unregistered,
        RegistrationChannelError(
          channel,
          1,
          "Internal timeout, un-register is taking too long"
        ),
        RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout"))
      )

      // A timeout in any settled state is unexpected and is reported through CrashInDebug; the
      // state is not changed.
      EXmppRegistrationState.Unregistered,
      EXmppRegistrationState.RegistrationFailed,
      EXmppRegistrationState.Registered,
      EXmppRegistrationState.RegisteredOutboundOnly,
      EXmppRegistrationState.Created,
      EXmppRegistrationState.Deleted ->
        CrashInDebug.with(TAG, "Unexpected call. State: $typedState")
    }
  }
}
