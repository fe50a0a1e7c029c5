/*
 * Tracks SIP presence for buddy contacts. It creates outgoing presence subscriptions to contacts,
 * accepts incoming ones from contacts on the account's own domain, and publishes the user's own
 * presence, all through each SIP account's SDK presence API. Every subscription lives in one
 * concurrent map from SDK subscription to PresenceSubInfo, and all lookups, cancellations and
 * NOTIFY loops walk that map; publications are kept per account. Observers of registration,
 * account settings and the ImPresence setting drive sipAccountConnected and
 * sipAccountDisconnected, which set up or tear down handlers, publications and subscriptions. SDK
 * callbacks and own-presence updates become BuddyPresence reports to IObserver listeners, or
 * PUBLISH and NOTIFY messages, and destroy must be called to detach what init attached.
 */
package com.lanvino.common.controller.presence

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Pair
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.license.ILicenseCtrlActions
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.sdkwrapper.SdkFieldDecoder
import com.lanvino.common.sdkwrapper.TypeMapping
import com.lanvino.common.sip.EStandardSipStatus
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.SyncObservableDelegate
import com.rendator.sdk.SipPresenceApi
import com.rendator.sdk.SipPresencePublication
import com.rendator.sdk.SipPresenceSubscription
import com.rendator.sdk.handler.SipPresencePublicationHandler
import com.rendator.sdk.handler.SipPresenceSubscriptionHandler
import com.rendator.sdk.pb.Presence
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Performs both IMPS subscriptions and publications on behalf of SipBuddies.
 */
