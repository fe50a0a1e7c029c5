/*
 * Decides which XMPP registration channels to create, register, unregister and tear down for one
 * account as its lifecycle events arrive. With the account's UsePushNotifications setting on, it
 * keeps two channels: XmppProxy is registered while the app is in the foreground and XmppPush
 * while it is in the background, and it swaps them on background, foreground and shutdown. With
 * the setting off, it drives only the plain Xmpp channel. Each hook first asks the base class for
 * a RegistrationRequestContext, queues channel actions with that same context and returns it. The
 * Enabled setting gates every register call, and isReadyToShutdown reads channel states to tell
 * whether shutdown-time transitions have settled.
 */
package com.lanvino.common.controller.accounts.core.registration

import android.content.Context
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.XmppProxyAccounts
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push.EXmppPushRegistrationState
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.Log
import com.rendator.sdk.android.SipPhoneAndroid

class XmppRegistrationManager(
    context: Context,
    sipPhoneAndroid: SipPhoneAndroid,
    observer: IRegistrationManagerObserver,
    accountData: AccountData,
    isAppInBackground: Boolean,
    private val settings: ISettingsReader<ESetting>,
    private val xmppProxyAccounts: XmppProxyAccounts
) : AbstractRegistrationManager(context, sipPhoneAndroid, observer, accountData, isAppInBackground) {

    /**
     * The !! throws NullPointerException if the reference yields null, and every setting check
     * below goes through this call.
     */
    private fun getAccountData(): AccountData {
        return mAccountDataRef.get()!!
    }

    /**
     * Read again on each access, so the hooks always branch on the current value of the setting.
     */
    private val usePushNotifications: Boolean
        get() = getAccountData().getBool(EAccountSetting.UsePushNotifications)

    public override fun onCreate(): RegistrationRequestContext {
        val context = super.onCreate()
        // In push mode both channels are created up front but only one is registered, so later
        // background and foreground switches just register and unregister. mIsAppInBackground at
        // creation time picks which one.
        if (usePushNotifications) {
            // The proxy accounts are started before either channel is created.
            xmppProxyAccounts.start()
            getChannel(ERegistrationChannel.XmppPush).create(context)
            getChannel(ERegistrationChannel.XmppProxy).create(context)
            if (getAccountData().getBool(EAccountSetting.Enabled)) {
                if (mIsAppInBackground) {
                    getChannel(ERegistrationChannel.XmppPush).register(context)
                }
                else {
                    getChannel(ERegistrationChannel.XmppProxy).register(context)
                }
            }
        }
        else {
            getChannel(ERegistrationChannel.Xmpp).create(context)
            if (getAccountData().getBool(EAccountSetting.Enabled)) {
                getChannel(ERegistrationChannel.Xmpp).register(context)
            }
        }
        return context
    }

    /**
     * Only registers and never creates channels, so the channels for the current mode must already
     * exist from onCreate.
     */
    public override fun onEnable(): RegistrationRequestContext? {
        val context = super.onEnable()
        if (getAccountData().getBool(EAccountSetting.Enabled)) {
            if (usePushNotifications) {
                if (mIsAppInBackground) {
                    getChannel(ERegistrationChannel.XmppPush).register(context)
                }
                else {
                    getChannel(ERegistrationChannel.XmppProxy).register(context)
                }
            }
            else {
                getChannel(ERegistrationChannel.Xmpp).register(context)
            }
        }
        return context
    }

    public override fun onDisable(): RegistrationRequestContext? {
        val context = super.onDisable()
        // Both push-mode channels are unregistered whichever one is active, with no existence
        // check here.
        if (usePushNotifications) {
            getChannel(ERegistrationChannel.XmppPush).unregister(context)
            getChannel(ERegistrationChannel.XmppProxy).unregister(context)
        }
        else {
            getChannel(ERegistrationChannel.Xmpp).unregister(context)
        }
        return context
    }

    public override fun onDelete(): RegistrationRequestContext? {
        AccountsLog.d(TAG, "onDelete [start]")
        val context = super.onDelete()
        // XmppPush is torn down in the order unregister, delete, destroy; the proxy and plain Xmpp
        // channels get the same sequence through the helpers below.
        if (usePushNotifications) {
            getChannel(ERegistrationChannel.XmppPush).unregister(context)
            getChannel(ERegistrationChannel.XmppPush).delete(context)
            getChannel(ERegistrationChannel.XmppPush).destroy(context)
            deleteXmppProxyChannel(context)
        }
        else {
            deleteXmppChannel(context)
        }
        AccountsLog.d(TAG, "onDelete [end]")
        return context
    }

    public override fun onShutdown(): RegistrationRequestContext? {
        AccountsLog.d(TAG, "onShutdown")
        val context = super.onShutdown()
        // An enabled push-mode account is handed over to XmppPush on shutdown, while a disabled
        // one has both push-mode channels fully torn down.
        if (usePushNotifications) {
            if (getAccountData().getBool(EAccountSetting.Enabled)) {
                AccountsLog.d(TAG, "Registering for xmpp push")
                getChannel(ERegistrationChannel.XmppPush).register(context)
                getChannel(ERegistrationChannel.XmppProxy).unregister(context)
            }
            else {
                AccountsLog.d(TAG, "Account is disabled, not registering for xmpp push")
                if (channelExists(ERegistrationChannel.XmppPush)) {
                    getChannel(ERegistrationChannel.XmppPush).unregister(context)
                    getChannel(ERegistrationChannel.XmppPush).delete(context)
                    getChannel(ERegistrationChannel.XmppPush).destroy(context)
                }
                deleteXmppProxyChannel(context)
            }
        }
        else {
            deleteXmppChannel(context)
        }
        return context
    }

    /**
     * Each channel state is cast to the state type for that channel, so a state of another type
     * throws ClassCastException. Example: enabled, push mode, proxy Unregistered, push still
     * registering gives false; once push reaches Registered or RegistrationFailed it gives true.
     * The !== checks compare enum constants by identity, which for enums matches !=.
     */
    override fun isReadyToShutdown(): Boolean {
        if (usePushNotifications) {
            if (channelExists(ERegistrationChannel.XmppProxy)) {
                val state: IRegistrationChannelState? = getChannelState(ERegistrationChannel.XmppProxy)
                // The proxy must be fully Unregistered before shutdown can proceed, whether or not
                // the account is enabled.
                if ((state as EXmppProxyRegistrationState).getState() !== ERegistrationState.Unregistered) {
                    return false
                }
            }
            if (channelExists(ERegistrationChannel.XmppPush)) {
                val state: IRegistrationChannelState? = getChannelState(ERegistrationChannel.XmppPush)
                val pushState = state as EXmppPushRegistrationState
                // For a disabled account the push channel's state is ignored, because onShutdown
                // tears it down instead of registering it.
                if (getAccountData().getBool(EAccountSetting.Enabled)) {
                    // RegistrationFailed counts as settled, so a failed push registration does not
                    // hold shutdown back indefinitely.
                    if (pushState.getState() !== ERegistrationState.Registered && pushState.getState() !== ERegistrationState.RegistrationFailed) {
                        return false
                    }
                }
            }
        }
        else {
            if (channelExists(ERegistrationChannel.Xmpp)) {
                val state: IRegistrationChannelState? = getChannelState(ERegistrationChannel.Xmpp)
                if ((state as EXmppRegistrationState).getState() !== ERegistrationState.Unregistered) {
                    return false
                }
            }
        }
        return true
    }

    override fun haveCall(): Boolean {
        return false
    }

    public override fun onBackground(): RegistrationRequestContext? {
        val context = super.onBackground()
        if (usePushNotifications) {
            if (getAccountData().getBool(EAccountSetting.Enabled)) {
                // The incoming channel is queued for registration before the outgoing one is
                // unregistered. Outside push mode, only the base class handles going to the
                // background.
                getChannel(ERegistrationChannel.XmppPush).register(context)
                getChannel(ERegistrationChannel.XmppProxy).unregister(context)
            }
        }
        return context
    }

    public override fun onForeground(): RegistrationRequestContext? {
        val context = super.onForeground()
        if (usePushNotifications) {
            if (getAccountData().getBool(EAccountSetting.Enabled)) {
                // Mirrors onBackground: proxy registered first, then push unregistered.
                getChannel(ERegistrationChannel.XmppProxy).register(context)
                getChannel(ERegistrationChannel.XmppPush).unregister(context)
            }
        }
        return context
    }

    override fun onChannelStateChanged(channel: AbstractRegistrationChannel, requestContext: RegistrationRequestContext) {
        AccountsLog.d(TAG, "onChannelStateChanged - channel: ${channel.channel.name} state: ${channel.state.name} request origin: ${requestContext.getOrigin().name}")
        super.onChannelStateChanged(channel, requestContext)
    }

    /**
     * Runs unregister, delete, destroy in that order, and only when the channel exists. If it does
     * not, nothing is queued.
     */
    private fun deleteXmppChannel(requestContext: RegistrationRequestContext) {
        if (channelExists(ERegistrationChannel.Xmpp)) {
            getChannel(ERegistrationChannel.Xmpp).unregister(requestContext)
            getChannel(ERegistrationChannel.Xmpp).delete(requestContext)
            getChannel(ERegistrationChannel.Xmpp).destroy(requestContext)
        }
    }

    private fun deleteXmppProxyChannel(requestContext: RegistrationRequestContext) {
        if (channelExists(ERegistrationChannel.XmppProxy)) {
            getChannel(ERegistrationChannel.XmppProxy).unregister(requestContext)
            getChannel(ERegistrationChannel.XmppProxy).delete(requestContext)
            getChannel(ERegistrationChannel.XmppProxy).destroy(requestContext)
        }
    }

    /**
     * The base onSettingsChanged runs exactly once on every path, either inside the ImPresence
     * branch or at the end. Example: changed = {ImPresence}, ImPresence now true, account enabled,
     * push mode, app in foreground, so XmppProxy is registered with the base's context. If
     * ImPresence turned false, or other settings changed, only the base handling runs and no
     * channel is unregistered here.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>): RegistrationRequestContext {
        Log.d(TAG, "Settings have changed.")
        if (changedSettings.contains(ESetting.ImPresence)) {
            Log.d(TAG, "ImPresence has changed.")
            if (settings.getBool(ESetting.ImPresence)) {
                Log.d(TAG, "ImPresence is true now.")
                // The context must come from the base call before any register, because the
                // channel actions are queued against it.
                val requestContext: RegistrationRequestContext = super.onSettingsChanged(changedSettings)
                if (getAccountData().getBool(EAccountSetting.Enabled)) {
                    Log.d(TAG, "Account is enabled, put register action on queue.")
                    if (usePushNotifications) {
                        if (mIsAppInBackground.not()) {
                            getChannel(ERegistrationChannel.XmppProxy).register(requestContext)
                        }
                        else {
                            getChannel(ERegistrationChannel.XmppPush).register(requestContext)
                        }
                    }
                    else {
                        getChannel(ERegistrationChannel.Xmpp).register(requestContext)
                    }
                }
                return requestContext
            }
        }

        return super.onSettingsChanged(changedSettings)
    }

    companion object {
        private var TAG = "XmppRegistrationManager"
    }
}
