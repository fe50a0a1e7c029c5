/*
 * Runs a contact list screen with several filter tabs (buddies, favorites, contacts, LDAP and
 * others) on top of a ContactTabManager built in onCreate, and talks to the view only by firing
 * Events with optional Bundle or value payloads. The view picks a tab and an item position, and
 * the presenter reads that item from the active tab's data provider to build Bundles for the
 * details, edit and IM screens or to place calls from favorites. Data provider callbacks return
 * through a listener that fires list and visibility events. A buddy-request observer can move the
 * list to the requests sub-filter of the buddies tab. onCreate must run before any member that
 * touches mContactTabManager, and setupDataProviderSubscription must follow a tab change to rewire
 * the listener.
 */
package com.lanvino.voip.ui.main.contacts

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver
import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uiframework.helpers.ContactTabManager
import com.lanvino.common.uiframework.lists.array.ArrayListItem
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.ContactTabItem
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IRemotePerson
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import io.reactivex.disposables.Disposable

/**
 * The class is open, and hooks such as showDetailsScreen, getActiveItemData and
 * handleBuddyRequestNumberChanged are open, so a subclass can change the screen flow.
 */
open class ContactListPresenter : AbstractPresenter() {

    /**
     * Assigned only in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
     */
    protected open lateinit var mContactTabManager: ContactTabManager
    /**
     * Index into the active tab's data provider, set by the view through setActiveItemPosition. It
     * stays UNKNOWN_ID (-1) until then, and the LDAP tab sends it as the contact id itself.
     */
    protected var mActiveItemPosition: Int = UNKNOWN_ID
    /**
     * Holds the tab-update subscription from onCreate so that onDestroy can dispose it.
     */
    private var mUpdatedTabObserver: Disposable? = null

    /**
     * The view reacts to these events; the payload differs per event, for example a Bundle for
     * screen events, a String for SHOW_TOAST and a position for ITEM_UPDATED.
     */
    enum class Events : IPresenterEventTypeEnum {
        FILTER_TYPE_CHANGED, LIST_UPDATED, ITEM_UPDATED, REMOVED_ACTIVE_ITEM, SHOW_TOAST,
        FAVORITE_CALL_OPTION_DIALOG, SHOW_CONTACT_EDIT_SCREEN, SHOW_BUDDY_EDIT_SCREEN,
        SHOW_UNDO_ACTION_FOR_REMOVE, SETUP_VISIBILITY, SETUP_SPINER, REINIT_TABS, SHOW_DETAILS_SCREEN, SHOW_IM_CONVERSATION
    }

    open fun getAllTabs(): ArrayList<ContactTabItem> {
        // The !! throws if the manager has no tab list, whereas setupDataProviderSubscription just
        // skips a null list.
        return mContactTabManager.allTabList!!
    }

    val dataProvider: IContactActionDataProvider<*>?
        get() = mContactTabManager.getActiveDataProvider()


    val isDataProviderLoading: Boolean
        get() = (mContactTabManager.getActiveDataProvider() as IFilterableDataProvider<*>).isDataLoading()

    val searchQuery: String
        get() = mContactTabManager.getActiveTab().lastSearchString

    val isDataProviderEmpty: Boolean
        get() = mContactTabManager.getActiveDataProvider().getItemsCount() == 0

    /**
     * Falls back to "-1" when there is no active person or its identifier is null or empty, so
     * callers that parse it get -1 instead of a parse failure.
     */
    protected val activePersonId: String
        get() {
            val person = activePerson
            return if (person != null) {
                if (!TextUtils.isEmpty(person.uniqueIdentifier)) {
                    person.uniqueIdentifier
                } else UNKNOWN_ID.toString()
            } else UNKNOWN_ID.toString()
        }

    /**
     * Any exception from getItemAt, such as one for position -1 or a position past the end,
     * becomes null here.
     */
    protected val activePerson: IPersonListItem?
        get() = try {
            mContactTabManager.getActiveDataProvider().getItemAt(mActiveItemPosition)
        } catch (e: Exception) {
            Log.i(TAG, "Active person is null")
            null
        }

