/*
 * Keeps the SIP account's personal address book (the friend list) and the results of global
 * directory searches in memory, driven by SIP registration changes and events from the SOPI
 * client. onChannelStateChanged creates the client when the SIP channel is Created, attaches this
 * handler and subscribes when it is Registered, and clears the lists on Unregistered or Deleted.
 * An address book update replaces mFriendsList, starts presence subscriptions for buddy entries
 * and then merges SIP buddies in on a computation thread. Presence, buddy-list and network events
 * from the observed controllers change the same lists, and most changes are announced to attached
 * observers. destroy releases the client and undoes the attachments made in the init blocks.
 */
package com.lanvino.common.controller.contacts.genband

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.SipBuddyPresenceController
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.PresenceWatcherSubsClient
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.Utils
import com.rendator.sdk.SipAccount
import com.rendator.sdk.SipGenbandSopiApi
import com.rendator.sdk.SipPhone
import com.rendator.sdk.SipPresenceCfgApi
import com.rendator.sdk.handler.SipGenbandSopiHandler
import com.rendator.sdk.pb.Genbandsopi.GenbandSopiClientSettings
import com.rendator.sdk.pb.Genbandsopi.GenbandSopiEvents
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * The buddyRequests constructor parameter is not kept as a property; it is used only to obtain
 * mPresenceWatcherSubs.
 */
