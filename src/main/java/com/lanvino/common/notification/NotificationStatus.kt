/*
 * Keeps one ongoing foreground-service notification that summarizes the registration state of all
 * accounts. The init block reads the NotificationsStatusEnabled setting and creates the channel.
 * It then attaches observers for that setting, the network and the accounts, and each of them
 * funnels into updateAccountNotification. That method sorts accounts into registered, push and
 * failed-push counts and picks an icon, text and tap action. It builds params through
 * NotificationHelper and calls startForeground on ControllersService with them.
 * mNotificationsStatusEnabled gates every rebuild, and turning it off or calling destroy takes the
 * service out of the foreground and removes the notification.
 */
package com.lanvino.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.util.ControllersService
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

/**
 * Implements the account change and state observer interfaces so that registration events drive
 * rebuilds. mAccountsC supplies the account list, the primary account and the filtered lists that
 * the summary is computed from.
 */
class NotificationStatus(
        val mAppContext: Context,
        val mNotificationManager: NotificationManagerCompat,
        private val mAccountsC: IAccounts) : AbstractNotification(), IAccountsChangeObserver, IAccountsStateObserver {

    private val TAG = "NotificationStatus"
    private val mSettings: Settings
    /**
     * String.hashCode is fixed by the language, so this ID is the same on every run. Both the
     * temporary status and the account status use it, so each startForeground call replaces the
     * previous notification instead of adding a second one.
     */
    private val SERVICE_NOTIFICATION_ID = "SERVICE_NOTIFICATION_ID".hashCode()
    /**
     * Cached copy of the setting, refreshed by mSettingsObserver. While it is false,
     * updateAccountNotification returns at once and posts nothing.
     */
    private var mNotificationsStatusEnabled: Boolean = false

    /**
     * The observers are stored in fields so this object keeps a reference to them for its whole
     * lifetime and can pass the same instances to attach and detach.
     */
    private var mSettingsObserver: ISettingsObserver
    private var mNetworkObserver: INetworkObserver

    init {
        mSettings = Settings.get(mAppContext)
        // The flag is read before any observer is attached, so the first callback already sees the
        // stored value.
        mNotificationsStatusEnabled = mSettings.getBool(ESetting.NotificationsStatusEnabled)

        // On Android O and later, a notification posted to a channel that does not exist is not
        // shown, so the channel is registered before anything can be posted.
        createNotificationChannel()

        mSettingsObserver = object: ISettingsObserver {
            override fun onSettingsChanged(changedSettings: Set<ESetting>) {
                if (changedSettings.contains(ESetting.NotificationsStatusEnabled)) {
                    mNotificationsStatusEnabled = mSettings.getBool(ESetting.NotificationsStatusEnabled)
                    // Enabling rebuilds and posts the status at once. Disabling calls
                    // stopForeground(true), which also removes the notification. If the service is
                    // not running, nothing is done.
                    if (mNotificationsStatusEnabled) {
                        updateAccountNotification()
                    } else {
                        val s = ControllersService.get()
                        if (s != null) {
                            s.stopForeground(true)
                        }
                    }
                }
            }
        }

        // Both events rebuild because the text depends on the connection type: the push text gets
        // a no-data suffix, and the failure text can switch to the Wi-Fi message.
        mNetworkObserver = object : INetworkObserver {
            override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
                updateAccountNotification()
            }

            override fun onNetworkDisconnected() {
                updateAccountNotification()
            }

        }

        // The settings observer is subscribed only to the NotificationsStatusEnabled key, and the
        // callback checks for that key again before acting.
        BriaGraph.settings.attachWeakObserver(mSettingsObserver, setOf(ESetting.NotificationsStatusEnabled))
        BriaGraph.networkModule.attachWeakObserver(mNetworkObserver)
        mAccountsC.attachChangeObserver(this)
        mAccountsC.attachStateObserver(this)
    }

    /**
     * Tapping opens the main activity with the params' intent action, which is null for the
     * all-fine cases and an action string otherwise. The category is status, and the rest comes
     * straight from the params.
     */
    override fun createNotificationBuilder(notificationParams: NotificationParams): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(mAppContext, notificationParams.channelId)

        val tapIntent = Intent(mAppContext, ModuleClassFinder.instance.mainActivityClass)
        tapIntent.action = notificationParams.intentAction
        builder.setContentIntent(PendingIntent.getActivity(mAppContext, 0, tapIntent, Intent.FLAG_ACTIVITY_NEW_TASK))

        builder.setSmallIcon(notificationParams.iconResId)
        builder.setTicker(notificationParams.tickerText)
        builder.setWhen(notificationParams.now)

        builder.setContentTitle(notificationParams.contentTitle)
        builder.setContentText(notificationParams.contentText)
        builder.setPriority(notificationParams.priority)

        // The notification is ongoing when the params flags contain either the ongoing bit or the
        // no-clear bit. For example, flags with only FLAG_NO_CLEAR set still give true.
        builder.setOngoing(notificationParams.flags and (NotificationCompat.FLAG_ONGOING_EVENT or NotificationCompat.FLAG_NO_CLEAR) > 0)
        builder.setCategory(NotificationCompat.CATEGORY_STATUS)

        return builder
    }

    /**
     * The notification is built before the service check, so build errors reach CrashInDebug even
     * when no service exists. Any exception is handled here rather than propagating into observer
     * callbacks. The params are recorded in NotificationHelper's active map only after
     * startForeground succeeds.
     */
    private fun createNotification(service: ControllersService?, builder: NotificationCompat.Builder, notificationParams: NotificationParams) {
        Log.d(TAG, "Starting service in foreground.")
        try {
            val notification = builder.build()
            if (service == null) {
                Log.w(TAG, "No service.")
                return
            }
            service.startForeground(notificationParams.notificationID, notification)
            Log.d(TAG, "Started service in foreground.")
            NotificationHelper.addToActiveMap(notificationParams)
        }catch (e: Exception) {CrashInDebug.with(TAG, e)}
    }

    /**
     * Earlier Android versions have no channels, so this does nothing there. Low importance posts
     * without sound, and the badge is turned off.
     */
    override fun  createNotificationChannel() {
        val notificationManager = mAppContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = mAppContext.getString(R.string.tNotificationChannelConnectivityTitle)
            val description = mAppContext.getString(R.string.tNotificationChannelConnectivityDescription)
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel("connectivity_channel_id", name, importance)
            mChannel.description = description
            mChannel.setShowBadge(false)

            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Same gate as every other path: nothing is shown while the setting is off.
     */
    override fun setupNotification() {
        updateAccountNotification()
    }

    /**
     * Remove the service notification and detach the account and network observers.
     */
    override fun destroy() {
        val s = ControllersService.get()
        if (s != null) {
            s.stopForeground(true)
        }
        // Account and network observers are detached so that later events cannot post the
        // notification again after stopForeground.
        mAccountsC.detachChangeObserver(this)
        mAccountsC.detachStateObserver(this)
        BriaGraph.networkModule.detachObserver(mNetworkObserver)
    }

    /**
     * The status notification has no buttons and handles no intents of its own; a tap goes only
     * through the content intent.
     */
    override fun handleAction(intent: Intent?) {
    }

    override fun addActionButtons(builder: NotificationCompat.Builder?, notificationParams: NotificationParams) {
    }

    /**
     * Only the private overload that takes a service is used inside this class; reaching this
     * overload is reported through CrashInDebug.
     */
    override fun createNotification(builder: NotificationCompat.Builder?, notificationParams: NotificationParams?) {
        CrashInDebug.with(TAG, "Unexpected invocation.")
    }

    private fun updateAccountNotification() {
        // The gate is checked first, so with the setting off no strings are loaded and no accounts
        // are scanned.
        if (!mNotificationsStatusEnabled ) {
            return
        }

        Log.d(TAG, "Account registration status changed")

        val tickerText = mAppContext.getString(R.string.tStatusBarNotification)

        var text: String? = null
        var iconResId: Int
        // The default is 1; the registration-failure branch raises it to 1 or 2, which is 3. The
        // value is passed through to NotificationHelper as it is.
        var timestampFlags = 1

        val primary = mAccountsC.primaryAccount
        val allAccountsCount = mAccountsC!!.accounts.size

        var regCount = 0
        var registeredPushCount = 0
        var failedPushCount = 0

        // First match wins, so each account adds to at most one counter: active SIP or XMPP, then
        // push-registered or tunnel, then failed push. Example: one active SIP, one
        // push-registered and one account matching none gives regCount 1, registeredPushCount 1,
        // failedPushCount 0, with allAccountsCount 3.
        mAccountsC.accounts.forEach {
            if (AccountsFilter.ACTIVE_SIP.pass(it) || AccountsFilter.ACTIVE_XMPP.pass(it)) {
                ++regCount
            } else if (AccountsFilter.SIP_ACTIVE_PUSH.pass(it) || it.isStrettoTunnelAccountEnabled) {
                ++registeredPushCount
            } else if (AccountsFilter.SIP_FAILED_PUSH.pass(it)) {
                ++failedPushCount
            }
        }

        // The default action points the tap at the account list; branches where nothing needs
        // attention clear it to null.
        var action: String? = "INTENT_ACTION_SHOW_ACCOUNTS"
        // True whenever any account is not actively registered, including push-only or inactive
        // ones. In the example above, 1 < 3 gives true.
        val haveAccountsInProcess = regCount < allAccountsCount
        // Set when no XMPP account is registered and at least one has failed registration
        var primaryFailure = false
        // XMPP failures count as a primary failure only when no XMPP account is currently
        // registered.
        val anyXmppAccountRegistered = mAccountsC.getAccounts(AccountsFilter.ACTIVE_XMPP).size != 0

        if (!anyXmppAccountRegistered) {
            val xmppAccounts = mAccountsC.getAccounts(AccountsFilter.XMPP)
            for (xa in xmppAccounts) {
                if (xa.state == ERegistrationState.RegistrationFailed) {
                    primaryFailure = true
                    break
                }
            }
        }

        // With nothing actively registered, the push summary is used if the push feature is on and
        // any push accounts exist. Otherwise the notification shows logged out or failed.
        if (regCount == 0) {
            if (mSettings.getBool(ESetting.FeaturePush) && (registeredPushCount > 0 || failedPushCount > 0)) {
                timestampFlags = 1
                // Example: 1 registered and 2 failed gives tMultiplePushRegisteredAndFailed
                // formatted with (1, 2). If no data network is connected, the no-data text is
                // appended after " - ".
                if (registeredPushCount == 1) {
                    iconResId = R.drawable.ic_stat_notify_push
                    if (failedPushCount > 0) {
                        text = String.format(mAppContext.getString(R.string.tMultiplePushRegisteredAndFailed), registeredPushCount, failedPushCount)
                    } else {
                        text = mAppContext.getString(R.string.tSingleLoggedInPush)
                        action = null
                    }

                    if (BriaGraph.networkModule.getConnectionType() === INetworkObserver.ENetworkType.NONE) {
                        text = text + " - " + mAppContext.getString(R.string.tNoDataNetworkAvailable)
                    }
                } else {
                    // Here registeredPushCount is 0 or at least 2, and a count of 0 implies
                    // failedPushCount > 0. Traces: (0, 1) gives tSinglePushFailed, (0, 3) gives
                    // tMultiplePushFailed(3), and (2, 0) gives tMultipleLoggedInPush(2) with no
                    // action.
                    iconResId = R.drawable.ic_stat_notify_push
                    if (failedPushCount > 0) {
                        if (registeredPushCount > 0) {
                            text = String.format(mAppContext.getString(R.string.tMultiplePushRegisteredAndFailed), registeredPushCount, failedPushCount)
                        } else {
                            if (failedPushCount == 1) {
                                text = mAppContext.getString(R.string.tSinglePushFailed)
                            } else {
                                text = String.format(mAppContext.getString(R.string.tMultiplePushFailed), failedPushCount)
                            }
                        }
                    } else {
                        text = String.format(mAppContext.getString(R.string.tMultipleLoggedInPush), registeredPushCount)
                        action = null
                    }
                }
            } else {
                iconResId = R.drawable.ic_stat_notify_notregistered

                // && binds tighter than ||, so this reads as (primary exists and failed) or
                // primaryFailure.
                if (primary != null && primary.state == ERegistrationState.RegistrationFailed || primaryFailure) {
                    timestampFlags = 1 or 2
                    text = mAppContext.getString(R.string.tAccountRegistrationFailed)
                    // With Wi-Fi-only registration on and a connection that is not Wi-Fi, the
                    // failure text is replaced with the check-Wi-Fi message.
                    if (mSettings!!.getBool(ESetting.FeatureWifiOnlyRegistration)) {
                        val connType = BriaGraph.networkModule.getConnectionType()
                        if (connType !== INetworkObserver.ENetworkType.WIFI) {
                            text = mAppContext.getString(R.string.tCheckYourWiFi)
                        }
                    }
                } else {
                    text = mAppContext.getString(R.string.tLoggedOut)
                }
                // Both the failure and the logged-out cases send the tap with the
                // unregistered-account action.
                action = "NOTIFICATION_UNREGISTERED_ACCOUNT"
            }
        } else if ((primary != null && (primary.state == ERegistrationState.Unregistered || primary.state == ERegistrationState.RegistrationFailed)) && haveAccountsInProcess) {
            // Reached when at least one account is registered, the primary is unregistered or
            // failed, and some account is not active. The action stays on the account list and the
            // flags stay 1.
            text = mAppContext.getString(R.string.tPartialLoggedIn)
            iconResId = R.drawable.ic_stat_notify_registered
        } else {
            // The one-registered and many-registered branches use the same format strings with
            // regCount as the first argument. They differ only in the plain case: tSingleLoggedIn
            // versus tMultipleLoggedIn(regCount).
            if (regCount == 1) {
                if (registeredPushCount > 0) {
                    iconResId = R.drawable.ic_stat_notify_push
                    if (failedPushCount > 0) {
                        text = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushAndFailed), regCount, registeredPushCount, failedPushCount)
                    } else {
                        text = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPush), regCount, registeredPushCount)
                        action = null
                    }
                } else {
                    if (failedPushCount > 0) {
                        text = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushFailed), regCount, failedPushCount)
                    } else {
                        text = mAppContext.getString(R.string.tSingleLoggedIn)
                        action = null
                    }
                    iconResId = R.drawable.ic_stat_notify_registered
                }
            } else if (regCount > 1) {
                // The registered icon is set first and replaced by the push icon when any push
                // account exists. Example: regCount 2, push 1, failed 0 gives
                // tMultipleLoggedInWithPush(2, 1) and no action.
                iconResId = R.drawable.ic_stat_notify_registered
                if (registeredPushCount > 0) {
                    iconResId = R.drawable.ic_stat_notify_push
                    if (failedPushCount > 0) {
                        text = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushAndFailed), regCount, registeredPushCount, failedPushCount)
                    } else {

                        text = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPush), regCount, registeredPushCount)
                        action = null
                    }
                } else {
                    if (failedPushCount > 0) {
                        text = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushFailed), regCount, failedPushCount)
                    } else {
                        text = String.format(mAppContext.getString(R.string.tMultipleLoggedIn), regCount)
                        action = null
                    }
                }
            } else {
                text = null
                action = null
                iconResId = 0
            }

        }

        val now = System.currentTimeMillis()
        // The same SERVICE_NOTIFICATION_ID on every rebuild makes this replace the current status
        // rather than stack a new one.
        val notificationParams: NotificationParams = NotificationHelper.updateNotificationParams(
                SERVICE_NOTIFICATION_ID, iconResId, null, tickerText, text, null, -1, action, NotificationParams.ENotificationType.Ongoing, null, false, timestampFlags, now)

        val builder = createNotificationBuilder(notificationParams)

        // If the service is null, createNotification logs and returns, and the next account or
        // network event tries again.
        val service = ControllersService.get()
        createNotification(service, builder, notificationParams)
    }

    /**
     * Posts a "starting application" status under the same ID, with the not-registered icon and
     * its own action. Unlike updateAccountNotification, it does not check the setting. The first
     * account rebuild replaces it because the ID is shared.
     */
    fun createTemporaryStatus(service: ControllersService) {

        val tickerText = mAppContext.getString(R.string.tStatusBarNotification)
        val mText = mAppContext.getString(R.string.tStartingApplication)
        val timestampFlags = 1

        val now = System.currentTimeMillis()
        val notificationParams: NotificationParams = NotificationHelper.updateNotificationParams(
                SERVICE_NOTIFICATION_ID, R.drawable.ic_stat_notify_notregistered, null, tickerText, mText, null, -1, "NOTIFICATION_STATUS_TEMPORARY", NotificationParams.ENotificationType.Ongoing, null, false, timestampFlags, now)

        val builder = createNotificationBuilder(notificationParams)

        createNotification(service, builder, notificationParams)
    }

    /**
     * Any change to the account list, such as an addition, removal or edit, rebuilds the whole
     * summary.
     */
    override fun onAccountsChanged(changes: AccountsChangeInfo?) {
        updateAccountNotification()
    }

    /**
     * Per-account state callbacks are ignored; rebuilds come from onChannelStateChanged instead.
     */
    override fun onStateChanged(account: Account, state: ERegistrationState) {
    }

    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        // Channel changes while the account is still Registering are skipped, so the text is
        // rebuilt only once the account settles into another state.
        if (account.state != ERegistrationState.Registering) {
            updateAccountNotification()
        }
    }
}