    /**
     * These getters read BriaGraph on every access and cache nothing.
     */
    private val teams: TeamsModule
        get() = BriaGraph.teams

    private val buddyComparator: BuddyComparator
        get() = BriaGraph.buddyComparator

    private val sipBuddyAccounts: SipBuddyAccounts
        get() = BriaGraph.sipBuddyAccounts

    private val buddyRequests: BuddyRequests
        get() = BriaGraph.buddyRequests

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private val ownPresenceManager: OwnPresenceManager
        get() = BriaGraph.ownPresenceManager

    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    @SuppressLint("RxSubscribeOnError")
    override fun onCreate() {
        super.onCreate()
        // The manager must exist before the next two statements, because the subscription reads
        // its updatedTabObserver.
        mContactTabManager = ContactTabManager(context,
                BriaGraph.settings, BriaGraph.accounts,
                BriaGraph.buddies, BriaGraph.xmppBuddies, BriaGraph.sipBuddies,
                BriaGraph.buddyRequests, BriaGraph.favoritesApi, BriaGraph.contactsApi.observable, BriaGraph.contactsApi,
                teams, buddyComparator, sipBuddyAccounts, BriaGraph.licenseController)
        // The observable holds this observer weakly, so the mBuddyRequestNumberObserver field
        // keeps it alive. Property initializers run at construction, before onCreate.
        buddyRequests.buddyRequestNumberObservable.attachWeakObserver(mBuddyRequestNumberObserver)
        // Each emission of a tab update asks the view to rebuild its tabs.
        mUpdatedTabObserver = mContactTabManager.updatedTabObserver
                .subscribe { firePresenterEvent(Events.REINIT_TABS) }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Mirrors the attach in onCreate.
        buddyRequests.buddyRequestNumberObservable.detachObserver(mBuddyRequestNumberObserver)
        if (mUpdatedTabObserver != null) {
            mUpdatedTabObserver?.dispose()
        }
    }

    open fun viewDetailsScreen() {
        // On the favorites tab, opening an item dials it or offers call options instead of showing
        // details.
        if (mContactTabManager.getActiveTab().tagName == EContactsFilterType.FAVORITES) {
            handleFavoriteView()
        } else {
            showDetailsScreen()
        }
    }

    open protected fun showDetailsScreen() {
        firePresenterEvent(Events.SHOW_DETAILS_SCREEN, getActiveItemData())
    }

    open fun getActiveItemData(): Bundle {
        val itemData = Bundle()
        // CONTACT_TYPE is set for every tab; the other keys depend on the tab and the item type.
        itemData.putSerializable("CONTACT_TYPE", mContactTabManager.getActiveTab().tagName)

        when (mContactTabManager.getActiveTab().tagName) {
            EContactsFilterType.BUDDIES -> {
                // In the requests sub-filter, the same position also indexes the buddy-request
                // provider, and that request is added alongside the buddy data.
                if (isRequestSubFilter()) {
                    itemData.putSerializable("REQUEST_BUDDY_ID",
                            mContactTabManager.getBuddyReqestDataProvider().getItemAt(mActiveItemPosition) as BuddyRequest)
                }
                val buddyPerson = activePerson
                // An XMPP buddy is identified by its unique identifier and a SIP buddy by its
                // contact id, so the receiver must check CONTACT_SUB_TYPE to know which key to
                // read.
                if (buddyPerson is XmppBuddy) {
                    itemData.putString("CONTACT_SUB_TYPE", "XMPP")
                    itemData.putString("KEY_BUDDY_ID", buddyPerson.getUniqueIdentifier())
                } else if (buddyPerson is SipBuddy) {
                    itemData.putString("CONTACT_SUB_TYPE", "SIP")
                    itemData.putString("CONTACT_ID", buddyPerson.getContactId())
                }
            }
            EContactsFilterType.FAVORITES -> {
                // Requires the active item to be a FavoriteDataItem; a null or different item
                // makes the cast throw.
                itemData.putSerializable(FAVORITE_DATA_ID, activePerson as FavoriteDataItem)
            }
            EContactsFilterType.CONTACTS -> itemData.putString("CONTACT_ID", activePersonId)
            // The position itself goes out as text, so position 3 gives CONTACT_ID "3".
            EContactsFilterType.LDAP -> itemData.putString("CONTACT_ID", mActiveItemPosition.toString())
            else -> {
            }
        }
        return itemData
    }