class GenbandContactModule(val context: Context,
                           val accountCtrlActions: IAccounts,
                           val mIPresenceCtrl: SipBuddyPresenceController,
                           val mNetworkModule: NetworkModule,
                           val buddies: Buddies,
                           val mSipStackManager: SipStackManager,
                           buddyRequests: BuddyRequests) : IAccountsStateObserver, SipGenbandSopiHandler, IObservable<IGenbandContactModuleObserver>, INetworkObserver, Buddies.IObserver {

    internal val TAG = "GenbandContactModule"

    /**
     * Null until setupConfigurationSopiApi runs, and set back to null by destroy; isSopiDetach
     * checks it.
     */
    internal var mSopiApi: SipGenbandSopiApi? = null
    /**
     * Handle returned by createClient and passed to every SOPI call; destroy sets it to -1, which
     * isSopiDetach treats as detached.
     */
    internal var mSopiHandle: Int = 0
    /**
     * Re-read from the account setting on each subsribeSopiApi call; it decides whether the
     * address book subscription is made.
     */
    private var mFriendsEnabled = false
    /**
     * Set to true by addFriendSubscription once a non-blank presence list URI is seen; nothing in
     * this class sets it back to false.
     */
    var PRESENCE_LIST_ENABLED = false

    private enum class SearchingStatusProcess {Uninitialised, InProgress,Finished}

    /**
     * Stays Uninitialised until the first search; it is InProgress from setDirectorySearchString
     * until onGlobalAddressBookSearchResult, and Finished after a result or an empty search.
     */
    private var directoryStatusProcess = SearchingStatusProcess.Uninitialised
    /**
     * Emits a data-less Any on each fireOnFriendListUpdated, so subscribers must re-read the list
     * through getFriendList.
     */
    private var friendListObservable = PublishSubject.create<Any>()


    //The private SyncObservableDelegate instance that holds all the work of the IObservable<IGenbandContactModuleObserver> interface
    private val m_observableAdapter = SyncObservableDelegate<IGenbandContactModuleObserver>()


    /**
     * Compares the incoming key with the key parsed from each friend's softphone and updates every
     * matching buddy entry, not only the first one. Entries that are not buddies keep their
     * presence, and a softphone that cannot be parsed never matches.
     */
    private val mPresenceCtrlObserver: SipBuddyPresenceController.IObserver = object : SipBuddyPresenceController.IObserver {
        override fun onRemoteSipEndPresenceChanged(sipChatParticipantKey: SipChatParticipantKey, presence: BuddyPresence) {
            if (sipChatParticipantKey.username.isNotEmpty() && mFriendsList!!.isNotEmpty()){
                for (friend: GenbandFriendDataObject in mFriendsList!!) {
                    if (sipChatParticipantKey==(SipChatParticipantKey.tryCreateFromString(friend.softphone)) && friend.isBuddy) {
                        friend.presence = presence
                        fireOnFriendPresenceChanged(friend)
                    }
                }
            }
        }
    }

    /**
     * Each field holds only the most recently started job, because every call overwrites it;
     * destroy disposes only those last jobs.
     */
    private var deleteAddressBookDisposable: Disposable? = null
    private var modifyAddressBookDisposable: Disposable? = null
    private var updateFriendsWithSipBuddiesDisposable: Disposable? = null

    /**
     * Registers for registration channel changes, which drive the whole client lifecycle through
     * onChannelStateChanged; destroy detaches it.
     */
    init {
        accountCtrlActions.attachStateObserver(this)
    }

    private var mPresenceWatcherSubs = PresenceWatcherSubsClient.getInstance(mSipStackManager,accountCtrlActions,buddyRequests)

    /**
     * Holds the server address book entries plus SIP buddies merged in as eSip entries. It is
     * changed both from SOPI callbacks and from computation-thread jobs.
     */
    internal var mFriendsList: ArrayList<GenbandFriendDataObject>? = ArrayList()
    /**
     * Results of the latest directory search, kept sorted and replaced in full on each result.
     */
    private var mDirectorySearchData: ArrayList<GenbandFriendDataObject>? = ArrayList()

    /**
     * All three attachments are weak and are detached again in destroy.
     */
    init {
        mNetworkModule.attachWeakObserver(this)
        buddies.observable.attachWeakObserver(this)
        mIPresenceCtrl.observable.attachWeakObserver(mPresenceCtrlObserver)
    }

    /**
     * For Online, returns a new list holding only entries whose presence is online. Any other
     * availability sorts mFriendsList in place by its natural order and returns the live list
     * itself, so callers see later changes to it.
     */
    fun getFriendList(buddyAvailability: BuddyAvailability): ArrayList<GenbandFriendDataObject>?{
        if (buddyAvailability==BuddyAvailability.Online){
           return mFriendsList?.filter { x->x.presence!=null && x.presence!!.isStatusOnline } as java.util.ArrayList<GenbandFriendDataObject>
        }
        if(mFriendsList!!.isNotEmpty()) {
            java.util.Collections.sort(mFriendsList!!)
        }
        return mFriendsList
    }

    fun getFriendList(): ArrayList<GenbandFriendDataObject>?{
        return getFriendList(BuddyAvailability.All)

    }

    /**
     * After this, isSopiDetach is true, so address book edits return early. Observers attached to
     * this module stay attached.
     */
    fun destroy() {
        mSopiApi?.destroy(mSopiHandle)
        mSopiApi = null
        mSopiHandle = -1

        updateFriendsWithSipBuddiesDisposable?.dispose()
        deleteAddressBookDisposable?.dispose()
        modifyAddressBookDisposable?.dispose()
        mNetworkModule.detachObserver(this)
        buddies.observable.detachObserver(this)
        mIPresenceCtrl.observable.detachObserver(mPresenceCtrlObserver)
        accountCtrlActions.detachStateObserver(this)
    }

    @SuppressLint("RxLeakedSubscription", "RxSubscribeOnError")
    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        // Only SIP accounts on the SIP channel are handled, and the state is cast to
        // ESipRegistrationState for that channel. Created builds the client, Registered
        // subscribes, Unregistered only clears the lists, and Deleted also unsubscribes.
        if (account.type== EAccountType.Sip && channel.channel == ERegistrationChannel.Sip) {
            val sdkAccount: SipAccount = account.getChannelData(ERegistrationChannel.Sip)[ERegistrationChannelData.SdkAccount] as SipAccount
            if (state as ESipRegistrationState == ESipRegistrationState.Created) {
                setupConfigurationSopiApi(sdkAccount,account)
            } else if (state == ESipRegistrationState.Deleted) {
                unSubsribeSopiApi()
                clearAllCollections()
            }
            else if (state == ESipRegistrationState.Unregistered) {
                clearAllCollections()
            }
            else if (state == ESipRegistrationState.Registered) {
                subsribeSopiApi(sdkAccount, account)
            }
        }
    }


    /**
     * The handler is removed only if it is present, so a second call does not try to remove it
     * again. The client itself is kept; only destroy releases it.
     */
    fun unSubsribeSopiApi() {
        if(mSopiApi != null){
            if (mSopiApi!!.handlers.contains(this))
                mSopiApi?.removeHandler(this)

            mSopiApi?.unsubscribe(mSopiHandle)
        }
    }

    /**
     * Does nothing before setupConfigurationSopiApi. The handler is added whether or not the
     * address book is enabled; only the subscribe call and the presence model change depend on
     * mFriendsEnabled.
     */
    fun subsribeSopiApi(sdkSipAccount: SipAccount, account: Account) {
        if(mSopiApi == null)
            return
        mFriendsEnabled = account.getBool(EAccountSetting.GenbandAccEnablePersonalAddressBook)
        if (mSopiApi != null && !mSopiApi!!.handlers.contains(this))
            mSopiApi?.addHandler(this)

        if(mFriendsEnabled) {
            mSopiApi?.subscribe(mSopiHandle, sdkSipAccount.handle())


            val client = SipPresenceCfgApi.get(mSipStackManager.sipPhone as SipPhone)
            client?.sipPresenceModel = 1
        }
    }

    /**
     * Must run before subsribeSopiApi. The !! on createClient throws when SipGenbandSopiApi.get
     * returned null.
     */
    fun setupConfigurationSopiApi(sipAccount: SipAccount,account: Account) {
        mSopiApi = SipGenbandSopiApi.get(mSipStackManager.sipPhone as SipPhone)

        mSopiApi?.setSubscriptionHandler(sipAccount.handle())
        val settings = GenbandSopiClientSettings()
        settings.setUsername(account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain))
        settings.setPassword(account.getStr(EAccountSetting.Password))
        // The user agent is overridden only when the build's brand name equals this one value;
        // otherwise the settings keep their default.
        if(Utils.Build.getBrandName(context).equals("GENBAND-BTSpain"))
            settings.setUserAgent(Settings.get(context).getStr(ESetting.HttpUserAgent))
        settings.setServerUrl(account.getStr(EAccountSetting.GenbandAccSopiServer))
        settings.ignoreCertValidation(account.getBool(EAccountSetting.GenbandAccIgnoreSopiCertVerify))

        mSopiHandle = mSopiApi?.createClient(settings)!!
    }


    @SuppressLint("RxSubscribeOnError")
    override fun onPersonalAddressBookUpdated(sopApi: SipGenbandSopiApi?, evt: GenbandSopiEvents.PersonalAddressBookUpdated?): Int {
        mFriendsList!!.clear()
        mFriendsList = GenbandContactDataConversion.getDataObjectList(evt?.addressBookUpdatedEvent?.addressEntriesList, account.id.toString(), true)
        startFriendsSubscriptions(mFriendsList)
        updateFriendsListWithSipBuddies(false)
        return 0
    }

    /**
     * This callback and the others that only return 0 ignore their events.
     */
    override fun onGetAuthorizedUsers(sopApi: SipGenbandSopiApi?, evt: GenbandSopiEvents.GetAuthorizedUsers?): Int {
        return 0
    }

    override fun onPersonalAddressBookGroupsUpdated(sopApi: SipGenbandSopiApi?, evt: GenbandSopiEvents.PersonalAddressBookGroupsUpdated?): Int {
        return 0
    }

    override fun onGetBannedUsers(sopiApi: SipGenbandSopiApi?, evt: GenbandSopiEvents.GetBannedUsers?): Int {
        return 0
    }

    override fun onError(sopiApi: SipGenbandSopiApi?, evt: GenbandSopiEvents.onErrorEvent?): Int {
        return 0
    }

    override fun onGetPoliteBlockedUsers(sopiApi: SipGenbandSopiApi?, evt: GenbandSopiEvents.GetPoliteBlockedUsers?): Int {
        return 0
    }

    /**
     * Converts the entries with the flag set to false, sorts them and copies them into
     * mDirectorySearchData. It then marks the search Finished, notifies observers and returns the
     * number of results.
     */
    override fun onGlobalAddressBookSearchResult(sipApi: SipGenbandSopiApi?, evt: GenbandSopiEvents.GlobalAddressBookSearchResult?): Int {
        mDirectorySearchData?.clear()
        val sipAccountId: String = account.id.toString()
        val tempDataObjectList : ArrayList<GenbandFriendDataObject> = GenbandContactDataConversion.getDataObjectList(evt?.searchGlobalAddressBookResultEvent?.addressBookEntryList, sipAccountId, false)
        tempDataObjectList.sort()

        for(dataObject: GenbandFriendDataObject in tempDataObjectList){
            mDirectorySearchData?.add(dataObject)
        }

        directoryStatusProcess = SearchingStatusProcess.Finished
        fireOnDirectorySearchListUpdated()
        return mDirectorySearchData?.size!!
    }


    @SuppressLint("RxSubscribeOnError")
    fun updateFriendsListWithSipBuddies(shouldBeRemoveSipBuddies: Boolean) {
        updateFriendsWithSipBuddiesDisposable =  Completable.fromRunnable {
            if (account.state == ERegistrationState.Registered) {
                if(shouldBeRemoveSipBuddies)
                    // Removing earlier eSip entries first keeps repeated buddy list updates from
                    // adding duplicates: 3 address book entries plus 2 eSip entries, with 3
                    // current buddies, become 3 plus 3.
                    mFriendsList!!.removeAll(mFriendsList!!.filter { x -> (x.type == GenbandFriendDataObject.ContactType.eSip) })
                for (buddy in buddies.allBuddies) {
                    val g = GenbandContactDataConversion.getDataObject(buddy!!)
                    mFriendsList!!.add(g)
                }
                fireOnFriendListUpdated()
            }

        }.subscribeOn(Schedulers.computation())
                .subscribe({ }, { e -> e.printStackTrace() })
    }

    /**
     * eXmpp entries are ignored. Without a presence list URI, the presence is cleared and a
     * per-contact SIP unsubscribe is sent. With a URI, no unsubscribe is sent and the presence is
     * cleared only when dueToBG is false. isSubscribed is cleared in both cases.
     */
    internal fun removeFriendSubscription(gContactDo: GenbandFriendDataObject, dueToBG: Boolean) {
        if (gContactDo.type === GenbandFriendDataObject.ContactType.eXmpp) return

        val account = this.account
        val realEndSub = TextUtils.isEmpty(account.getStr(EAccountSetting.GenbandPresenceListUri))

        Log.d(TAG, "removeFriendSubscription - realEndSub:$realEndSub, addr:${gContactDo.softphone}")
        if (realEndSub || !dueToBG) {
            gContactDo.presence = null
        }

        gContactDo.isSubscribed = false
        if (realEndSub) {
            val key = SipChatParticipantKey.tryCreateFromString(gContactDo.softphone)
            if (key != null) mIPresenceCtrl.sipUnsubscribe(account.id.toString(), key)
        }
    }

    @Synchronized
    private fun startFriendsSubscriptions(list: ArrayList<GenbandFriendDataObject>?) {
        if (!list.isNullOrEmpty()) {
            mIPresenceCtrl.cancelAllSipSubscriptions()
            for (gc in list) {
                // eXmpp entries are skipped; the remaining entries are still subscribed and
                // fireOnFriendListUpdated is called for the list.
                if (gc.type === GenbandFriendDataObject.ContactType.eXmpp) continue
                if (gc.isBuddy && !gc.isSubscribed) addFriendSubscription(gc)
            }
            fireOnFriendListUpdated()
        }
    }

    /**
     * Returns 0 when the entry is already subscribed, is not a buddy, or is covered by the
     * presence list. It returns -1 when the account is not Registered, and 1 after a per-contact
     * subscribe attempt, whether that attempt succeeded or failed.
     */
    internal fun addFriendSubscription(gContactDo: GenbandFriendDataObject):Int {
        if(gContactDo.isSubscribed) {
            Log.d(TAG,"Already subscribed - "+gContactDo.displayName)
            return 0
        }

        var max = 0
        val account = this.account
        if(account.state != ERegistrationState.Registered) {
            Log.w(TAG,"addFriendSubscription - account not registered")
            return -1
        }
        var realSub = false
        val presenceListUri = account.getStr(EAccountSetting.GenbandPresenceListUri)
        Log.d(TAG,"addFriendSubscription - presenceListUri:$presenceListUri, addr:${gContactDo.softphone}, buddy:${gContactDo.isBuddy}, subscribed:${gContactDo.isSubscribed}")
        // Trimming with it <= ' ' makes a whitespace-only URI such as "  " count as empty, so no
        // presence list is used.
        if(!presenceListUri.isNullOrEmpty() && !presenceListUri.trim { it <= ' ' }.isEmpty()) {
            realSub = true
            PRESENCE_LIST_ENABLED = true
        }

        if (gContactDo.isBuddy && !gContactDo.isSubscribed) {
            try {
                // With a presence list, an entry with no presence is set Offline and marked
                // subscribed without a SIP subscribe, because the list supplies its presence.
                // Without a presence list, the presence is always reset to Offline before the
                // per-contact subscribe.
                if (!PRESENCE_LIST_ENABLED || gContactDo.presence==null) {
                    gContactDo.presence = BuddyPresence(EPresenceStatus.Offline, "")
                    if(realSub){
                        gContactDo.isSubscribed = true
                        return 0
                    }
                }

                val key = SipChatParticipantKey.tryCreateFromString(gContactDo.softphone)
                // A softphone that cannot be parsed into a key, or a refused subscribe, leaves the
                // entry unsubscribed with no presence.
                if (key == null || !mIPresenceCtrl.sipSubscribe(account, key)) {
                    gContactDo.presence = null
                    gContactDo.isSubscribed = false
                } else {
                    gContactDo.isSubscribed = true
                }
                max++
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return max
    }

    /**
     * Friend presence arrives through mPresenceCtrlObserver instead; this callback does nothing.
     */
    override fun onBuddyPresenceChanged(buddy: Buddy) {
    }

    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
    }

    /**
     * Registration is acted on per channel in onChannelStateChanged; this overall state callback
     * does nothing.
     */
    override fun onStateChanged(account: Account, state: ERegistrationState) {

    }

    /**
     * Each read queries the accounts controller again, and the !! makes the read throw
     * NullPointerException when no SIP account exists.
     */
    val account: Account
        get() {
            return accountCtrlActions.getAccount(AccountsFilter.SIP)!!
        }

    /**
     * Attach, detach and notify all delegate to m_observableAdapter.
     */
    override fun attachWeakObserver(observer: IGenbandContactModuleObserver) {
        m_observableAdapter.attachWeakObserver(observer)
    }


    override fun detachObserver(observer: IGenbandContactModuleObserver) {
        m_observableAdapter.detachObserver(observer)
    }


    private fun notifyObserver(notification: INotificationAction<IGenbandContactModuleObserver>) {
        m_observableAdapter.notifyObservers(notification)
    }

    /**
     * Scans the whole list and returns the last entry whose identifier matches, or null when the
     * key or the list is empty.
     */
    fun getFriendContactByFriendKey(friendKey: String): GenbandFriendDataObject? {
        var selectedFriendContact: GenbandFriendDataObject? = null
        if (!mFriendsList!!.isEmpty() && !TextUtils.isEmpty(friendKey)) {
            for (friendDO: GenbandFriendDataObject in mFriendsList!!) {
                if (friendDO.uniqueIdentifier.equals(friendKey)) {
                    selectedFriendContact = friendDO
                }
            }
        }
        return selectedFriendContact
    }

    /**
     * Uses plain string equality on softphone, so "1001" does not match "1001@domain"; the last
     * match is returned.
     */
    fun getFriendContactByPrimaryAddress(address: String): GenbandFriendDataObject? {
        var selectedFriendContact: GenbandFriendDataObject? = null
        if (!mFriendsList!!.isEmpty() && !TextUtils.isEmpty(address)) {
            for (friendDO: GenbandFriendDataObject in mFriendsList!!) {
                if (friendDO.softphone.equals(address)) {
                    selectedFriendContact = friendDO
                }
            }
        }
        return selectedFriendContact
    }

    /**
     * Returns null only when there are no results; a non-empty list needs a position inside its
     * bounds.
     */
    fun getDirectoryContactByIndexPosition(position: Int): GenbandFriendDataObject? {
        var selectedDirectoryContact: GenbandFriendDataObject? = null
        if (mDirectorySearchData != null && mDirectorySearchData!!.isNotEmpty()) {
            selectedDirectoryContact = mDirectorySearchData!![position]
        }
        return selectedDirectoryContact
    }

    /**
     * True before setup (mSopiApi is null) or after destroy (the handle is -1).
     */
    private fun isSopiDetach(): Boolean {
        return mSopiHandle == -1 || mSopiApi == null
    }

    @Synchronized
    @SuppressLint("RxSubscribeOnError")
    fun deleteAddrBookEntry (genbandFriendDataObject: GenbandFriendDataObject) {
        if(isSopiDetach()) return

        deleteAddressBookDisposable = Completable.fromRunnable {
            try {
                Log.d(TAG,"deleteAddrBookEntry " + genbandFriendDataObject.nickName)
                val nickname = genbandFriendDataObject.nickName
                mSopiApi?.deleteAddressBookEntry(mSopiHandle, nickname)
                mFriendsList!!.remove(genbandFriendDataObject)

            } catch (e: Exception) {
                Log.e(TAG,"deleteAddrBookEntry error: ${e.message}")
                mSopiApi?.requestAddressBook(mSopiHandle)
            }
        }.subscribeOn(Schedulers.computation()).subscribe()
    }

    /**
     * Runs on the caller's thread and does not change mFriendsList; that list is only replaced by
     * onPersonalAddressBookUpdated.
     */
    @Synchronized
    fun addAddressBookEntry(gContactDo: GenbandFriendDataObject) {
        try {
            if (isSopiDetach())
                return

            // First name "Jo" and last name "Ray" give "Jo Ray"; with only a first name, the
            // trailing space is trimmed away to give "Jo".
            if (TextUtils.isEmpty(gContactDo.nickName)) {
                // Derive a nickname from the first and last name
                val nickNameBuilder = StringBuilder()
                if (gContactDo.firstName != null) {
                    nickNameBuilder.append(gContactDo.firstName)
                    nickNameBuilder.append(" ")
                }
                if (gContactDo.lastName != null)
                    nickNameBuilder.append(gContactDo.lastName)

                gContactDo.nickName = nickNameBuilder.toString().trim { it <= ' ' }
            }

            // Fallback order is home, then business, then mobile; if all three are empty,
            // softphone stays empty. A given softphone such as "1001" gets "@" and the account
            // domain added when ShowUriDomain is on and it has no "@".
            if (TextUtils.isEmpty(gContactDo.softphone)) {
                if (!TextUtils.isEmpty(gContactDo.homePhoneNumber)) {
                    gContactDo.softphone = gContactDo.homePhoneNumber
                } else if (!TextUtils.isEmpty(gContactDo.businessPhoneNumber)) {
                    gContactDo.softphone = gContactDo.businessPhoneNumber
                } else if (!TextUtils.isEmpty(gContactDo.mobile)) {
                    gContactDo.softphone = gContactDo.mobile
                }
            } else if (Settings.get(context).getBool(ESetting.ShowUriDomain)) {
                if(!gContactDo.softphone.contains("@"))
                    gContactDo.softphone = gContactDo.softphone + "@" + account.getStr(EAccountSetting.Domain)
            }


            // The entry is always stored as a personal address book entry, whatever type it had
            // before.
            gContactDo.type = GenbandFriendDataObject.ContactType.ePab
            val mGenbandFriendToAdd = GenbandContactDataConversion.getAddressBookEntry(gContactDo)
            mSopiApi?.addAddressBookEntry(mSopiHandle, mGenbandFriendToAdd)
        } catch (e: Exception) {
            Log.e(TAG,"addAddrBookEntry error: $e")
            mSopiApi?.requestAddressBook(mSopiHandle)
        }

    }

    /**
     * nickName is the existing server key, used both for the update and to find local entries. The
     * job runs on a computation thread, and the buddy flag then decides whether the entry is
     * subscribed or unsubscribed. The same error message is logged for an empty nickname.
     */
    @Synchronized
    @SuppressLint("RxSubscribeOnError")
    fun modifyAddrBookEntry(nickName: String?, genbandFriendDataObject: GenbandFriendDataObject) {
        if (isSopiDetach() || nickName.isNullOrEmpty()) {
            Log.e(TAG,"modifyAddrBookEntry error, no genband account")
            return
        }
        modifyAddressBookDisposable =  Completable.fromRunnable(object : Runnable {
            override fun run() {
                try {
                    Log.d(TAG,"modifyAddrBookEntry " + genbandFriendDataObject.nickName)
                    val modifyGenbandEntry = GenbandContactDataConversion.getAddressBookEntry(genbandFriendDataObject)
                    mSopiApi?.updateAddressBookEntry(mSopiHandle, nickName, modifyGenbandEntry)

                    // Every local entry with the old nickname is removed, even if there are two,
                    // and the new object is added at the end; getFriendList sorts the list again.
                    mFriendsList?.removeAll { it.nickName == nickName }
                    mFriendsList?.add(genbandFriendDataObject)

                    if (genbandFriendDataObject.isBuddy)
                        addFriendSubscription(genbandFriendDataObject)
                    else
                        removeFriendSubscription(genbandFriendDataObject,false)

                } catch (e: Exception) {
                    Log.e(TAG,"modifyAddrBookEntry error: ${e.message}")
                    mSopiApi?.requestAddressBook(mSopiHandle)
                }
            }
        }).subscribeOn(Schedulers.computation()).subscribe()
    }

    /**
     * Returns the live list, which the next search result clears and refills.
     */
    fun getGenbandDirectoryList(): ArrayList<GenbandFriendDataObject>? {
        return mDirectorySearchData
    }

    fun isDirectoryDataLoading(): Boolean {
        return directoryStatusProcess == SearchingStatusProcess.InProgress
    }

    /**
     * An empty search makes no server call; it marks the search Finished and clears the results
     * with a notification.
     */
    fun setDirectorySearchString(searchString: String) {
        if (TextUtils.isEmpty(searchString)) {
            directoryStatusProcess = SearchingStatusProcess.Finished
            clearDirectoryCollection()
           return
        }

        directoryStatusProcess = SearchingStatusProcess.InProgress
        mSopiApi?.searchGlobalDirectory(mSopiHandle, searchString,100)
    }

    /**
     * Fires only the friend list notification, even though the directory results are cleared as
     * well.
     */
    private fun clearAllCollections() {
        mDirectorySearchData?.clear()
        mFriendsList?.clear()
        fireOnFriendListUpdated()
    }

    fun clearDirectoryCollection() {
        mDirectorySearchData?.clear()
        fireOnDirectorySearchListUpdated()
    }

    @SuppressLint("RxSubscribeOnError", "RxLeakedSubscription", "CheckResult")
    fun calculateIsAlreadyFriend(softphone: String): Single<GenbandFriendDataObject> {
        return Observable.fromIterable<GenbandFriendDataObject>(mFriendsList)
                .filter { it.softphone == softphone }
                .firstOrError()
                .subscribeOn(Schedulers.computation())
    }


    /**
     * Both lists are cleared, and both notifications are fired.
     */
    override fun onNetworkDisconnected() {
        clearAllCollections()
        fireOnDirectorySearchListUpdated()
    }

    fun getFriendListUpdatedObservable(): PublishSubject<Any> {
        return friendListObservable
    }


    /**
     * Passes true so that the earlier SIP buddy entries are replaced, not duplicated.
     */
    override fun onBuddyListUpdated() {
        updateFriendsListWithSipBuddies(true)
    }



   // Notifications private methods

    private fun fireOnDirectorySearchListUpdated() {
        notifyObserver(INotificationAction { observer -> observer.onDirectoryContactListUpdated() })
    }


    /**
     * Notifies observers first and then emits on the subject, on whichever thread made the change.
     */
    private fun fireOnFriendListUpdated() {
        notifyObserver(INotificationAction { observer -> observer.onFriendListUpdated() })
        friendListObservable.onNext(Any())
    }

    /**
     * Passes the changed friend object itself, not a copy made here.
     */
    private fun fireOnFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject) {
        notifyObserver(INotificationAction { observer -> observer.onFriendPresenceChanged(genbandFriendDataObject) })
    }
}
