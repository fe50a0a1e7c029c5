/*
 * Drives one account's registration for push notifications through the cloud services manager as a
 * step-by-step state machine. Registration checks the ImPresence setting and then connects to the
 * cloud. It creates a push device handle once, waits for an endpoint id, and finally registers the
 * stored account handle. Cloud callbacks are queued as StateChange actions, and stateChangeAction
 * resumes whichever step matches the current waiting state. The cloud observer is attached at the
 * start of register and unregister and detached on every terminal outcome (Registered,
 * RegistrationFailed or Unregistered), and stateChangeTimeout ends any wait that never resolves.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push

import android.content.Context

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.XmppProxyRegistrationChannelImpl
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push.EXmppPushRegistrationState.*
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.Log
import com.rendator.sdk.android.SipPhoneAndroid

import java.util.EnumSet

class XmppPushRegistrationChannelImpl(context: Context,
                                      sipPhoneAndroid: SipPhoneAndroid,
                                      accountData: AccountData,
                                      observer: IRegistrationChannelObserver,
                                      id: String,
                                      private val mSettings: ISettingsReader<ESetting>,
                                      private val cloudServicesManager: CloudServicesManager)
    : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {

    companion object {
        private const val TAG = "XmppPushRegistrationChannelImpl"
        /**
         * A single set held in the companion object, so every instance returns this same mutable
         * object from getGlobalSettings.
         */
        val globalSettingsSet: MutableSet<ESetting> = EnumSet.of(ESetting.ImPresence)
    }

    private val context = context
    /**
     * Reads through mAccountDataRef with !!, so any use after get() returns null throws a
     * NullPointerException.
     */
    private val accountData: AccountData
        get() = mAccountDataRef.get()!!

    /**
     * Stays null until the first registration reaches the cloud step and is never reset
     * afterwards. A later registration reuses the same handle, and unregistration releases it
     * through it.
     */
    private var xmppPushRegistrationHandle: Long? = null
    /**
     * Callbacks do not act directly. Each one wraps its event in a StateChange action and puts it
     * on mRegistrationThread, and stateChangeAction then applies the event against the current
     * state.
     */
    private val cloudServicesObserver = object: CloudServicesManager.ICloudServicesObserver {
        override fun onConnected() {
            AccountsLog.d(TAG, "onConnected")
            mRegistrationThread.put(StateChange.CloudConnected(RegistrationRequestContext(RegistrationRequestContext.Origin("CloudServicesCallback"))))
        }

        override fun onConnectionFailure() {
            AccountsLog.d(TAG, "onConnectionFailure")
            mRegistrationThread.put(StateChange.CloudConnectionFailed(RegistrationRequestContext(RegistrationRequestContext.Origin("CloudServicesCallback"))))
        }

        override fun endpointIdArrived() {
            AccountsLog.d(TAG, "endpointIdArrived")
            mRegistrationThread.put(StateChange.EndpointIdArrived(RegistrationRequestContext(RegistrationRequestContext.Origin("CloudServicesCallback"))))
        }
    }

    /**
     * Private, so stateChangeAction can cast any StateChange-typed action it receives to this type
     * and branch on the three cases.
     */
    private sealed class StateChange(requestContext: RegistrationRequestContext)
        : RegistrationAction(ERegistrationAction.StateChange, requestContext) {
        class CloudConnected(requestContext: RegistrationRequestContext) : StateChange(requestContext)
        class CloudConnectionFailed(requestContext: RegistrationRequestContext) : StateChange(requestContext)
        class EndpointIdArrived(requestContext: RegistrationRequestContext) : StateChange(requestContext)
    }

    init {
        // A channel starts out Unregistered, which keeps mState non-null for createAction.
        mState = Unregistered
    }

    override fun getChannel(): ERegistrationChannel {
        return ERegistrationChannel.XmppPush
    }

    override fun getAccountSettings(): MutableSet<EAccountSetting> {
        return EnumSet.of(EAccountSetting.UsePushNotifications, EAccountSetting.XmppPushAccountHandle)
    }

    override fun getGlobalSettings(): MutableSet<ESetting> {
        return globalSettingsSet
    }

    /**
     * Creation changes no state and only reports the existing one to the observer.
     */
    override fun createAction(action: RegistrationAction) {
        if (mState != null) {
            notifyStateChange(action.requestContext)
        }
    }

    override fun registerAction(action: RegistrationAction) {
        // With presence disabled the channel never contacts the cloud and ends Unregistered with
        // an error.
        if (!mSettings.getBool(ESetting.ImPresence)) {
            setState(Unregistered,
                     RegistrationChannelError(ERegistrationChannel.Xmpp, -1, context.getString(R.string.tIMDisabled)),
                     action.requestContext)
            return
        }

        // The observer is attached before the connection check, so a connection that completes
        // later still arrives as CloudConnected and resumes the flow from
        // RegisteringWaitingOnCloudConnector.
        cloudServicesManager.attachWeakObserverAndConnect(cloudServicesObserver)

        if (!cloudServicesManager.isConnected()) {
            AccountsLog.d(TAG, "Waiting for cloud.")
            setState(RegisteringWaitingOnCloudConnector, null, action.requestContext)
            return
        }

        cloudAvailableRegistrationStep(action.requestContext)
    }

    private fun cloudAvailableRegistrationStep(requestContext: RegistrationRequestContext) {
        if (xmppPushRegistrationHandle == null) {
            AccountsLog.d(TAG, "Creating xmppPushRegistrationHandle. Account: ${accountData.identifier}")
            // The device handle is created before the endpoint check so that EndpointIdArrived can
            // later jump straight to the final step, which needs a non-null handle. A null
            // pushNotificationAuthToken throws here.
            xmppPushRegistrationHandle = cloudServicesManager.xmppAgentManager.CreatePushNotificationDevice(cloudServicesManager.pushNotificationAuthToken!!)
        }

        if (cloudServicesManager.endpointId == null) {
            AccountsLog.d(TAG, "Waiting for endpoint id. ${accountData.identifier}")
            setState(RegisteringWaitingOnEndpointId, null, requestContext)
            return
        }

        endpointIdAvailableRegistrationStep(requestContext)
    }

    /**
     * The final register step. An account handle of NON_EXISTENT_ACCOUNT_HANDLE means no cloud
     * account exists for this account. The channel then reports RegistrationFailed and detaches
     * its observer.
     */
    private fun endpointIdAvailableRegistrationStep(requestContext: RegistrationRequestContext) {
        // This is the cloud account handle stored in the account settings, not the device handle
        // created above.
        val accountHandle = accountData.getInt(EAccountSetting.XmppPushAccountHandle)
        if (accountHandle == XmppProxyRegistrationChannelImpl.NON_EXISTENT_ACCOUNT_HANDLE) {
            // Registration cannot proceed without a cloud account.
            AccountsLog.d(TAG, "Cloud account was never created. Account: ${accountData.identifier}")
            setState(RegistrationFailed, channelError(context.getString(R.string.tXmppPushCloudFailure)), requestContext)
            cloudServicesManager.detachWeakObserver(cloudServicesObserver)
            return
        }

        AccountsLog.d(TAG, "Registering for push notifications. ${accountData.identifier}")
        // The call uses both handles together with the endpoint id. The channel is marked
        // Registered right after the call returns, and the observer is detached because no further
        // cloud events are needed.
        cloudServicesManager.xmppAgentManager.RegisterForPushNotifications(xmppPushRegistrationHandle!!, accountHandle, cloudServicesManager.endpointId, "")
        setState(Registered, null, requestContext)
        cloudServicesManager.detachWeakObserver(cloudServicesObserver)
    }

    /**
     * The waiting state is set before the connection check. If the cloud is not yet connected, the
     * CloudConnected callback finds UnregisteringWaitingOnCloudConnector and completes the work.
     */
    override fun unregisterAction(action: RegistrationAction) {
        cloudServicesManager.attachWeakObserverAndConnect(cloudServicesObserver)

        // Allow the cloud handling to block unregistration.
        setState(UnregisteringWaitingOnCloudConnector, null, action.requestContext)

        if (!cloudServicesManager.isConnected()) {
            // If the cloud is not connected the unregistration will occur via the callback.
            return
        }

        cloudAvailableUnregistrationStep(action.requestContext)
    }

    private fun cloudAvailableUnregistrationStep(requestContext: RegistrationRequestContext) {
        // A missing handle means registration never reached the cloud step. The error is logged,
        // but the channel still ends Unregistered.
        if (xmppPushRegistrationHandle != null) {
            AccountsLog.d(TAG, "Unregistering push notifications. Account: ${accountData.identifier}")
            cloudServicesManager.xmppAgentManager.UnregisterForPushNotifications(xmppPushRegistrationHandle!!)
            AccountsLog.d(TAG, "Unregistered push notifications. Account: ${accountData.identifier}")
        } else {
            Log.e(TAG, "xmppPushRegistrationHandle does not exist.")
        }

        setState(Unregistered, null, requestContext)
        cloudServicesManager.detachWeakObserver(cloudServicesObserver)
    }

    override fun deleteAction(action: RegistrationAction) {
        // There is nothing to do here.
    }

    /**
     * Destruction sets Unregistered without calling UnregisterForPushNotifications and then defers
     * to the base class.
     */
    override fun destroyAction(action: RegistrationAction) {
        setState(Unregistered, null, action.requestContext)
        super.destroyAction(action)
    }

    override fun stateChangeAction(action: RegistrationAction) {
        // Any action that is not a StateChange throws a ClassCastException at this cast.
        action as StateChange
        when (action) {
            is StateChange.CloudConnected -> {
                // These two checks are separate ifs, not else-if. After the registration step the
                // state becomes RegisteringWaitingOnEndpointId, Registered or RegistrationFailed,
                // so the unregistration check below cannot also fire for the same event.
                if (typedState == RegisteringWaitingOnCloudConnector) {
                    cloudAvailableRegistrationStep(action.requestContext)
                }

                if (typedState == UnregisteringWaitingOnCloudConnector) {
                    cloudAvailableUnregistrationStep(action.requestContext)
                }
            }

            is StateChange.CloudConnectionFailed -> {
                // A connection failure fails a pending registration. A pending unregistration
                // instead ends Unregistered, with the error attached. Events that arrive in any
                // other state are ignored.
                if (typedState == RegisteringWaitingOnCloudConnector) {
                    setState(RegistrationFailed, channelError(context.getString(R.string.tXmppPushCloudFailure)), action.requestContext)
                    cloudServicesManager.detachWeakObserver(cloudServicesObserver)
                }

                if (typedState == UnregisteringWaitingOnCloudConnector) {
                    setState(Unregistered, channelError(context.getString(R.string.tXmppPushCloudFailure)), action.requestContext)
                    cloudServicesManager.detachWeakObserver(cloudServicesObserver)
                }
            }

            is StateChange.EndpointIdArrived -> {
                // An endpoint id that arrives while the channel is not waiting for one is ignored,
                // because the register step reads endpointId directly when it runs.
                if (typedState == RegisteringWaitingOnEndpointId) {
                    endpointIdAvailableRegistrationStep(action.requestContext)
                }
            }
        }
    }

    /**
     * Ends each of the three waiting states. Both registration waits fail with the cloud failure
     * error, while an unregistration wait quietly becomes Unregistered. Every branch detaches the
     * observer so that late callbacks are not received.
     */
    override fun stateChangeTimeout() {
        // The when deliberately handles only the waiting states, and every other state falls to
        // the empty else.
        @Suppress("NON_EXHAUSTIVE_WHEN")
        when (typedState) {
            RegisteringWaitingOnCloudConnector -> {
                setState(RegistrationFailed, channelError(context.getString(R.string.tXmppPushCloudFailure)),
                        RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))
                cloudServicesManager.detachWeakObserver(cloudServicesObserver)
            }
            RegisteringWaitingOnEndpointId -> {
                AccountsLog.e(TAG, "Endpoint has not arrived.")
                setState(RegistrationFailed, channelError(context.getString(R.string.tXmppPushCloudFailure)),
                        RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))
                cloudServicesManager.detachWeakObserver(cloudServicesObserver)
            }
            UnregisteringWaitingOnCloudConnector -> {
                setState(Unregistered, null,
                        RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))
                cloudServicesManager.detachWeakObserver(cloudServicesObserver)
            }
            else -> {}
        }
    }

    /**
     * Builds the error with this channel's own channel value and code 1.
     */
    private fun channelError(error: String): RegistrationChannelError {
        return RegistrationChannelError(channel, 1, error)
    }

    /**
     * Casts the base state on each read, which assumes the state is always an
     * EXmppPushRegistrationState. Any other value throws a ClassCastException.
     */
    private val typedState:EXmppPushRegistrationState
        get() = state as EXmppPushRegistrationState
}