    /**
     * preferredAction ACTION_TYPE_CALL means an address is already chosen and is dialed at once; any
     * other value looks up numbers off the main thread because that lookup blocks.
     */
    fun handleFavoriteView() {
        // Same precondition as getActiveItemData on the favorites tab: the active item must be a
        // FavoriteDataItem.
        val favoriteDataItem = activePerson as FavoriteDataItem
        when (favoriteDataItem.preferredAction) {
            FavoriteDataItem.ACTION_TYPE_CALL ->
                // we already know which number to dial
                directlyCallFavorite(favoriteDataItem, favoriteDataItem.preferredAddress!!)
            FavoriteDataItem.ACTION_TYPE_NONE ->
                // schedule fetching favoriteLines on background thread (blocking)
                offloadLightWork(Runnable { scheduleFavoriteCallOptionsPopup(favoriteDataItem) })
            else ->
                offloadLightWork(Runnable { scheduleFavoriteCallOptionsPopup(favoriteDataItem) })
        }
    }

    /**
     * Runs on the offloaded worker and branches on the number count. Zero numbers show a toast,
     * exactly one is dialed at once from its secondaryText, and two or more open the choice
     * dialog.
     */
    private fun scheduleFavoriteCallOptionsPopup(item: FavoriteDataItem) {
        val phoneNumbers: ArrayList<ArrayListItem> = BriaGraph.favoritesApi.loadPhoneNumbersBlocking(item)
        if (phoneNumbers.isEmpty()) {
            firePresenterEvent((Events.SHOW_TOAST), getString(R.string.tFavoriteNoNumbers))
            return
        }
        if (phoneNumbers.size == 1) {
            directlyCallFavorite(item, phoneNumbers[0].secondaryText!!)
            return
        }
        // The capacity of 2 matches the two entries put below.
        val data = Bundle(2)
        data.putParcelable(KEY_FAVORITE_ITEM, item)
        data.putParcelableArrayList(KEY_FAVORITE_NUMBERS, phoneNumbers)
        firePresenterEvent(Events.FAVORITE_CALL_OPTION_DIALOG, data)
    }

    fun updateFavoriteCallChoice(favorite: FavoriteDataItem, number: String?, rememberChoice: Boolean) {
        // The number may be null. Whether to remember the choice is up to favoritesApi.
        BriaGraph.favoritesApi.updateFavoriteCallChoice(favorite, number, rememberChoice)
    }

    fun directlyCallFavorite(favorite: FavoriteDataItem, number: String) {
        // The click is reported before dialing, so it counts even when the call fails.
        BIAnalytics.get().reportUIClick("dial-from-Favorites-listing")
        // A false result from call() means the call failed, and the controller's last error text
        // is shown as a toast.
        if (!phoneCtrl.call(number, null, favorite.name, CallData.ECallType.Generic)) {
            firePresenterEvent(Events.SHOW_TOAST, phoneCtrl.lastError.description)
        }
    }

    val activeTab: ContactTabItem
        get() = mContactTabManager.getActiveTab()

    val presenceMatcher: IPresenceMatcher?
        get() = mContactTabManager.getActiveTab().presenceMatcher

    fun changedFilterTab(activeTab: EContactsFilterType) {
        // The order matters: the tab must be active before the subscription step picks which
        // provider to attach and load, and the view is told only after that.
        setActiveTab(activeTab)
        setupDataProviderSubscription()
        firePresenterEvent(Events.FILTER_TYPE_CHANGED)
    }