class SipBuddyPresenceController(
        private val context: Context,
        private val settings: Settings,
        private val sipBuddyAccounts: SipBuddyAccounts,
        private val accounts: IAccounts,
        private val ownPresenceManager: OwnPresenceManager,
        private val licenseCtrl: ILicenseCtrlActions,
        private val contactsDB: ContactsDB
) : SipPresenceSubscriptionHandler {
    /**
     * Listeners that receive every remote presence change; outside code reaches them through
     * observable.
     */
    private val mObservers: SyncObservableDelegate<IObserver> = SyncObservableDelegate()

    /**
     * Metadata for one SDK subscription: the account nickname it belongs to, the contact key, and
     * a Presence.SubscriptionType_* value telling whether we watch the contact (Outgoing) or the
     * contact watches us (Incoming).
     */
    inner class PresenceSubInfo(val mAccountId: String, val mRemoteAddress: SipChatParticipantKey, val mType: Int)

    // TODO: Account could be replaced with the string account id (accountId.toString())
    private val subscriptions = ConcurrentHashMap<SipPresenceSubscription, PresenceSubInfo>()
    /**
     * At most one publication per account. Only accounts flagged IsPresenceAgent get one, and a
     * publication failure removes its entry by value.
     */
    private val publications = ConcurrentHashMap<Account, SipPresencePublication>()

    /**
     * Each report is keyed by the contact's address. Reports come from the initial Unknown,
     * Offline on unsubscribe or end, PendingAuthorization, Unknown on teardown, and statuses
     * parsed from incoming NOTIFYs.
     */
    interface IObserver {
        /**
         * @param remoteAddr The SipBuddy's address
         */
        fun onRemoteSipEndPresenceChanged(remoteAddr: SipChatParticipantKey, presence: BuddyPresence)
    }

    /**
     * Maps each account nickname to whether buddy subscriptions were set up on it. A missing entry
     * counts as false; the map is read and written from registration callbacks and from the
     * delayed runnable.
     */
    private val mAccBuddySubscribed = HashMap<String, Boolean>()
    /**
     * The last status published by publishSipPresence, shared by all accounts; incoming
     * subscriptions are accepted with it.
     */
    private var mLastStatus = EPresenceStatus.Unknown
    /**
     * The note sent with mLastStatus, both in PUBLISH and in NOTIFYs and accepts.
     */
    private var mLastCNote = ""
    /**
     * The last status that passed the filter in onIncomingPresenceStatusEvent, taken from any
     * subscription; it decides whether a following Unknown is suppressed.
     */
    private var mLastSipPresenceRecvd = EPresenceStatus.Unknown

    /**
     * Posts the delayed buddy subscription onto the main looper; destroy clears any callback still
     * pending.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Read once in init. When true, each connected account also subscribes to its own address so
     * that server-side presence can feed own presence.
     */
    private var mFeaturePassivePresence = false

    /**
     * The attach point for IObserver listeners.
     */
    val observable: SyncObservableDelegate<IObserver> get() {
        return mObservers
    }

    /**
     * Detaches the four observers attached in init and drops pending delayed work. Subscriptions
     * and publications are not ended here; cancelAllSipSubscriptions and sipAccountDisconnected do
     * that.
     */
    fun destroy() {
        ownPresenceManager.observable2.detachObserver(mOwnPresenceManagerObserver)
        accounts.detachChangeObserver(mAccountsChangeObserver)
        accounts.detachStateObserver(mAccountsStateObserver)
        settings.detachObserver(mSettingsObserver)
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Start subscribing to SIP presence for the given contact.
     *
     * @return true if a presence subscription exists or was started.
     */
    fun sipSubscribe(account: Account?, remoteAddress: SipChatParticipantKey?): Boolean {
        if (account == null) {
            Log.w(TAG, "Account is null")
            return false
        }
        if (remoteAddress == null) {
            Log.w(TAG, "remoteAddress is null")
            return false
        }

        // A subscription requires the IMPS license feature and both the FeatureImps and ImPresence
        // settings. If any check fails, the method returns false and nothing is created.
        if (!licenseCtrl.checkFeature(EFeature.IMPS)) {
            Log.w(TAG, "Not licenced.")
            return false
        }
        if (!settings.getBool(ESetting.FeatureImps)) {
            Log.w(TAG, "FeatureImps unavailable.")
            return false
        }
        if (!settings.getBool(ESetting.ImPresence)) {
            Log.w(TAG, "ImPresence unavailable.")
            return false
        }
        // Without the SDK SIP account there is no presence API to subscribe through.
        val sipAcc = account.sdkSipAccount
        if (sipAcc == null) {
            Log.w(TAG, "sipAcc unavailable.")
            return false
        }
        val pres = SipPresenceApi.get(sipAcc)
        // The nickname is the account key stored in PresenceSubInfo and matched by findSub. The
        // same contact reached through a different account or API therefore gets its own
        // subscription.
        val accId = account.nickname

        // Subscribing to same contact repeatedly; keep the old subscription.
        if (findSub(pres, accId, remoteAddress, Presence.SubscriptionType_Outgoing) == null) {
            // Create SDK object to track the subscription
            val s = pres.createSubscription()

            // Expiry and both resubscribe bounds all take the account's SubscribeRefresh value.
            // For example, 3600 gives a 3600-second expiry with the minimum and maximum
            // resubscribe times both pinned to 3600.
            val subSettings = Presence.PresenceSubscriptionSettings()
            val refresh = account.getInt(EAccountSetting.SubscribeRefresh)
            subSettings.expiresSeconds = refresh
            subSettings.minTimeBeforeResubscribeInSeconds = refresh
            subSettings.maxTimeBeforeResubscribeInSeconds = refresh
            s.applySubscriptionSettings(subSettings)

            // Create local metadata
            val accountId = account.nickname
            // The Outgoing type lets findSub detect duplicates on later calls, and lets
            // handleSubscriptionEnded report Offline for this contact.
            val info = PresenceSubInfo(accountId, remoteAddress, Presence.SubscriptionType_Outgoing)

            // Perform the subscription
            s.addParticipant(SipAddressUtils.sipify(remoteAddress.formattedAsEmailAddress))
            // The SDK handlers resolve events through the subscriptions map, so an event for this
            // subscription is matched only once the entry below is stored.
            s.start()

            // Save references
            subscriptions[s] = info

            // Report an initial "unknown" presence
            mObservers.notifyObservers(object : INotificationAction<IObserver> {
                // Listeners see Unknown until the first NOTIFY or state change arrives for this
                // contact.
                override fun execute(observer: IObserver) {
                    observer.onRemoteSipEndPresenceChanged(remoteAddress, BuddyPresence(EPresenceStatus.Unknown, ""))
                }
            })
        }
        // Also true when an identical outgoing subscription already existed and nothing new was
        // created.
        return true
    }

    /**
     * Stop watching presence of the given contact.
     * @param remoteAddress
     * @return true if a subscription was found and stopped.
     */
    fun sipUnsubscribe(accId: String, remoteAddress: SipChatParticipantKey?): Boolean {
        // A null address is reported through CrashInDebug and treated as nothing to stop.
        if (remoteAddress == null) {
            CrashInDebug.with(TAG, "remoteAddress is null")
            return false
        }

        // A null API matches any presence API, so the outgoing subscription is found by account
        // nickname and contact alone.
        val s = findSub(null /*any pres*/, accId, remoteAddress, Presence.SubscriptionType_Outgoing)
        if (s != null) {
            s.end()
            // Offline is reported only if this call removed the entry; if another path already
            // removed it, no second Offline is sent from here.
            if (subscriptions.remove(s) != null) {
                mObservers.notifyObservers(object : INotificationAction<IObserver> {
                    override fun execute(observer: IObserver) {
                        observer.onRemoteSipEndPresenceChanged(remoteAddress, BuddyPresence(EPresenceStatus.Offline, ""))
                    }
                })
            }
            // True whenever a matching subscription was found and ended, even if its map entry was
            // already gone.
            return true
        }
        return false
    }

    /**
     * Cancels and removes all presence subscriptions for the given extension
     * @param remoteAddress
     */
    fun cancelAllSipSubscriptions(remoteAddress: SipChatParticipantKey?) {
        if (remoteAddress == null) {
            CrashInDebug.with(TAG, "remoteAddress is null")
            return
        }
        // Matches are collected first and ended afterwards. Both incoming and outgoing types
        // match, and listeners are not told of any presence change.
        val set: Set<MutableMap.MutableEntry<SipPresenceSubscription, PresenceSubInfo>> = subscriptions.entries
        val removals: MutableCollection<MutableMap.MutableEntry<SipPresenceSubscription, PresenceSubInfo>> = ArrayList()
        for (entry in set) {
            val info = entry.value
            if (info.mRemoteAddress == remoteAddress) {
                removals.add(entry)
            }
        }

        // Remove them individually
        for (entry in removals) {
            // The SDK subscription is ended before its map entry is dropped.
            entry.key.end()
            subscriptions.remove(entry.key)
        }
    }

    /**
     * Cancels and removes all presence subscriptions
     */
    fun cancelAllSipSubscriptions() {
        // ConcurrentHashMap iteration allows removal during the loop. Every subscription, incoming
        // or outgoing, is ended and dropped without notifying listeners.
        for (entry in subscriptions) {
            val sub = entry.key
            sub.end()
            subscriptions.remove(sub)
        }
    }

    /**
     * Cancels presence subscriptions for buddies that have merged away and establishes them for those that have arrived.
     */
    fun updateSipSubscriptions(sipBuddies: Set<SipChatParticipantKey>) {
        // Cancellations run first, so the creation list below is computed against the already
        // pruned map.
        for (entry in PresenceControllerCompanion.getSubscriptionsToCancel(sipBuddies, subscriptions)) {
            val sub = entry.key
            sub.end()
            subscriptions.remove(sub)
        }
        for (newBuddy in PresenceControllerCompanion.getSubscriptionsToCreate(sipBuddies, subscriptions)) {
            // Each new buddy is subscribed through a registered account for its server. A buddy
            // whose server has no such account gets no subscription on this pass.
            val accountWrapper: Optional<Account> = sipBuddyAccounts.findRegisteredAccountForServer(newBuddy.server)
            if (accountWrapper.hasValue) {
                // sipSubscribe can still decline because of licence or settings; its result is not
                // checked here.
                sipSubscribe(accountWrapper.value, newBuddy)
            }
        }
    }

    /**
     * Handling own presence status from the server
     */
    override fun onIncomingPresenceStatusEvent(subscription: SipPresenceSubscription, evt: Presence.PresenceEvents.IncomingPresenceStatusEvent) {
        // Incoming NOTIFY flow: resolve the contact, map the status, fall back to the XML body,
        // filter Unknown, optionally feed own presence, then notify listeners.
        Log.d(TAG, "onIncomingPresenceStatusEvent h:" + subscription.handle() + " s:" + SdkFieldDecoder.decodePresenceStatus(evt.status))

        // Lookup the subscription object to resolve the remoteAddress
        val info = subscriptions[subscription]
        // Events for subscriptions not in the map, such as ones already removed, are ignored.
        if (info == null) {
            Log.w(TAG, "Incoming presence status for unrecognized subscription " + subscription.handle())
            return
        }
        var statusMsg = ""
        // Canned SDK statuses map directly. The note comes from the nano note of statusUpdate when
        // that is present.
        var status: EPresenceStatus? = TypeMapping.mapCannedStatus(evt.status)

        if (evt.statusUpdate != null) {
            if (evt.statusUpdate.nano != null) {
                statusMsg = evt.statusUpdate.nano.note
            }
        }

        // Map non-canned values from XML.
        if (status === EPresenceStatus.Other || status === EPresenceStatus.Unknown) {
            // The XML result replaces both the status and the note. For example, a tuple with
            // basic open and no rpid:other becomes Available with an empty note, discarding any
            // nano note.
            val presenceAndNote = mapOtherPresenceFromXml(evt.xml)
            status = presenceAndNote.first
            statusMsg = presenceAndNote.second
        }

        // Unknown is dropped when the previous accepted status was OnThePhone, Available or
        // Connected. Because mLastSipPresenceRecvd is shared, that previous status may have come
        // from a different contact's subscription.
        if (status === EPresenceStatus.Unknown) {
            if (mLastSipPresenceRecvd === EPresenceStatus.OnThePhone || mLastSipPresenceRecvd === EPresenceStatus.Available || mLastSipPresenceRecvd === EPresenceStatus.Connected) {
                // Keep the last active status instead of reporting Unknown.
                return
            }
        }
        // Only statuses that get past the filter update the last-received value.
        mLastSipPresenceRecvd = status!!
        val api = subscription.api
        // The SDK account behind the subscription's API identifies the local account the event
        // belongs to.
        val account: Account? = accounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(api.account))
        if (account == null) {
            Log.w(TAG, "Account not found for SDK account: " + api.account)
            return
        }

        // We have to unwrap this info to determine which accounts was used for the subscription.
        // This will be used to be sure that self subscription is coming from the same account.
        val senderKey: SipChatParticipantKey? = SipChatParticipantKey.createFromAccount(account)
        // With passive presence on, a NOTIFY on the subscription to the account's own address also
        // becomes own presence. A note equal to the status's display string, compared in
        // lowercase, is cleared; for example, a note "away" with a status shown as "Away" becomes
        // an empty note.
        if (mFeaturePassivePresence && senderKey == info.mRemoteAddress) {
            Log.d(TAG, "onIncomingPresenceStatusEvent - incoming self presence, a:" + info.mRemoteAddress + " acc:" + account.identifier)
            if (statusMsg != null) {
                val statusString = status.getString(context).lowercase(Locale.getDefault())
                val statusMsgLowerCase = statusMsg.lowercase(Locale.getDefault())
                if (TextUtils.equals(statusString, statusMsgLowerCase)) {
                    statusMsg = ""
                }
            }
            ownPresenceManager.handleIncomingPassivePresence(OwnPresence(status, statusMsg))
        }
        Log.d(TAG, "incoming presence a:" + info.mRemoteAddress + " s:" + status.getString(context) + " n:" + statusMsg + " acc:" + account.identifier)
        // Self presence is also reported to listeners, like any other contact.
        val presence = BuddyPresence(status, statusMsg)
        mObservers.notifyObservers(object : INotificationAction<IObserver> {
            override fun execute(observer: IObserver) {
                observer.onRemoteSipEndPresenceChanged(info.mRemoteAddress, presence)
            }
        })
    }

    /**
     * Handling subscription request from the server
     */
    override fun onNewPresenceSubscriptionEvent(subscription: SipPresenceSubscription, evt: Presence.PresenceEvents.NewPresenceSubscriptionEvent) {
        Log.d(TAG, "onNewPresenceSubscriptionEvent  h:" + subscription.handle() + " t:" + SdkFieldDecoder.decodeSubscriptionType(evt.subscriptionType) + " addr: " + evt.remoteAddress)
        // The address arrives in SIP URI form and is unsipified before it is parsed into a key.
        val remoteAddress = SipAddressUtils.unSipify(evt.remoteAddress)
        // TODO: Do we need to handle endpoint subscriptions here?
        if (evt.subscriptionType == Presence.SubscriptionType_Incoming) {
            // Subscription types other than Incoming reach none of this block and get neither
            // accept nor reject.
            val api = subscription.api
            val account: Account? = accounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(api.account))
            if (account == null) {
                Log.w(TAG, "Account not found for SDK account: " + api.account)
                return
            }

            // Accept only subscriptions whose address belongs to the account's domain,
            // and only when IM presence is enabled on the account; reject the rest.
            val accServer = Server.tryCreateFromString(account.getStr(EAccountSetting.Domain))
            // Set up a SipChatParticipantKey for this remote address
            val senderKey = SipChatParticipantKey.tryCreateFromString(remoteAddress)
            // Accepted only when the key parses, the account's Domain parses, both servers are
            // equal, and the account has IsIMPresence. For example, a request from a contact on a
            // different domain is rejected with SC_NOT_FOUND.
            if (senderKey != null &&
                    accServer != null &&
                    senderKey.server == accServer &&
                    account.getBool(EAccountSetting.IsIMPresence)) {
                // Remember the incoming subscription
                val accountId = account.nickname
                // Stored as Incoming so that publishSipPresence sends NOTIFYs to it and so that
                // its final end tears down the matching outgoing subscription.
                val info = PresenceSubInfo(accountId, senderKey, Presence.SubscriptionType_Incoming)
                subscriptions[subscription] = info
                // Accepting with the last published status and note gives the watcher current
                // presence at once. Before any publish, these are Unknown and an empty note.
                subscription.accept(TypeMapping.mapPresenceStatus(mLastStatus), mLastCNote)

                // Subscribe to the buddy that is making us available.
                // Gives us their presence as well
                Log.d(TAG, "Subscription accepted, subscribing to: $senderKey")
                // This is a reciprocal watch; sipSubscribe creates nothing if an outgoing
                // subscription to this contact already exists on this API and account.
                sipSubscribe(account, senderKey)
            } else {
                // Rejected requests are never stored in the map.
                subscription.reject(EStandardSipStatus.SC_NOT_FOUND.code)
            }
        }
    }

    /**
     * Called from the SDK end event, and with retryTime 0 from sipAccountDisconnected. A final end
     * (retryTime 0) of an incoming subscription removes it and ends our outgoing subscription to
     * the same contact on the same account. An outgoing subscription reports Offline for any retry
     * time and is left in the map.
     */
    private fun handleSubscriptionEnded(subscription: SipPresenceSubscription, retryTime: Int) {
        val info = subscriptions[subscription]
        if (info != null) {
            Log.d(TAG, "handleSubscriptionEnded a:" + info.mRemoteAddress + " t:" + info.mType)

            // An incoming subscription ended for good: drop the matching outgoing one.
            if (retryTime == 0 &&
                    info.mType == Presence.SubscriptionType_Incoming) {
                subscriptions.remove(subscription)
                // sipUnsubscribe sends its own Offline when it removes the outgoing entry.
                sipUnsubscribe(info.mAccountId, info.mRemoteAddress)
            }
            if (info.mType == Presence.SubscriptionType_Outgoing) {
                mObservers.notifyObservers(object : INotificationAction<IObserver> {
                    override fun execute(observer: IObserver) {
                        observer.onRemoteSipEndPresenceChanged(info.mRemoteAddress, BuddyPresence(EPresenceStatus.Offline, ""))
                    }
                })
            }
        }
    }

    /**
     * The SDK retry time is passed through. Only 0 makes the end of an incoming subscription
     * final.
     */
    override fun onPresenceSubscriptionEndedEvent(subscription: SipPresenceSubscription, evt: Presence.PresenceEvents.PresenceSubscriptionEndedEvent) {
        Log.i(TAG, "onPresenceSubscriptionEndedEvent  h:" + subscription.handle() +
                " end reason:" +
                SdkFieldDecoder.decodeSubscriptionEndReason(evt.endReason) + " retry time:" + evt.retryTime)
        handleSubscriptionEnded(subscription, evt.retryTime)
    }

    /**
     * NotStarted and Terminated map to Unknown, and Pending maps to PendingAuthorization. Any
     * other state sends nothing, so an active subscription's status comes only from NOTIFY events.
     */
    override fun onPresenceSubscriptionStateChangedEvent(subscription: SipPresenceSubscription, evt: Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent) {
        Log.i(TAG, "onPresenceSubscriptionStateChangedEvent  h:" + subscription.handle() + " state:" + SdkFieldDecoder.decodeSubscriptionState(evt.subscriptionState))
        if (subscriptions.containsKey(subscription)) {
            var status: EPresenceStatus? = null
            // Other subscription states are not reported.
            val info: PresenceSubInfo? = subscriptions[subscription]
            when (evt.subscriptionState) {
                Presence.SubscriptionState_NotStarted -> status = EPresenceStatus.Unknown
                Presence.SubscriptionState_Pending -> status = EPresenceStatus.PendingAuthorization
                Presence.SubscriptionState_Terminated -> status = EPresenceStatus.Unknown
            }
            if (status != null) {
                val presence = BuddyPresence(status, "")
                mObservers.notifyObservers(object : INotificationAction<IObserver> {
                    override fun execute(observer: IObserver) {
                        observer.onRemoteSipEndPresenceChanged(info!!.mRemoteAddress, presence)
                    }
                })
            }
        }
    }

    /**
     * The event is only logged; nothing is modified before sending.
     */
    override fun onPresenceReadyToSendEvent(s: SipPresenceSubscription, evt: Presence.PresenceEvents.PresenceReadyToSendEvent) {
        Log.d(TAG, "onPresenceReadyToSendEvent, h:" + s.handle() + evt.xml)
    }

    /**
     * Applies the same licence and setting gates as sipSubscribe. The account must also be
     * enabled, have IsIMPresence, and not have the tunnel flag. It then sets up the publication
     * (presence agents only) and the subscription handler, and subscribes to buddies once per
     * account.
     */
    private fun sipAccountConnected(account: Account) {
        Log.i(TAG, "accountConnected " + account.identifier)
        if (!licenseCtrl.checkFeature(EFeature.IMPS)) {
            Log.w(TAG, "Not licenced.")
            return
        }
        if (!settings.getBool(ESetting.FeatureImps)) {
            Log.w(TAG, "FeatureImps unavailable.")
            return
        }
        if (!settings.getBool(ESetting.ImPresence)) {
            Log.w(TAG, "ImPresence unavailable.")
            return
        }
        if (!account.isEnabled) {
            Log.e(TAG, "accountConnected - Unexpected case, account is disabled " + account.identifier)
            return
        }
        if (!account.getBool(EAccountSetting.IsIMPresence)) {
            Log.w(TAG, "Account has no IsIMPresence.")
            return
        }
        if (account.isStrettoTunnelAccountEnabled) {
            Log.w(TAG, "isStrettoTunnelAccountEnabled")
            return
        }
        Log.d(TAG, "IMPS is enabled for account: " + account.identifier)

        val sipAccount = account.sdkSipAccount
        if (sipAccount == null) {
            Log.e(TAG, "Unable to retrieve SIP account")
            return
        }
        // Create SDK objects and start publication if enabled
        val presenceApi = SipPresenceApi.get(sipAccount)
        // Only accounts flagged IsPresenceAgent publish their own presence.
        if (account.getBool(EAccountSetting.IsPresenceAgent)) {
            // Remove first so the handler is not added twice
            presenceApi.removePublicationHandler(mSipPresencePublicationHandler)
            presenceApi.addPublicationHandler(mSipPresencePublicationHandler)
            Log.i(TAG, "PublishPresence:  Attempt to create publication")
            // The account's PublishRefresh value is passed to the new publication.
            val pub = presenceApi.createPublication(account.getInt(EAccountSetting.PublishRefresh))
            Log.i(TAG, "PublishPresence: create publication finished")
            // put returns the publication this account held before. That one is ended, so a
            // reconnect leaves only the new publication active.
            publications.put(account, pub)?.end()
        }

        // Start listening for subscription requests from remote endpoints
        presenceApi.addSubscriptionHandler(this)

        // Skip if buddies are already subscribed on this account
        val accountId: String? = account.nickname
        // The nickname is assumed non-null. Once the flag is set, later connects on this account
        // skip resubscribing until sipAccountDisconnected clears it; the flag is set below even
        // though the buddy loop runs 100 ms later.
        if (getAccountBuddySubscribed(accountId!!)) {
            Log.d(TAG, "accountConnected - buddies already subscribed.")
            return
        }

        // Subscribe to others
        subscribeSipBuddies(account)

        // Subscribe to self for own presence support
        if (mFeaturePassivePresence) {
            // This immediate self-subscription is repeated by subscribeSipBuddies after the delay.
            // The second call finds the first one through findSub and creates nothing.
            val self = SipChatParticipantKey.createFromAccount(account)
            Log.d(TAG, "accountConnected - Subscribing to self " + self + " on account " + account.identifier)
            sipSubscribe(account, self)
        }

        // Mark buddies as subscribed on this account
        setAccountBuddySubscribed(accountId, true)
    }

    /**
     * Reverses sipAccountConnected. It ends the publication, removes the handlers, ends every
     * subscription made through this account's API, and resubscribes the dropped contacts through
     * another registered account on the same domain.
     */
    private fun sipAccountDisconnected(account: Account) {
        val accountId = account.nickname
        Log.i(TAG, "accountDisConnected. Reset buddy subscribe flag for account: $accountId")
        val sipAccount = account.sdkSipAccount
        if (sipAccount != null) {
            // Without a presence API, nothing is torn down and the subscribed flag keeps its
            // value.
            val api = SipPresenceApi.get(sipAccount) ?: return
            if (account.getBool(EAccountSetting.IsPresenceAgent)) {
                Log.i(TAG, "accountDisConnected - remove publication")
                val pub = publications.remove(account)
                if (pub != null) {
                    pub.end()
                }
                api.removePublicationHandler(mSipPresencePublicationHandler)
            }

            // Stop handling subscription requests from other clients
            api.removeSubscriptionHandler(this)

            // Remove Remote-end subscriptions for this account
            if (!getAccountBuddySubscribed(accountId!!)) {
                // If buddies were never marked subscribed on this account, its subscriptions are
                // left in place.
                return
            }
            // Addresses of the dropped subscriptions, both incoming and outgoing; they are
            // resubscribed below through a replacement account.
            val extensions: MutableList<SipChatParticipantKey?> = ArrayList()
            val subsArray: MutableList<SipPresenceSubscription?> = ArrayList(subscriptions.keys)
            val entries: Set<MutableMap.MutableEntry<SipPresenceSubscription, PresenceSubInfo>> = subscriptions
                    .entries
            for (entry in entries) {
                val s = entry.key
                val info = entry.value
                // Matching is by identity of the presence API, so only subscriptions created
                // through this account's SDK account are torn down.
                if (s.api === api) {
                    // handleSubscriptionEnded with retryTime 0 then either tears down an incoming
                    // subscription or reports Offline. After that the entry is removed and Unknown
                    // is sent, so listeners of an outgoing contact see Offline followed by
                    // Unknown.
                    s.end()

                    // Fake a disconnection in case the server doesn't inform us
                    handleSubscriptionEnded(s, 0)

                    // Eliminate it!
                    subscriptions.remove(s)
                    extensions.add(info.mRemoteAddress)
                    mObservers.notifyObservers(object : INotificationAction<IObserver> {
                        override fun execute(observer: IObserver) {
                            // Presence status no longer valid; reset to Unknown.
                            observer.onRemoteSipEndPresenceChanged(info.mRemoteAddress, BuddyPresence(EPresenceStatus.Unknown, ""))
                        }
                    })
                }
            }
            // Cleared after teardown so that the next connect subscribes to buddies again.
            setAccountBuddySubscribed(accountId, false)

            // Find a replacement account we can subscribe with
            val server = Server.tryCreateFromString(account.getStr(EAccountSetting.Domain))
            // The replacement is any registered account for the same domain. A contact listed
            // twice, once as incoming and once as outgoing, is passed to sipSubscribe twice, and
            // the second call creates nothing.
            if (server != null) {
                val replacementAccount: Optional<Account> = sipBuddyAccounts.findRegisteredAccountForServer(server)
                if (replacementAccount.hasValue) {
                    for (key in extensions) {
                        sipSubscribe(replacementAccount.value, key)
                    }
                }
            }
        }
    }

    /**
     * Subscribe to all buddy presence.
     * Executed after a 100 ms delay.
     *
     * @param account sip buddies account.
     */
    private fun subscribeSipBuddies(account: Account) {
        // The 100 ms delay runs the loop on the main looper after the current callback returns;
        // destroy removes it if it is still pending.
        mHandler.postDelayed(
                object : Runnable {
                    override fun run() {
                        val accountId = account.nickname
                        Log.d(TAG, "subscribeSipBuddies - connecting on all buddies, acc " + account.identifier)

                        // Subscribe to all extensions in the account's domain.
                        for (extension in contactsDB.getExtensions(account.getStr(EAccountSetting.Domain))) {
                            // Extensions that don't parse into a key are reported through
                            // CrashInDebug and skipped; each of the rest gets one outgoing
                            // subscription on this account.
                            val sipAddress = SipChatParticipantKey.tryCreateFromString(extension)
                            if (sipAddress != null) {
                                Log.d(TAG, "subscribeSipBuddies - subscribing to $sipAddress on account $accountId")
                                sipSubscribe(account, sipAddress)
                            } else {
                                CrashInDebug.with(TAG, "Could not create key: $extension")
                            }
                        }

                        // Subscribe to self for own presence support
                        if (mFeaturePassivePresence) {
                            // The self address is already subscribed when sipAccountConnected ran
                            // it, so this call normally finds the existing subscription and
                            // returns.
                            val self = SipChatParticipantKey.createFromAccount(account)
                            Log.d(TAG, "subscribeSipBuddies - subscribing to self " + self + " on account " + accountId)
                            sipSubscribe(account, self)
                        }

                        // Mark account as active
                        setAccountBuddySubscribed(accountId!!, true)
                    }
                }, 100)
    }

    /**
     * Finds a subscription by API (null matches any), account id, remote address and type (-1 matches any).
     */
    private fun findSub(pres: SipPresenceApi?, accId: String?, remoteAddress: SipChatParticipantKey?, type: Int): SipPresenceSubscription? {
        // A linear scan that returns the first entry passing every filter. The address and account
        // id are compared by equality, so a null id matches only entries whose stored id is null.
        val entries: Set<MutableMap.MutableEntry<SipPresenceSubscription, PresenceSubInfo>> = subscriptions.entries
        for ((key, value) in entries) {
            if (pres != null && pres != key.api) {
                continue
            }
            if (type != -1 && value.mType != type) {
                continue
            }
            if (remoteAddress != value.mRemoteAddress) {
                continue
            }
            if (value.mAccountId != accId) {
                continue
            }
            return key
        }
        return null
    }

    /**
     * Publishes own presence on the account and notifies subscribers watching this user.
     */
    private fun publishSipPresence(account: Account, ownPresence: OwnPresence) {
        // Sends the account's own presence as a PUBLISH if a publication exists, and as NOTIFYs to
        // every incoming watcher on the account's domain.
        Log.d(TAG, "publishSipPresence " + account.identifier + " " + ownPresence)

        // Sanitize the custom note before publishing
        var cNote = OwnPresenceManager.sanitizeCustomNoteForPublishing(ownPresence, settings)

        // Telefonica makes exception for DND state.
        val telefonicaModeEnabled = (account.getInt(EAccountSetting.GenbandPresenceMode) == Telefonica.GENBAND_PRESENCE_MODE_TELEFONICA
                || account.getInt(EAccountSetting.GenbandPresenceMode) == Telefonica.GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE)
        // In either of the two special presence modes, DoNotDisturb is published with the fixed
        // DND text instead of the sanitized note.
        if (telefonicaModeEnabled && ownPresence.getStatus() === EPresenceStatus.DoNotDisturb) {
            cNote = Telefonica.TELEFONICA_DND_TEXT
        }

        // Notify our server's PUBLISH
        mLastStatus = ownPresence.getStatus()
        // The mapped status and note are stored first, so subscriptions accepted later start with
        // them.
        val status = TypeMapping.mapPresenceStatus(mLastStatus)
        mLastCNote = cNote
        // There is no publication when the account is not a presence agent or its publication
        // failed; the NOTIFYs below are still sent.
        val publication = publications[account]
        if (publication != null) {
            Log.i(TAG, "PublishPresence publish status = $status")
            publication.publish(status, mLastCNote)
        }

        // Notify any subscribers watching this user
        val server = Server.tryCreateFromString(account.getStr(EAccountSetting.Domain))
        // Every incoming watcher whose server equals this account's domain gets a NOTIFY,
        // whichever account accepted it.
        val subs: Set<MutableMap.MutableEntry<SipPresenceSubscription, PresenceSubInfo>> = subscriptions.entries
        for ((key, value) in subs) {
            if (value.mType != Presence.SubscriptionType_Incoming) {
                continue
            }
            if (server != value.mRemoteAddress.server) {
                continue
            }
            key.notify(status, mLastCNote)
        }
    }

    /**
     * Publishes own presence on every active IM account of type Sip. Manual updates always
     * publish; calculated updates publish only when FeaturePassivePresence is off, read live here
     * rather than the cached flag. Presence that came in passively is never republished, so own
     * presence learned from the self-subscription is not sent back out.
     */
    private val mOwnPresenceManagerObserver: OwnPresenceManager.IObserver2 = object : OwnPresenceManager.IObserver2 {
        override fun onPresenceUpdate(presence: OwnPresence, sourceOfChange: OwnPresenceManager.SourceOfChange) {
            var update = false
            when (sourceOfChange) {
                OwnPresenceManager.SourceOfChange.Calculated -> {
                    if (!settings.getBool(ESetting.FeaturePassivePresence)) {
                        update = true
                    }
                }
                OwnPresenceManager.SourceOfChange.ManualUpdate -> update = true
                OwnPresenceManager.SourceOfChange.IncomingPassivePresence -> {}
            }
            if (update) {
                // Publish on every active SIP IM account
                for (account: Account in accounts.getAccounts(AccountsFilter.ACTIVE_IM)) {
                    if (account.type == EAccountType.Sip) {
                        publishSipPresence(account, presence)
                    }
                }
            }
        }
    }

    /**
     * Starts or stops SIP presence when the SIP registration state of an account changes.
     */
    private val mAccountsStateObserver: IAccountsStateObserver = object : IAccountsStateObserver {
        // Overall registration state is not used; only SIP channel state changes below drive
        // presence.
        override fun onStateChanged(account: Account, state: ERegistrationState) {
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            if (channel.channel === ERegistrationChannel.Sip) {
                // The SIP channel's state is an ESipRegistrationState. Registered connects;
                // Unregistering, Unregistered and RegistrationFailed disconnect; any other state
                // changes nothing.
                val s = state as ESipRegistrationState
                if (s === ESipRegistrationState.Registered) {
                    sipAccountConnected(account)
                } else if (s === ESipRegistrationState.Unregistering || s === ESipRegistrationState.Unregistered || s === ESipRegistrationState.RegistrationFailed) {
                    sipAccountDisconnected(account)
                }
            }
        }
    }

    /**
     * Listen for account changes to determine if SIP presence should start/stop subscribing/publishing
     */
    private val mAccountsChangeObserver: IAccountsChangeObserver = object : IAccountsChangeObserver {
        // Reacts only when IsIMPresence itself changed on a Sip account. Turning it on connects
        // only if the account is registered, while turning it off disconnects whatever the
        // registration state.
        override fun onAccountsChanged(info: AccountsChangeInfo) {
            for (account in info.updatedAccounts) {
                if (account.type === EAccountType.Sip) {
                    val changedSettings = info.getChangedSettings(account)
                    if (changedSettings.contains(EAccountSetting.IsIMPresence)) {
                        if (account.getBool(EAccountSetting.IsIMPresence)) {
                            if (account.state === ERegistrationState.Registered) {
                                sipAccountConnected(account)
                            }
                        } else {
                            sipAccountDisconnected(account)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by every presence-agent account; sipAccountConnected adds it to the account's API and
     * sipAccountDisconnected removes it.
     */
    private val mSipPresencePublicationHandler: SipPresencePublicationHandler = object : SipPresencePublicationHandler {
        override fun onPublicationSuccess(publication: SipPresencePublication, evt: Presence.PresenceEvents.PresencePublicationSuccessEvent) {
            Log.i(TAG, "PublishPresence: publication success = $evt")
        }

        override fun onPublicationFailure(publication: SipPresencePublication, evt: Presence.PresenceEvents.PresencePublicationFailureEvent) {
            Log.i(TAG, "PublishPresence: publication failure = " + evt.reason)
            // Failure drops the publication from the map by value. Later publishSipPresence calls
            // then skip PUBLISH for that account until the next connect creates a new publication.
            publications.values.remove(publication)
            publication.end()
        }

        override fun onPublicationRemove(publication: SipPresencePublication, evt: Presence.PresenceEvents.PresencePublicationRemoveEvent) {
            Log.i(TAG, "PublishPresence: publication remove = $evt")
        }
    }

    /**
     * Listen for ImPresence setting changes to determine if SIP presence should start/stop subscribing/publishing
     */
    private val mSettingsObserver: ISettingsObserver = object : ISettingsObserver {
        // The observer is attached for ImPresence only, and this check keeps other settings from
        // triggering anything.
        override fun onSettingsChanged(p: Set<ESetting>) {
            if (p.contains(ESetting.ImPresence)) {
                val imPresence = settings.getBool(ESetting.ImPresence)
                Log.d(TAG, "ImPresence is now $imPresence")
                if (!imPresence) {
                    // Disconnect every enabled, registered SIP account that has IM presence enabled.
                    for (account in accounts.getAccounts()) {
                        // When presence is turned off, only enabled, registered Sip accounts with
                        // IsIMPresence are disconnected. The turn-on branch below leaves the
                        // enabled check to sipAccountConnected, which logs and returns for
                        // disabled accounts.
                        if (account.isEnabled &&
                                account.type === EAccountType.Sip &&
                                account.getBool(EAccountSetting.IsIMPresence) &&
                                account.state === ERegistrationState.Registered) {
                            sipAccountDisconnected(account)
                        }
                    }
                } else {
                    // Connect every registered SIP account that has IM presence enabled.
                    // Duplicates are handled by sipAccountConnected.
                    for (account in accounts.getAccounts()) {
                        if (account.type === EAccountType.Sip &&
                                account.getBool(EAccountSetting.IsIMPresence) &&
                                account.state === ERegistrationState.Registered) {
                            sipAccountConnected(account)
                        }
                    }
                }
            }
        }
    }

    /**
     * Passive presence is read only here, so a later change to FeaturePassivePresence affects the
     * own-presence observer but not self-subscriptions. The settings and own-presence observers
     * are attached with attachWeakObserver while this object's fields keep strong references to
     * them.
     */
    init {
        mFeaturePassivePresence = settings.getBool(ESetting.FeaturePassivePresence)
        accounts.attachChangeObserver(mAccountsChangeObserver)
        accounts.attachStateObserver(mAccountsStateObserver)
        settings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.ImPresence))
        ownPresenceManager.observable2.attachWeakObserver(mOwnPresenceManagerObserver)
    }

    /**
     * A missing entry for the account counts as not subscribed.
     */
    private fun getAccountBuddySubscribed(accountId: String): Boolean {
        val `val` = mAccBuddySubscribed[accountId]
        return `val` != null && `val`
    }

    private fun setAccountBuddySubscribed(accountId: String, `val`: Boolean) {
        mAccBuddySubscribed[accountId] = `val`
    }

    /**
     * Mode values compared with the account's GenbandPresenceMode setting in publishSipPresence,
     * and the note text published for DoNotDisturb when either of the two non-default modes is
     * set.
     */
    private object Telefonica {
        // GENBAND presence modes
        val GENBAND_PRESENCE_MODE_DEFAULT = 0
        val GENBAND_PRESENCE_MODE_TELEFONICA = 100
        val GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE = 101
        val TELEFONICA_DND_TEXT = "Do Not Disturb"
    } //class Telefonica

    /**
     * Returns a Pair of (Presence,CNote)
     *
     * Example of tag <rpid:other>, which represents the contents of a single-item tuple:
     *   <tuple>
     *       <status>
     *           <basic>open</basic>
     *           <ep:activities>
     *               <rpid:other>be right back</rpid:other>
     *           </ep:activities>
     *       </status>
     *   </tuple>
     */
    private fun mapOtherPresenceFromXml(xml: String): Pair<EPresenceStatus, String> {
        // The note stays empty on every path except the one that returns the custom activity text
        // under the feature flag checked below.
        val cNote = ""

        // Look for the custom tag
        val activityText = findTagValueInXml(xml, "rpid:other")
        // When rpid:other has text, the basic tag is read only under that feature flag. Custom
        // text matching neither branch falls through to Unknown; for example, text "Lunch" with
        // basic closed and the flag on gives DoNotDisturb with note "Lunch", and with the flag off
        // it gives Unknown.
        if (!TextUtils.isEmpty(activityText)) {
            // The BeRightBack translation can be used for the CNote as well as the presence status
            if (activityText.equals(context.getString(R.string.pr_status_be_right_back), ignoreCase = true)) {
                return Pair(EPresenceStatus.BeRightBack, "")
            }

            // Genband: interpret <basic> open/closed, keeping the custom text as the note
            if (settings.getBool(ESetting.FeatureGenband)) {
                val status = findTagValueInXml(xml, "basic")
                if (status.equals("open", ignoreCase = true)) {
                    return Pair(EPresenceStatus.Away, activityText)
                } else if (status.equals("closed", ignoreCase = true)) {
                    return Pair(EPresenceStatus.DoNotDisturb, activityText)
                }
            }
        } else if (xml.contains("<tuple")) {
            // Interpret <basic> open/closed from any of the other servers
            val status = findTagValueInXml(xml, "basic")
            if (!TextUtils.isEmpty(status)) {
                if (status.equals("open", ignoreCase = true)) {
                    return Pair(EPresenceStatus.Available, cNote)
                }
                if (status.equals("closed", ignoreCase = true)) {
                    return Pair(EPresenceStatus.Away, cNote)
                }
            }
        }

        return Pair(EPresenceStatus.Unknown, cNote)
    }

    /**
     * A plain substring search for the first exact "<tag>" and the next closing tag after it. Tags
     * written with attributes are not found, and a missing or unclosed tag gives an empty string;
     * for example, "<basic>open</basic>" with tag basic returns "open".
     */
    private fun findTagValueInXml(xml: String, tag: String): String {
        var tagValue: String? = null
        val tagStart = "<$tag>"
        val tagEnd = "</$tag>"
        val pos = xml.indexOf(tagStart)
        if (pos != -1) {
            val endPos = xml.indexOf(tagEnd, pos + tagStart.length)
            if (endPos != -1) {
                tagValue = xml.substring(pos + tagStart.length, endPos)
            }
        }
        return tagValue ?: ""
    }

    companion object {
        private const val TAG = "SipBuddyPresenceController"
    }
}
