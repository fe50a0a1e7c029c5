/*
 * Keeps an in-memory map of XMPP buddies, keyed by account identifier plus bare JID, and tells
 * IObserver listeners when it changes. The map is filled from a per-owner local database, which is
 * loaded again when the settings owner changes or an XMPP account is added. It is also rebuilt
 * from roster items passed to updateBuddyList, and vCard fetch events add each contact's names,
 * phones, emails and scaled avatar. The constructor attaches observers for accounts, registration
 * channels, settings, buddy requests, roster and vCard events, and shutdown detaches them.
 * Database work and roster processing are queued on one single-threaded executor, so those tasks
 * run strictly in submission order. Adding, removing and renaming buddies and answering
 * subscription requests are sent to the account's SDK roster.
 */
package com.lanvino.common.controller.contacts.buddy

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils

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
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlObserver
import com.lanvino.common.controller.contacts.buddy.repository.XmppBuddyLocalDbRepository
import com.lanvino.common.controller.contacts.buddy.repository.XmppBuddyRepository
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.executeSafe
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppSdk
import com.lanvino.common.xmpp.XmppSubscriptionState
import com.lanvino.common.xmpp.XmppVCardEventAggregator
import com.rendator.sdk.pb.Xmpproster
import com.rendator.sdk.pb.Xmppvcard

import java.util.ArrayList
import java.util.EnumSet
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Map updates come both from caller threads and from executor tasks, which is why the two maps are
 * ConcurrentHashMaps.
 */
class XmppBuddies {

    private val context: Context
    /**
     * Read for the ImPresence flag and for the owner, which selects the local database that
     * initLocalXmppBuddyRepository opens.
     */
    private lateinit var settings: Settings
    internal lateinit var accounts: IAccounts
    /**
     * Holds pending subscription requests; its acknowledge observable routes accept and block
     * answers back into acknowledgeSubscriptionRequest.
     */
    internal val buddyRequests: BuddyRequests

    /**
     * Stays null until additionalInit runs; if that never happens, the safe call in shutdown makes
     * the detach a no-op.
     */
    private var mBillingCtrlObservable: IObservable<IBillingCtrlObserver>? = null

    private val xmppRosterEventAggregator: XmppRosterEventAggregator
    private val xmppVCardEventAggregator: XmppVCardEventAggregator

    /**
     * Assigned only inside an executor task. Every use in this class is also queued on that
     * executor after the constructor's init task, so the single thread guarantees the property is
     * set before it is read.
     */
    internal lateinit var mXmppBuddyRepository: XmppBuddyRepository

    /**
     * notifyObservers is called on whatever thread made the change, including the executor thread,
     * so observers cannot assume a particular thread.
     */
    internal val mObservable = SyncObservableDelegate<IObserver>()
    /**
     * Because the key includes the account identifier, the same contact on two accounts produces
     * two separate entries.
     */
    internal val mXmppBuddyMap = ConcurrentHashMap<XmppChatParticipantKey, XmppBuddy>()
    /**
     * Holds vCard data for the user's own address, keyed by bare JID only. shutdown and
     * refreshBuddyStuff do not clear it. getBuddy falls back to it when the main map has no entry.
     */
    private val mSelfInfo = ConcurrentHashMap<BareJid, XmppBuddy>()

    /**
     * With only one thread, queued tasks never overlap and run in the order they were submitted.
     */
    internal val executor = Executors.newSingleThreadScheduledExecutor()

    /**
     * Forwards the acknowledge callback to the private method; that method's Boolean result is
     * discarded here.
     */
    private val mAcknowledgeSubscriptionRequestObserver = object:BuddyRequests.IAcknowledgeSubscriptionRequest {
        override fun acknowledgeSubscriptionRequest(request: BuddyRequest, response: IBuddyRequest.EXmppResponseType) {
            this@XmppBuddies.acknowledgeSubscriptionRequest(request, response)
        }
    }