    fun setupDataProviderSubscription() {
        // Detaching every provider first means the listener hears only the active tab's provider
        // and the buddy-request provider, with no stale tab left attached.
        val iExtendedFilterableDataProviderListener = iExtendedFilterableDataProviderListener

        val iterator = mContactTabManager.getAllDataProviders().iterator()
        while (iterator.hasNext()) {
            iterator.next().detachWeakListenerV2(iExtendedFilterableDataProviderListener)
        }

        val allTabList = mContactTabManager.allTabList
        if (allTabList != null) {
            val iterator = allTabList.iterator()
            while (iterator.hasNext()) {
                val value = iterator.next()
                // Enum constants are singletons, so === matches the same way == would.
                if (value.tagName === mContactTabManager.getActiveTab().tagName) {
                    value.dataProvider.attachWeakListenerV2(iExtendedFilterableDataProviderListener)
                    value.dataProvider.initializeLoadingData()
                }
            }
        }

        // The buddy-request provider stays attached whatever tab is active.
        mContactTabManager.getBuddyReqestDataProvider().attachWeakListenerV2(iExtendedFilterableDataProviderListener)
    }

    val loadingString: String
        get() = resources
                .getString(mContactTabManager.getActiveTab().loadingStringId)

    /**
     * A tab with remote contacts shows the no-internet text while offline; otherwise it shows the
     * active provider's own error string.
     */
    val errorDataString: String
        get() = if (mContactTabManager.getActiveTab().hasRemoteContact
                && !isNetworkConnected) {
            resources.getString(R.string.tNoInternetConnection)
        } else resources.getString(mContactTabManager.getActiveDataProvider().getErrorDataString())

    fun setActiveTab(activeTab: EContactsFilterType) {
        mContactTabManager.setActiveTab(activeTab)
    }

    fun setActiveItemPosition(position: Int) {
        mActiveItemPosition = position
    }

    fun viewEditScreen() {
        val data = getActiveItemData()
        // XMPP buddies open the buddy editor. Everything else opens the contact editor with
        // KEY_SCREEN_ACTION set to ACTION_EDIT.
        if (activePerson is XmppBuddy) {
            firePresenterEvent(Events.SHOW_BUDDY_EDIT_SCREEN, data)
        } else {
            data.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
            firePresenterEvent(Events.SHOW_CONTACT_EDIT_SCREEN, data)
        }
    }

    open fun deleteActiveItem() {
        mContactTabManager.getActiveDataProvider().removeActiveItem(mActiveItemPosition)
    }

    open fun deleteActiveItemFromFavorite() {
        // The id must parse as an Int; the fallback "-1" gives -1.
        val removedId = activePersonId.toInt()
        // The favorite is read before it is removed, so the view can pass it back to
        // undoFavoriteRemove.
        val removedItem = BriaGraph.favoritesApi.getFavorite(removedId) as FavoriteDataItem
        firePresenterEvent(Events.SHOW_UNDO_ACTION_FOR_REMOVE, removedItem)
        when (mContactTabManager.getActiveTab().tagName) {
            // The list row is removed only when the favorites tab is active, but the stored
            // favorite is removed below on any tab.
            EContactsFilterType.FAVORITES -> mContactTabManager.getActiveDataProvider().removeActiveItem(mActiveItemPosition)
            else -> {
            }
        }
        BriaGraph.favoritesApi.removeFavorite(removedId)


    }

    fun undoFavoriteRemove(favorite: FavoriteDataItem) {
        BriaGraph.favoritesApi.addFavorite(favorite)
    }


    val isContactFavorite: Boolean
        get() = BriaGraph.favoritesApi.isContactFavorite(activePersonId)


    /**
     * The setter handles ALL and ONLINE by filtering the active provider by availability, and
     * fires FILTER_TYPE_CHANGED only when leaving REQUESTS. For example, going from REQUESTS to
     * ONLINE filters to Online and fires the event, while ALL to ONLINE only filters. Any other
     * value, such as REQUESTS, fires the event without filtering.
     */
    var subFilterType: Int
        get() = mContactTabManager.getSubFilterType()
        set(position) {
            val oldSubFilterType = mContactTabManager.getSubFilterType()
            mContactTabManager.setSubFilterType(position)
            if (position == mContactTabManager.SUBTYPE_ALL
                    || position == mContactTabManager.SUBTYPE_ONLINE) {
                mContactTabManager.getActiveDataProvider().filterDataProvider(switcherAvailabiity(position))
                if (oldSubFilterType == mContactTabManager.SUBTYPE_REQUESTS) {
                    firePresenterEvent(Events.FILTER_TYPE_CHANGED)
                }
                return
            }
            firePresenterEvent(Events.FILTER_TYPE_CHANGED)
        }

    /**
     * The requests sub-filter counts only while the buddies tab is active.
     */
    open fun isRequestSubFilter(): Boolean {
        return (mContactTabManager.getSubFilterType() == mContactTabManager.SUBTYPE_REQUESTS
                && mContactTabManager.getActiveTab().tagName === EContactsFilterType.BUDDIES)
    }

    open fun isRequestAvailable(): Boolean {
        return mContactTabManager.getBuddyReqestDataProvider().getItemsCount() > 0
    }

    // new incoming buddy requests switch the list to the requests of the buddies tab
    protected open fun handleBuddyRequestNumberChanged(newRequestCount: Int, allRequestsCount: Int) {
        // A count of zero leaves the tab and sub-filter as they are. No event is fired here.
        if (newRequestCount > 0) {
            mContactTabManager.setActiveTab(EContactsFilterType.BUDDIES)
            mContactTabManager.setSubFilterType(mContactTabManager.SUBTYPE_REQUESTS)
        }
    }

    fun areRequestsButtonsVisible(): Boolean {
        // Needs at least two pending requests: 2 gives true, 1 gives false.
        return isRequestSubFilter()
                && mContactTabManager.getBuddyReqestDataProvider().getItemsCount() > 1
    }

    fun acceptAllBuddyRequests() {
        buddyRequests.acceptAllBuddyRequests()
    }

    fun declineAllBuddyRequests() {
        buddyRequests.declineAllBuddyRequests()
    }

    val isPresenceStatusOffline: Boolean
        get() = if (ownPresenceManager.presence != null) ownPresenceManager.presence!!.isStatusOffline else false

    fun getAllBuddyAddableAccounts(): List<Account> {
        return accounts.getAccounts(AccountsFilter.ACTIVE_IM_NO_HARDWIRED)
    }

    val isNetworkConnected: Boolean
        get() {
            // Any connection type other than NONE counts as connected.
            return BriaGraph.networkModule.getConnectionType() != INetworkObserver.ENetworkType.NONE
        }

    fun switcherAvailabiity(position: Int): BuddyAvailability {

        // An unrecognized position falls back to All, the same as SUBTYPE_ALL.
        if (position == mContactTabManager.SUBTYPE_ALL) {
            return BuddyAvailability.All
        } else if (position == mContactTabManager.SUBTYPE_ONLINE) {
            return BuddyAvailability.Online
        }
        return BuddyAvailability.All
    }

    open fun stopRemoteProcess() {
        (mContactTabManager.getActiveDataProvider() as IRemotePerson).stopRemoteProcess()
    }

    open fun startRemoteProcess(query: CharSequence) {
        (mContactTabManager.getActiveDataProvider() as IRemotePerson).startRemoteProcess(query)
    }

    open fun clearAllSearchData() {
        (mContactTabManager.getActiveDataProvider() as IRemotePerson).clearAllSearchData()
    }

    fun setSearchQuery(searchString: String) {
        // With TriggerWildCardOnEmptySearchDirectory on, a query of exactly "*" is not stored, so
        // the tab keeps its previous lastSearchString.
        if (Settings.get(context)
                        .getBool(ESetting.TriggerWildCardOnEmptySearchDirectory)
                && searchString.equals("*")) {
            return
        }
        mContactTabManager.getActiveTab().lastSearchString = searchString
    }

    fun initSearch(queryForSearch: String) {
        // Filters immediately but does not store the query; setSearchQuery is the separate call
        // that does.
        mContactTabManager.getActiveDataProvider().filterDataProvider(queryForSearch)
    }