    /**
     * Handles removals first, then additions, then a prune for updated accounts, so an account
     * both removed and re-added in one change ends up reloaded from the database.
     */
    private val mAccountsChangeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(changes: AccountsChangeInfo) {

            if (!changes.removedAccounts.isEmpty()) {
                for (acc in changes.removedAccounts) {
                    if (acc.type == EAccountType.Xmpp) {
                        removeXmppBuddiesTiedToAccount(acc)
                    }
                }
            }

            if (!changes.addedAccounts.isEmpty()) {
                for (acc in changes.addedAccounts) {
                    if (acc.type == EAccountType.Xmpp) {
                        loadXmppBuddiesTiedToAccount(acc)
                    }
                }
            }

            // Instead of inspecting each updated account, drops buddies whose account identifier
            // no longer belongs to any current XMPP account, which covers accounts that stopped
            // being XMPP.
            if (changes.hasUpdatedAccounts()) {
                pruneXmppBuddies(accounts.getAccounts(AccountsFilter.XMPP))
            }
        }
    }

    private val mAccountsStateObserver = object : IAccountsStateObserver {
        override fun onChannelStateChanged(armAccount: Account, armChannelId: AbstractRegistrationManager.RegistrationChannelId, armChannelState: IRegistrationChannelState) {
            // Any state other than Registered on the Xmpp or XmppProxy channel marks the account's
            // buddies Unknown. Each cast assumes the state object matches its channel; a mismatch
            // throws ClassCastException.
            if (armChannelId.channel == ERegistrationChannel.Xmpp || armChannelId.channel == ERegistrationChannel.XmppProxy) {
                if (armChannelId.channel == ERegistrationChannel.Xmpp) {
                    if ((armChannelState as EXmppRegistrationState) != EXmppRegistrationState.Registered) {
                        setXmppBuddyPresenceToUnknown(armAccount)
                    }
                } else {
                    if ((armChannelState as EXmppProxyRegistrationState) != EXmppProxyRegistrationState.Registered) {
                        setXmppBuddyPresenceToUnknown(armAccount)
                    }
                }
            }
            
            // When an XMPP account reaches Registered on either channel, this requests the
            // account's own vCard. The result arrives in mXmppVCardEventAggregatorObserver, which
            // files it in mSelfInfo because the JID contains the user name.
            if(armAccount.type == EAccountType.Xmpp) {
                if(armChannelId.channel == ERegistrationChannel.Xmpp) {

                    if((armChannelState as EXmppRegistrationState) == EXmppRegistrationState.Registered) {
                        armAccount.sdkXmppObjects?.getXmppVCard()?.fetchVCard(ImpsUtils.getAddressWithDomain(armAccount))
                    }
                } else if(armChannelId.channel == ERegistrationChannel.XmppProxy) {

                    if((armChannelState as EXmppProxyRegistrationState) == EXmppProxyRegistrationState.Registered) {
                        armAccount.sdkXmppObjects?.getXmppVCard()?.fetchVCard(ImpsUtils.getAddressWithDomain(armAccount))
                    }
                }
            }
        }

        override fun onStateChanged(account: Account, state: ERegistrationState) {
        }
    }

    /**
     * Only ImPresence is subscribed in the constructor, so this check matters only if more
     * settings are delivered together.
     */
    private val mSettingsObserver = object:ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            if (changedSettings.contains(ESetting.ImPresence)) {
                refreshBuddyStuff()
            }
        }
    }

    /**
     * A new owner means a different local database, so the repository is closed and reopened for
     * that owner on the executor.
     */
    private val mSettingsOwnerObserver = object:ISettingsOwnerObserver {
        override fun onOwnerChanged() {
            initLocalXmppBuddyRepository()
        }
    }

    /**
     * Of the billing callbacks, only a purchase-state change for IMPSFeature has an effect, and
     * that effect is refreshBuddyStuff.
     */
    private val mBillingCtrlObserver = object:IBillingCtrlObserver {
        override fun onInitialisationFinished() {
        }

        override fun onSubscriptionStateChanged() {
        }

        override fun onItemPurchasedStateChange(item: EBillingItem, purchased: Boolean) {
            // Any exception from the refresh is logged and swallowed, so it does not propagate
            // back into the billing controller.
            try {
                Log.v(LOG_TAG, "onItemPurchasedStateChange")
                if(item === EBillingItem.IMPSFeature) {
                    Log.v(LOG_TAG, "IMPS")
                    refreshBuddyStuff()
                }
            } catch(ex:Exception) {
                Log.v(LOG_TAG, "e: " + ex)
            }
        }

        override fun onBillingNotificationPending() {
        }
    }

    /**
     * Turns an SDK vCard event into a VCard and scaled avatar. It applies them to a known buddy,
     * or to mSelfInfo when the JID looks like the account's own.
     */
    private val mXmppVCardEventAggregatorObserver = object:XmppVCardEventAggregator.IObserver {
        override fun onVCardFetched(armAccountIdentifier: String,  armEvent:Xmppvcard.XmppVCardEvents.VCardFetchedEvent)
        {
            // vCard events are ignored entirely while ImPresence is off, so no map, database or
            // observer update happens.
            if(!settings.getBool(ESetting.ImPresence)) {
                Log.e(LOG_TAG, "onVCardFetched - global IMPS disabled")
                return
            }

            val account = accounts.getAccount(armAccountIdentifier)
            if(account == null) {
                Log.d(LOG_TAG, "onVCardFetched - acc is null or not registered, skip operation")
                return
            }

            Log.d(LOG_TAG, "onVCardFetched - jid: ${armEvent.jid}, acc: $armAccountIdentifier")
            val remoteVCard = armEvent.detail!!
            // A missing formatted name becomes "", so the space checks below work without null
            // handling.
            val formattedName = remoteVCard.formattedname?.trim() ?: ""
            var nameGiven = remoteVCard.name.given
            // When the given name is missing, it takes the text before the first space of the
            // formatted name, or the whole formatted name if there is no space. For example, "Ana
            // Maria Lopez" gives "Ana".
            if(TextUtils.isEmpty(nameGiven)) {
                if(!formattedName.contains(" ")) {
                    nameGiven = formattedName
                } else {
                    nameGiven = formattedName.substring(0, formattedName.indexOf(" "))
                }
            }
            var nameFamily = remoteVCard.name.family
            // When the family name is missing, it takes everything after the first space. For
            // example, "Ana Maria Lopez" gives "Maria Lopez". With no space, such as "Cher", the
            // family name stays as the vCard had it.
            if(TextUtils.isEmpty(nameFamily)) {
                if(formattedName.contains(" ")) {
                    nameFamily = formattedName.substring(formattedName.indexOf(" ") + 1, formattedName.length)
                }
            }
            var avatarBytes:ByteArray? = null
            if (remoteVCard.photo != null) {
                avatarBytes = remoteVCard.photo.binval
            }

            val vcard = VCard(
                    nameGiven,
                    remoteVCard.name.middle,
                    nameFamily,
                    formattedName,
                    remoteVCard.organization.name,
                    Companion.transformPhoneNumbers(remoteVCard.telephoneListList),
                    remoteVCard.nano.cpsoftphone,
                    Companion.transformEmails(remoteVCard.emailListList),
                    remoteVCard.url,
                    remoteVCard.cpCollab,
                    avatarBytes
            )
            // Decoded here, outside the executor. The VCard keeps the raw bytes while the buddy
            // gets a bitmap of at most about 96 pixels per side.
            val avatar = decodeAndScaleAvatar(avatarBytes)

            val bareJid = BareJid.from(armEvent.jid)
            // An unparsable JID returns before any map change, so observers are not notified.
            if (bareJid == null) {
                CrashInDebug.with(LOG_TAG, "Could not create bare jid: ${armEvent.jid}")
                return
            }

            val key = XmppChatParticipantKey(account.identifier, bareJid)

            // For a known buddy, the avatar and vCard are updated in memory, and a database write
            // is queued only if the stored copy differs.
            if (mXmppBuddyMap.containsKey(key)) {
                val buddy = mXmppBuddyMap[key]!!
                buddy.setAvatar(avatar)
                buddy.vCard = vcard
                updateRecordInLocalDBIfNeeded(buddy)
            } else {
                // This is a substring test: any unknown JID that contains the account's configured
                // user name text is stored as self info rather than as a buddy.
                if (armEvent.jid.contains(account.getStr(EAccountSetting.UserName))) {

                    val buddy = XmppBuddy(key)

                    buddy.imAddress = ImpsUtils.getAddressWithDomain(account)
                    buddy.displayName = vcard.formattedName
                    buddy.presence = BuddyPresence(EPresenceStatus.Offline, "")
                    buddy.setAvatar(avatar)
                    buddy.vCard = vcard
                    // put replaces any earlier self info for the same bare JID, so the latest
                    // fetched vCard wins.
                    mSelfInfo.put(bareJid, buddy)
                }
            }
            // Observers are notified even when neither branch stored anything, for example for an
            // unknown JID that is not the user's own.
            mObservable.notifyObservers { it.onBuddyListUpdated() }
        }
    }

    /**
     * Roster events are handled by a separate class that holds this instance.
     */
    private val mXmppRosterEventAggregatorObserver = XmppBuddiesRosterObserver(this)

    /**
     * The repository load is queued before any observer is attached. Every observer object is kept
     * in a field, so the weakly attached listeners live as long as this instance.
     */
    constructor(context:Context, settings:Settings, accounts:IAccounts, buddyRequests:BuddyRequests, xmppRosterEventAggregator:XmppRosterEventAggregator, xmppVCardEventAggregator:XmppVCardEventAggregator) {

        this.context = context
        this.settings = settings
        this.accounts = accounts
        this.buddyRequests = buddyRequests
        this.xmppRosterEventAggregator = xmppRosterEventAggregator
        this.xmppVCardEventAggregator = xmppVCardEventAggregator

        initLocalXmppBuddyRepository()

        accounts.attachChangeObserver(mAccountsChangeObserver)
        accounts.attachStateObserver(mAccountsStateObserver)

        // The EnumSet limits settings callbacks to ImPresence changes.
        settings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.ImPresence))
        settings.attachWeakOwnerObserver(mSettingsOwnerObserver)

        buddyRequests.acknowledgeSubscriptionRequestObservable.attachWeakObserver(mAcknowledgeSubscriptionRequestObserver)

        xmppRosterEventAggregator.observable.attachWeakObserver(mXmppRosterEventAggregatorObserver)
        xmppVCardEventAggregator.observable.attachWeakObserver(mXmppVCardEventAggregatorObserver)
    }

    /**
     * Removes buddies whose account is not in the given list. For example, with accounts A and B
     * and buddies on A and C, only the C buddy goes. Observers are notified only if something was
     * removed, and this runs on the caller's thread.
     */
    private fun pruneXmppBuddies(xmppAccounts:List<Account>) {
        val accountIdentifiers = xmppAccounts.mapTo(HashSet(), { it.identifier })

        var didPruneSomething = false
        val i = mXmppBuddyMap.values.iterator()
        while (i.hasNext()) {
            val xmppBuddy = i.next()
            if(! accountIdentifiers.contains(xmppBuddy.key.accountIdentifier)) {
                i.remove()
                didPruneSomething = true
            }
        }

        if(didPruneSomething) {
            mObservable.notifyObservers { it.onBuddyListUpdated() }
        }
    }

    /**
     * Attaches the billing observer weakly; shutdown detaches it through the stored reference.
     */
    fun additionalInit(billingCtrlObservable:IObservable<IBillingCtrlObserver>) {
        mBillingCtrlObservable = billingCtrlObservable
        mBillingCtrlObservable?.attachWeakObserver(mBillingCtrlObserver)
    }

    /**
     * Detaches every observer attached in the constructor and additionalInit, then empties the
     * buddy map.
     */
    fun shutdown() {
        Log.d(LOG_TAG, "shutdown()")
        xmppVCardEventAggregator.observable.detachObserver(mXmppVCardEventAggregatorObserver)
        xmppRosterEventAggregator.observable.detachObserver(mXmppRosterEventAggregatorObserver)

        accounts.detachChangeObserver(mAccountsChangeObserver)
        accounts.detachStateObserver(mAccountsStateObserver)

        settings.detachObserver(mSettingsObserver)
        settings.detachOwnerObserver(mSettingsOwnerObserver)

        mBillingCtrlObservable?.detachObserver(mBillingCtrlObserver)

        buddyRequests.acknowledgeSubscriptionRequestObservable.detachObserver(mAcknowledgeSubscriptionRequestObserver)

        mXmppBuddyMap.clear()
    }

    /**
     * Exposed as IObservable so callers can attach and detach observers but cannot trigger
     * notifications.
     */
    val observable: IObservable<IObserver> get() {
        return mObservable
    }

    /**
     * Rebuilds one account's buddies from a complete roster snapshot on the executor. Each item
     * becomes a new XmppBuddy that replaces the map entry, so an earlier avatar and vCard are not
     * carried over until the vCard fetch queued below refills them. Entries missing from the
     * snapshot are pruned from memory and then from the database.
     */
    internal fun updateBuddyList(armAccountIdentifier:String, armSdk:XmppSdk, armRosterItems:List<Xmpproster.RosterItem>) {
        executor.executeSafe({

            // The account may have been removed between the roster event and this task running; in
            // that case the whole update is dropped.
            val account = accounts.getAccount(armAccountIdentifier)
            if(account == null) {
                return@executeSafe
            }

            val xmppVCard = armSdk.xmppVCard

            fun updatePresenceStatues() {

                for(sdkRosterItem in armRosterItems) {

                    // Items whose address cannot form a bare JID are skipped, and the same items
                    // are also dropped when computing the keys to keep further down.
                    val jid = BareJid.from(sdkRosterItem.address)
                    if (jid == null) {
                        CrashInDebug.with(LOG_TAG, "Could not create bare jid: ${sdkRosterItem.address}")
                        continue
                    }

                    val normalizedJid = jid.rawValue
                    val key = XmppChatParticipantKey(account.identifier, jid)
                    val buddy = XmppBuddy(key)

                    buddy.subscription = XmppSubscriptionState.fromSdkValue(sdkRosterItem.subscription)
                    buddy.imAddress = normalizedJid
                    buddy.displayName = sdkRosterItem.displayName

                    // When userIsSubscribedToThisBuddy is false, the buddy is shown as Blocked and
                    // its resources' presences are ignored.
                    val xmppBuddyPresence = if (!buddy.userIsSubscribedToThisBuddy()) {
                        BuddyPresence(EPresenceStatus.Blocked, "")
                    } else {
                        // aggregate the resources' presences by ImpsUtils.getAggregationPriority()
                        val address = ImpsUtils.getRemoteAddress(sdkRosterItem.address)
                        Log.inDebug(LOG_TAG, "jid: $address , resCount: ${sdkRosterItem.resourceCount}")

                        // Combines all of the contact's resources into one status and text; see
                        // convertXmppRosterResourceItemsToPresence.
                        val (resultStatus, resultText) = convertXmppRosterResourceItemsToPresence(sdkRosterItem.resourceList)

                        // AppearOffline is shown as Offline
                        val xmppPresenceStatus = if(resultStatus == EPresenceStatus.AppearOffline) EPresenceStatus.Offline else resultStatus
                        // Built from the aggregated status after AppearOffline has been mapped to
                        // Offline.
                        BuddyPresence(xmppPresenceStatus, resultText)
                    }

                    buddy.presence = xmppBuddyPresence

                    mXmppBuddyMap.put(buddy.key, buddy)

                    // A vCard fetch is requested only for a non-empty JID with a subscription
                    // other than None, and only when the SDK exposes a vCard object. Results come
                    // back through the vCard observer.
                    if (!TextUtils.isEmpty(normalizedJid) && buddy.subscription != XmppSubscriptionState.None && xmppVCard != null) {
                        xmppVCard.fetchVCard(normalizedJid)
                    }
                }
            }

            updatePresenceStatues()

            // The keys are recomputed with the same JID parsing as above, so the prune keeps
            // exactly the valid items of this snapshot.
            val curXmppBuddyKeys = armRosterItems.map { val bareJid = BareJid.from(it.address); if(bareJid != null) XmppChatParticipantKey(armAccountIdentifier, bareJid) else null }.filterNotNull()
            // The map is pruned synchronously first. pruneLocalXmppDb queues its own task behind
            // this one, so it compares the database against the already pruned map.
            pruneInMemoryMap(account, curXmppBuddyKeys)
            pruneLocalXmppDb(account)

            mObservable.notifyObservers { it.onBuddyListUpdated() }
        })
    }

    ////////////////////////////////////
    // AcknowledgeSubscriptionRequest //
    ////////////////////////////////////

    private fun acknowledgeSubscriptionRequest(armRequest:BuddyRequest, armAcceptOrRejectResponse:IBuddyRequest.EXmppResponseType): Boolean {
        // Returns false only when no account matches the request's nickname. It returns true in
        // every other case, including a missing roster and response types that are neither Accept
        // nor Block.
        Log.d(LOG_TAG, "acknowledgeSubscriptionRequest $armRequest $armAcceptOrRejectResponse")


        val account = accounts.getAccountByNickname( armRequest.accountNickname )
        if(account == null) {
            CrashInDebug.with(LOG_TAG, "No account for ${armRequest.accountNickname}")
            return false
        }

        // sdkXmppObjects or its roster can be absent, for example while the account is not set up
        // with the SDK.
        val xmppRoster = account.sdkXmppObjects?.getXmppRoster()
        if(xmppRoster == null) {
            Log.e(LOG_TAG, "acknowledgeSubscriptionRequest - unexpected case, xmppRoaster is null!")
            return true
        }

        // The request URI is passed to the roster as the JID string without normalisation; only
        // the map lookup below uses the parsed bare JID.
        val jid = armRequest.uri
        var displayName = armRequest.displayName ?: ""

        // check whether the user is already in the map
        val bareJid = BareJid.from(jid)
        // An existing buddy is looked up so that acceptance keeps the display name already stored
        // for it.
        val user: XmppBuddy? = if(bareJid != null) {
            val key = XmppChatParticipantKey(account.identifier, bareJid)
            mXmppBuddyMap[key]
        } else {
            null
        }

        // Accepting involves three steps in order: approve the incoming request, add or update the
        // roster item, and subscribe back so that presence flows in both directions.
        if (armAcceptOrRejectResponse == IBuddyRequest.EXmppResponseType.Accept) {
            //accept subscription request
            xmppRoster.acceptSubscriptionRequest(jid)

            if (user != null) {
                displayName = user.displayName
                xmppRoster.updateRosterItem(jid, displayName, ArrayList())
            } else {
                 xmppRoster.addRosterItem(jid, displayName, ArrayList())
            }

            //subscribe to presence
            Log.d(LOG_TAG, "xmppSubscribe ${xmppRoster.hashCode()} acc:${armRequest.accountNickname} jid: ${jid}display_name: $displayName")

            // When no display name is known, the JID itself is sent as the name.
            xmppRoster.subscribePresence(jid, if (displayName.isEmpty()) jid else displayName, "", arrayListOf())
        } else if (armAcceptOrRejectResponse == IBuddyRequest.EXmppResponseType.Block) {

            // Blocking first removes a known buddy through removeBuddy, which unsubscribes,
            // cancels the subscription and removes the roster item, then rejects the request.
            if (user != null) {
                removeBuddy(user)
            }
            xmppRoster.rejectSubscriptionRequest(jid)
        }

        return true
    }

    /**
     * This is the public entry point; all checks and roster calls happen in
     * addNewXmppBuddyWithName.
     */
    fun addXmppBuddy(account:Account, remoteAddr:String, displayName:String):AddNewXmppBuddyResult {
        Log.d(LOG_TAG, "addNewBuddy($account, $remoteAddr, $displayName")
        return addNewXmppBuddyWithName(account, remoteAddr, displayName)
    }

    /**
     * The checks run in order: missing account, unregistered account, missing roster, unparsable
     * JID, duplicate. The first one that fails decides the result, and no roster call is made
     * before all of them pass.
     */
    private fun addNewXmppBuddyWithName(armAccount:Account?, armRemoteAddr:String, armDisplayName:String?):AddNewXmppBuddyResult {

        if (armAccount == null) {
            return AddNewXmppBuddyResult.AccountNotFound
        }
        if (!armAccount.canPerformXmppOperations()) {
            return AddNewXmppBuddyResult.AccountNotRegistered
        }

        val roster = armAccount.sdkXmppObjects?.getXmppRoster()
        if(roster == null) {
            CrashInDebug.with(LOG_TAG, "Roster not present for ${armAccount.identifier}")
            return AddNewXmppBuddyResult.AccountNotRegistered
        }

        val displayName = (armDisplayName ?: "").trim()
        // append the account domain when the address has none
        var remoteAddress = armRemoteAddr

        if (!remoteAddress.contains("@")) {
            val domain = armAccount.getStr(EAccountSetting.Domain)
            if (!TextUtils.isEmpty(domain)) {
                remoteAddress = String.format("%s@%s", remoteAddress, domain)
            } else {
                Log.e(LOG_TAG, "addNewXmppBuddyWithName - unexpected case, domain for: $remoteAddress is NULL!")
            }
        }

        val jid = BareJid.from(remoteAddress)
        if(jid == null) {
            CrashInDebug.with(LOG_TAG, "Bad jid: $remoteAddress")
            return AddNewXmppBuddyResult.InvalidJid
        }

        val key = XmppChatParticipantKey(armAccount.identifier, jid)

        // The duplicate check uses only the in-memory map, so a contact not yet loaded from the
        // roster or database is not detected here.
        if (mXmppBuddyMap[key] != null) {
            return AddNewXmppBuddyResult.BuddyAlreadyExists
        }

        roster.addRosterItem(remoteAddress, displayName, ArrayList())

        // If a pending request from this address exists on the same account, it is accepted
        // through buddyRequests instead of sending a fresh presence subscription. The match uses
        // the completed address and compares it exactly with the request URI.
        val requestMatchingNumber = buddyRequests.buddyRequestsList.firstOrNull { it.accountNickname.equals(armAccount.nickname) && it.uri.equals(remoteAddress)}
        if (requestMatchingNumber != null) {
            buddyRequests.handleXmppResponse(requestMatchingNumber, IBuddyRequest.EXmppResponseType.Accept)
        } else {
            Log.d(LOG_TAG, "xmppSubscribe ${roster.hashCode()} acc:${armAccount.identifier} jid: ${remoteAddress}display_name: $displayName")
            roster.subscribePresence(remoteAddress, if(displayName.isEmpty()) remoteAddress else displayName, "", arrayListOf())
        }

        return AddNewXmppBuddyResult.OK
    }

    /**
     * If the account or its roster is missing, the method returns before touching the map, so the
     * buddy stays listed locally.
     */
    fun removeBuddy(xmppBuddy: XmppBuddy) {

        val account = accounts.getAccount(xmppBuddy.key.accountIdentifier)
        if(account == null) {
            CrashInDebug.with(LOG_TAG, "Account not found: ${xmppBuddy.key.accountIdentifier}")
            return
        }

        val roster = account.sdkXmppObjects?.getXmppRoster()
        if(roster == null) {
            CrashInDebug.with(LOG_TAG, "Roster not found: ${xmppBuddy.key.accountIdentifier}")
            return
        }

        Log.d(LOG_TAG, "xmppUnsubscribe ${roster.hashCode()} acc:${account.identifier} jid: ${xmppBuddy.key.jid}")
        // The three roster calls stop receiving this contact's presence, revoke the contact's
        // access to ours, and delete the roster entry.
        roster.unsubscribePresence(xmppBuddy.key.jid.rawValue)
        roster.cancelAcceptedSubscription(xmppBuddy.key.jid.rawValue, "")
        roster.removeRosterItem(xmppBuddy.key.jid.rawValue)

        // The local database row is not deleted here; pruneLocalXmppDb removes it after the next
        // roster update for this account no longer lists the contact.
        mXmppBuddyMap.remove(xmppBuddy.key)
        mObservable.notifyObservers { it.onBuddyListUpdated() }
    }

    /**
     * The new name is sent only to the SDK roster; the XmppBuddy object keeps its old displayName
     * until a roster update replaces the entry.
     */
    fun editBuddyName(buddy: XmppBuddy, displayName: String) {

        // containsValue scans all values using XmppBuddy equality, so a copy of a buddy that
        // compares equal is also accepted.
        if (mXmppBuddyMap.containsValue(buddy)) {
            val account = accounts.getAccount(buddy.key.accountIdentifier)
            if (account == null || !account.canPerformXmppOperations()) {
                return
            }

            account.sdkXmppObjects?.getXmppRoster()?.updateRosterItem(buddy.imAddress, displayName, ArrayList())

            mObservable.notifyObservers { it.onBuddyListUpdated() }
        } else {
            CrashInDebug.with(LOG_TAG, "buddy " + buddy.imAddress + " not in map.")
        }
    }

    /**
     * A live view of the concurrent map's values; it reflects later additions and removals instead
     * of being a snapshot.
     */
    val allBuddies: Collection<XmppBuddy> get() {
        return mXmppBuddyMap.values
    }

    /**
     * The comparison trims both sides and ignores case. Buddies with an empty name never match,
     * and when several match, the first in the map's unspecified iteration order is returned.
     */
    fun getXmppBuddyByDisplayName(displayName:String) : XmppBuddy? {
        return when {
            TextUtils.isEmpty(displayName) -> null
            else -> {
                val name = displayName.trim()
                mXmppBuddyMap.values.firstOrNull { it -> !it.displayName.isNullOrEmpty() && name.equals(it.displayName.trim(), true) } ?: null
            }
        }
    }

    fun getSelfInfos(): Collection<XmppBuddy> {
        return mSelfInfo.values
    }

    interface IObserver {
        fun onBuddyListUpdated()
        fun onBuddyPresenceChanged(buddy:XmppBuddy)
    }

    /**
     * Runs on the executor. It writes the buddy when the database has no row for the key, or when
     * a stored field compared in buddiesAreEqualForPurposesOfLocalDb differs.
     */
    private fun updateRecordInLocalDBIfNeeded(armBuddy: XmppBuddy) {
        executor.executeSafe({
            val buddyInDb = mXmppBuddyRepository.getBuddy(armBuddy.key)
            if (buddyInDb == null) {
                mXmppBuddyRepository.putBuddy(armBuddy)
            } else {
                if (!buddiesAreEqualForPurposesOfLocalDb(armBuddy, buddyInDb)) {
                    mXmppBuddyRepository.putBuddy(armBuddy)
                }
            }
        })
    }

    ////////////////////////
    // PrivateMethods //
    ///////////////////////

    private fun setXmppBuddyPresenceToUnknown(armAccount:Account) {
        // Buddies that are already Unknown are skipped, so observers get one
        // onBuddyPresenceChanged call per buddy that actually changed and none for repeated
        // disconnect states.
        executor.executeSafe({
            allBuddies
                    .filter { it.key.accountIdentifier == armAccount.identifier }
                    .filter { it.presence?.status != EPresenceStatus.Unknown }
                    .forEach {
                        it.presence = BuddyPresence(EPresenceStatus.Unknown, "")
                        mObservable.notifyObservers { observer -> observer.onBuddyPresenceChanged(it) }
                    }
        })
    }

    /**
     * Removes this account's keys that are not in the current list; keys of other accounts are
     * left alone. List.contains is linear, so the cost grows with map size times roster size.
     */
    internal fun pruneInMemoryMap(armAccount: Account, armCurrentBuddyKeys: List<XmppChatParticipantKey>) {
        val i = mXmppBuddyMap.keys().iterator()
        while (i.hasNext()) {
            val k = i.next()
            if (k.accountIdentifier == armAccount.identifier && !armCurrentBuddyKeys.contains(k)) {
                mXmppBuddyMap.remove(k)
            }
        }
    }

    /**
     * Deletes the rows for this account that are stored in the database but no longer in memory.
     * For example, database {a, b, c} minus memory {a, c} deletes b.
     */
    internal fun pruneLocalXmppDb(armAccount: Account) {
        executor.executeSafe({
            val accountKeysInDb = mXmppBuddyRepository.getAllBuddies(listOf(armAccount.identifier)).map { it.key }
            val accountKeysInMemory = allBuddies
                    .filter { it.key.accountIdentifier == armAccount.identifier }
                    .map { it.key }

            val buddyKeysToDeleteFromDb = accountKeysInDb.minus(accountKeysInMemory)
            mXmppBuddyRepository.deleteBuddies(buddyKeysToDeleteFromDb)
        })
    }

    /**
     * Closes any previous repository before opening one for the current owner. It then loads the
     * buddies of all current XMPP accounts with put, which overwrites matching keys but does not
     * clear entries already in the map.
     */
    private fun initLocalXmppBuddyRepository() {
        executor.executeSafe({
            if (::mXmppBuddyRepository.isInitialized) {
                mXmppBuddyRepository.close()
            }
            Log.d(LOG_TAG, "Creating mXmppBuddyRepository for owner: ${settings.getOwner()}")
            mXmppBuddyRepository = XmppBuddyLocalDbRepository(context, settings.owner)

            val accountIdentifiers = accounts.getAccounts(AccountsFilter.XMPP).map{it -> it.identifier}
            mXmppBuddyRepository.getAllBuddies(accountIdentifiers)
                    .forEach {
                        mXmppBuddyMap.put(it.key, it)
                    }
            mObservable.notifyObservers { it.onBuddyListUpdated() }
        })
    }

    /**
     * The map is cleared in both cases, but observers are notified only when ImPresence is off.
     * When it is on, the map stays empty until the next roster update or account load refills it.
     */
    private fun refreshBuddyStuff() {
        Log.d(LOG_TAG, "onSettingsChanged()")

        if (!settings.getBool(ESetting.ImPresence)) {
            mXmppBuddyMap.clear()
            mObservable.notifyObservers { it.onBuddyListUpdated() }
        } else {
            mXmppBuddyMap.clear()
        }
    }

    /**
     * Loading reads the database on the executor, so it waits behind any pending repository
     * replacement and uses the current owner's data.
     */
    private fun loadXmppBuddiesTiedToAccount(armAccount:Account) {
        if (armAccount.type != EAccountType.Xmpp) {
            CrashInDebug.with(LOG_TAG, "acc " + armAccount + " is not XMPP type")
            return
        }

        executor.executeSafe({
            Log.d(LOG_TAG, "Loading XMPP buddies for account: ${armAccount.identifier}")
            val buddies = mXmppBuddyRepository.getAllBuddies(listOf(armAccount.identifier))
            Log.d(LOG_TAG, "${buddies.size} buddies in local DB.")
            buddies.forEach {
                mXmppBuddyMap.put(it.key, it)
            }
            mObservable.notifyObservers { it.onBuddyListUpdated() }
        })
    }

    /**
     * Runs on the caller's thread, unlike loading, and notifies observers only if at least one
     * buddy belonged to the account.
     */
    private fun removeXmppBuddiesTiedToAccount(armAccount:Account) {
        if (armAccount.type != EAccountType.Xmpp) {
            CrashInDebug.with(LOG_TAG, "acc " + armAccount + " is not XMPP type")
            return
        }

        var didRemoveSomething = false
        val i = mXmppBuddyMap.values.iterator()
        while (i.hasNext()) {
            val buddy = i.next()
            if(buddy.key.accountIdentifier.equals(armAccount.identifier)) {
                i.remove()
                didRemoveSomething = true
            }
        }

        if(didRemoveSomething) {
            mObservable.notifyObservers { it.onBuddyListUpdated() }
        }
    }

    /**
     * The fallback to mSelfInfo matches on the bare JID alone, so the account part of the key is
     * ignored for self info.
     */
    fun getBuddy(key: XmppChatParticipantKey) : XmppBuddy? = mXmppBuddyMap.get(key) ?: mSelfInfo.get(key.jid)

    companion object {
        internal val LOG_TAG = "XmppBuddies"

        /**
         * Collects phone types from a vCard telephone entry.
         */
        private fun collectPhoneTypes(telephone: Xmppvcard.XmppVCardDetail.Telephone): Set<VCardPhoneNumber.Type> {
            // LinkedHashSet keeps the flags in the order they are checked below, from Fax to
            // Voice, and ignores duplicates.
            val phoneTypes = LinkedHashSet<VCardPhoneNumber.Type>()

            if (telephone.fax) {
                phoneTypes.add(VCardPhoneNumber.Type.Fax)
            }

            if (telephone.pager) {
                phoneTypes.add(VCardPhoneNumber.Type.PagerVCard)
            }

            if (telephone.cell) {
                phoneTypes.add(VCardPhoneNumber.Type.Cell)
            }

            if (telephone.video) {
                phoneTypes.add(VCardPhoneNumber.Type.Video)
            }

            if (telephone.bbs) {
                phoneTypes.add(VCardPhoneNumber.Type.Bbs)
            }

            if (telephone.modem) {
                phoneTypes.add(VCardPhoneNumber.Type.Modem)
            }

            if (telephone.isdn) {
                phoneTypes.add(VCardPhoneNumber.Type.Isdn)
            }

            if (telephone.pcs) {
                phoneTypes.add(VCardPhoneNumber.Type.Pcs)
            }

            if (telephone.home) {
                phoneTypes.add(VCardPhoneNumber.Type.Home)
            }

            if (telephone.work) {
                phoneTypes.add(VCardPhoneNumber.Type.Work)
            }

            if (telephone.voice) {
                phoneTypes.add(VCardPhoneNumber.Type.Voice)
            }
            return phoneTypes
        }

        // Entries with a blank or missing number are dropped; each remaining one keeps its type
        // flags and pref value, and the list comes back ordered by VCard.sortPhones.
        fun transformPhoneNumbers(sdkPhoneNumbers:List<Xmppvcard.XmppVCardDetail.Telephone>): List<VCardPhoneNumber> {
            return sdkPhoneNumbers
                    .filter { !it.number.isNullOrBlank() }
                    .map { val number = it.number; val phoneTypes = collectPhoneTypes(it); val pref = it.pref; VCardPhoneNumber(number, phoneTypes, pref)}
                    .let { VCard.sortPhones(it) }
        }

        /**
         * Collects email types from a vCard email entry.
         */
        private fun collectEmailTypes(email: Xmppvcard.XmppVCardDetail.Email): Set<VCardEmail.Type> {
            val emailTypes = LinkedHashSet<VCardEmail.Type>()

            if (email.home) {
                emailTypes.add(VCardEmail.Type.Home)
            }

            if (email.work) {
                emailTypes.add(VCardEmail.Type.Work)
            }

            if (email.internet) {
                emailTypes.add(VCardEmail.Type.Internet)
            }

            if (email.x400) {
                emailTypes.add(VCardEmail.Type.X400)
            }

            return emailTypes
        }

        // Entries with a blank or missing user id are dropped, and the rest are ordered by
        // VCard.sortEmails.
        fun transformEmails(sdkEmails:List<Xmppvcard.XmppVCardDetail.Email>):List<VCardEmail> {
            return sdkEmails
                    .filter { !it.userid.isNullOrBlank() }
                    .map { val userid = it.userid; val emailTypes = collectEmailTypes(it); val pref = it.pref; VCardEmail(userid, emailTypes, pref)}
                    .let { VCard.sortEmails(it)}
        }

        ///////////////////////////////////////////////////////////////////////////
        // Avatar
        ///////////////////////////////////////////////////////////////////////////

        /**
         * Get scale based on image dimensions
         *
         * @param armWidth  input image width
         * @param armHeight input image height
         * @return scale value
         */
        private fun getScale(armWidth: Int, armHeight: Int): Int {
            // Returns the larger of the two ceiling ratios against 96 for use as inSampleSize. For
            // example, 300x200 gives width ceil(300/96)=4 and height ceil(200/96)=3, so the scale
            // is 4 and the decoded image is 75x50. Images up to 96 on both sides keep a scale of
            // 1.
            var scale = 1

            if (armHeight > 96 || armWidth > 96) {
                val heightRatio = armHeight / 96 + (if (armHeight % 96 > 0) 1 else 0)
                val widthRatio = armWidth / 96 + (if (armWidth % 96 > 0) 1 else 0)
                scale = if (heightRatio > widthRatio) heightRatio else widthRatio

                Log.i(LOG_TAG, "xmpp avatar dimensions are too large w:$armWidth, h:$armHeight; new scale$scale")
            }
            return scale
        }


        /**
         * Decode bytes to fit into 96x96 image if it is bigger
         *
         * @param avatarBytes image bytes
         * @return scaled avatar
         */
        fun decodeAndScaleAvatar(avatarBytes: ByteArray?): Bitmap? {
            // Null and empty input return null without calling BitmapFactory.
            if (avatarBytes == null) {
                return null
            }
            if (avatarBytes.isEmpty()) {
                // empty buffer, nothing to decode
                return null
            }
            try {
                // Read image dimensions
                val bmpOptions = BitmapFactory.Options()
                // Bounds-only decoding fills outWidth and outHeight without allocating pixels. For
                // undecodable bytes the sizes stay at -1, which gives scale 1, and the second
                // decode then returns null.
                bmpOptions.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.size, bmpOptions)

                // Get scale based on image dimensions
                val scaleOptions = BitmapFactory.Options()
                scaleOptions.inSampleSize = getScale(bmpOptions.outWidth, bmpOptions.outHeight)

                // Any exception during decoding is reported through CrashInDebug and turns into a
                // null avatar rather than failing the vCard update.
                return BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.size, scaleOptions)
            } catch (e: Exception) {
                CrashInDebug.with(LOG_TAG, e)
                return null
            }

        }

        // Compares only the fields that are stored in the local DB
        fun buddiesAreEqualForPurposesOfLocalDb(buddy: XmppBuddy, buddyInDb: XmppBuddy) : Boolean {
            // Presence, subscription and avatar are not compared, so changes only to them never
            // cause a database write. Mismatched keys count as different, which makes the caller
            // write the buddy.
            val keysEqual = (buddy.key == buddyInDb.key)
            if (!keysEqual) {
                CrashInDebug.with(LOG_TAG, "Unexpected comparison: ${buddy.key} <> ${buddyInDb.key}")
                return false
            } else {
                return (
                        buddy.displayName    == buddyInDb.displayName
                        && buddy.imAddress   == buddyInDb.imAddress
                        && buddy.vCard       == buddyInDb.vCard
                        )
            }
        }

        internal fun convertXmppRosterResourceItemsToPresence(armResourceItems: List<Xmpproster.ResourceItem>): Pair<EPresenceStatus, String> {

            // An empty resource list yields (Offline, ""). A resource replaces the current result
            // only with a strictly higher aggregation priority, so on ties the earlier resource's
            // status and text are kept.
            var resultPresenceStatus = EPresenceStatus.Offline
            var resultStatusText = ""

            for (currentUser in armResourceItems) {
                val presenceStatusText = currentUser.presenceStatusText
                val presenceType = currentUser.presenceType
                val generalActivityType = currentUser.userActivityGeneralType
                val specificActivityType = currentUser.userActivitySpecificType

                // The SDK's presence type and its general and specific activity types are mapped
                // together to one UI status, whose priority is then compared.
                val currentPresence = ImpsUtils.getXmppUIPresenceStatusFromJni(presenceType, generalActivityType, specificActivityType)

                Log.inDebug(LOG_TAG, "[res: ${currentUser.resource} - $currentPresence (pt: $presenceType, ga: $generalActivityType , sa: $specificActivityType)]")

                if (ImpsUtils.getAggregationPriority(currentPresence) > ImpsUtils.getAggregationPriority(resultPresenceStatus)) {
                    resultPresenceStatus = currentPresence
                    resultStatusText = presenceStatusText
                }
            }

            return Pair(resultPresenceStatus, resultStatusText)
        }

    }
}