    fun canSendImActiveItem(): Boolean {
        return mContactTabManager.getActiveDataProvider().checkIMAvailableForContact(mActiveItemPosition)
    }

    fun canDeleteActiveItem(): Boolean {
        return mContactTabManager.getActiveDataProvider().canDeleteActiveItem(mActiveItemPosition)
    }

    fun addContactToFavorite() {
        // blockingGet blocks the calling thread until the lookup finishes and yields null when no
        // contact has that id.
        val contact: Contact? = BriaGraph.contactsApi.getContact().byId(activePersonId).asMaybe().blockingGet()
        if (contact != null) {
            // A missing display name becomes "".
            val favoriteDataItem: FavoriteDataItem? = FavoriteDataItem.builder(contact.getIntId(), contact.getDisplayName() ?: "")
                    .setImageUri(contact.getPhotoUri())
                    .build()
            // A toast is shown only when addFavorite reports success.
            if (BriaGraph.favoritesApi.addFavorite(favoriteDataItem)) {
                firePresenterEvent((Events.SHOW_TOAST), getString(R.string.tFavoriteAddSuccess))
            }
        }
    }

    fun clearAllFavorites(): Boolean {
        return BriaGraph.favoritesApi.clearAllFavorites()
    }

    fun sendIm() {
        val data = Bundle()
        val buddies = ArrayList<String>()
        // The provider builds the key from the active position, and it is the only entry in
        // BUDDY_IDS.
        val buddyKey = mContactTabManager.getActiveDataProvider().makeKeyForSendIm(mActiveItemPosition)
        buddies.add(buddyKey)

        data.putStringArrayList("BUDDY_IDS", buddies)
        // The key is parsed as a Participant: SIP participants get the SIP chat type, and every
        // other type gets XMPP.
        data.putInt("CONVERSATION_TYPE", if (Participant(buddyKey).type === Participant.EParticipantType.SIP) ChatType.SIP.typeId else ChatType.XMPP.typeId
        )

        firePresenterEvent(Events.SHOW_IM_CONVERSATION, data)
    }

    /**
     * Kept as a field because providers attach it weakly; the same instance must be passed to
     * detach so that setupDataProviderSubscription can remove it.
     */
    private val iExtendedFilterableDataProviderListener: IExtraFilterableDataProviderListener = object : IExtraFilterableDataProviderListener {
        override fun onDataLoading() {}
        override fun onDataLoaded(isEmpty: Boolean) {
            // The list refresh comes before the visibility setup; the spinner is set up only in
            // the requests sub-filter.
            firePresenterEvent(Events.LIST_UPDATED)
            firePresenterEvent(Events.SETUP_VISIBILITY)
            if (isRequestSubFilter()) {
                firePresenterEvent(Events.SETUP_SPINER)
            }
        }

        override fun updatedItem(position: Int?) {
            firePresenterEvent(Events.ITEM_UPDATED, position)
        }

        override fun addedItem() {}
        override fun removedItem(id: Int?) {
            firePresenterEvent(Events.REMOVED_ACTIVE_ITEM, id)
        }
    }
    /**
     * This field is the strong reference that keeps the weakly attached observer alive, and it
     * forwards to the overridable handler.
     */
    private val mBuddyRequestNumberObserver = object : IBuddyRequestNumberObserver {
        override fun onBuddyRequestNumberChanged(newRequestCount: Int, allRequestsCount: Int) {
            handleBuddyRequestNumberChanged(newRequestCount, allRequestsCount)
        }
    }

    companion object {
        private const val TAG = "ContactListPresenter"
        const val KEY_FAVORITE_ITEM = "KEY_FAVORITE_ITEM"
        const val KEY_FAVORITE_NUMBERS = "KEY_FAVORITE_NUMBERS"
        const val FAVORITE_DATA_ID = "FAVORITE_DATA_ID"
        /**
         * Sentinel for "no item": the start value of mActiveItemPosition and, as "-1", the
         * fallback of activePersonId.
         */
        const val UNKNOWN_ID = -1
    }
}
