/*
 * Builds and maintains the ordered list of contact tabs for the contacts screen, choosing one of
 * three layouts from feature settings: Genband, FeatureX with a team tab, or a generic layout with
 * optional Broadworks and LDAP directories. Each tab pairs a data provider with an optional
 * presence matcher and a visibility flag, and one tab is held as active together with an integer
 * sub-filter. Construction builds the tabs first, then the buddy request provider, then attaches
 * the settings, settings-owner and account-state observers. Later setting changes, SIP
 * registration changes and owner changes flip tab visibility or rebuild the tabs. Visibility
 * changes are announced by emitting a bare signal on a PublishSubject.
 */
package com.lanvino.common.uiframework.helpers

import android.content.Context
import android.net.Uri

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccountObserver
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.broadworks.BroadworksDataProvider
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.v2.BriaTeamsDataProvider
import com.lanvino.common.controller.contacts.buddy.v2.BuddyDataProvider
import com.lanvino.common.controller.contacts.buddy.v2.BuddyRequestDataProvider
import com.lanvino.common.controller.contacts.genband.FriendPresenceMatcher
import com.lanvino.common.controller.contacts.genband.GenbandDirectoryDataProvider
import com.lanvino.common.controller.contacts.genband.GenbandFriendsDataProvider
import com.lanvino.common.controller.contacts.ldap.LdapDataProvider
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataProvider
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.presence.BuddyPresenceMatcher
import com.lanvino.common.controller.presence.ContactPresenceMatcher
import com.lanvino.common.controller.presence.FavoritePresenceMatcher
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uireusable.dataprovider.ContactDataProviderV2
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.ContactTabItem
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.GlobalConstants.EContactsFilterType

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList
import java.util.EnumSet

class ContactTabManager constructor(
    private val context: Context,
    private val settings: Settings,
    private val accounts: IAccounts,
    private val buddies: Buddies,
    private val xmppBuddies: XmppBuddies,
    private val sipBuddies: SipBuddies,
    private val buddyRequests: BuddyRequests,
    private val favoritesApi: FavoritesApi,
    private val contactChangedObservable: Observable<Uri>,
    private val contactsApi: ContactsApi,
    private val teams: TeamsModule,
    private val buddyComparator: BuddyComparator,
    private val sipBuddyAccounts: SipBuddyAccounts,
    private val licenseController: LicenseController,
) : ISettingsObserver, ISettingsOwnerObserver, IAccountObserver, IAccountsStateObserver {

    /**
     * Sub-filter values stored in subFilterType; only SUBTYPE_REQUESTS changes which provider
     * getActiveDataProvider returns, and reInit resets the value to SUBTYPE_ALL.
     */
    val SUBTYPE_ALL = 0
    val SUBTYPE_ONLINE = 1
    val SUBTYPE_REQUESTS = 2

    /**
     * Each initialize*Tabs method assigns this to a fixed index of the freshly built list. The
     * JvmName keeps the property getter from clashing with the explicit getActiveTab() function on
     * the JVM.
     */
    lateinit var activeTab: ContactTabItem
        @JvmName("activeTab") get
        private set

    /**
     * Emits a new Any() as a bare "visibility changed" signal; as a PublishSubject it replays
     * nothing, so only subscribers attached before an emission receive it.
     */
    val updateTabVisibilityObservable: PublishSubject<Any> = PublishSubject.create<Any>()

    /**
     * Returns the same subject instance as updateTabVisibilityObservable, not a separate stream.
     */
    val updatedTabObserver: PublishSubject<Any>
        get() = updateTabVisibilityObservable


    /**
     * FeatureImps and ImPresence drive the BUDDIES tab and LdapEnabled drives the LDAP tab in
     * onSettingsChanged; FeatureLdap is read by isLdapFeature but is not in this set.
     */
    private val mObservedSettings =
        EnumSet.of(ESetting.FeatureImps, ESetting.ImPresence, ESetting.LdapEnabled)

    /**
     * The renamed accessors keep this property from clashing with the explicit
     * getSubFilterType/setSubFilterType functions on the JVM.
     */
    var subFilterType = 0
        @JvmName("subFilterType") get
        @JvmName("subFilterType") set
    /**
     * Tab order matters because each layout picks its default active tab by index; nothing in this
     * class assigns null here, yet every use still goes through a null-safe call or a !!.
     */
    private var tabList: ArrayList<ContactTabItem>? = ArrayList()
    /**
     * Assigned in init after the tabs are built and never reassigned, so it survives reInit while
     * the tab providers are recreated.
     */
    private var mBuddyRequestDataProvider: BuddyRequestDataProvider

    init {

        // Tabs must exist before the observers are attached, because any callback calls
        // setTabVisibility on tabList.
        initializeTabs()
        mBuddyRequestDataProvider = BuddyRequestDataProvider(buddyRequests)
        settings.attachWeakObserver(this, mObservedSettings)
        settings.attachWeakOwnerObserver(this)
        accounts.attachStateObserver(this)
    }

    /**
     * Clears and rebuilds every tab, creating new providers and matchers on each call. Genband
     * takes precedence over FeatureX, so with both flags on, the Genband layout is built. The
     * flags are read through Settings.get(context) rather than the injected settings.
     */
    fun initializeTabs() {
        tabList?.clear()
        if (Settings.get(context).getBool(ESetting.FeatureGenband)) {
            initializeGenbandTabs()
        } else if (Settings.get(context).getBool(ESetting.FeatureX)) {
            initializeTeamsTabs()
        } else {
            initializeGenericTabs()
        }
    }

    /**
     * Also resets the sub-filter, so a leftover SUBTYPE_REQUESTS cannot send getActiveDataProvider
     * to the request provider after the layout changes.
     */
    fun reInit() {
        initializeTabs()
        setSubFilterType(SUBTYPE_ALL)
    }

    /**
     * Adds TEAM, CONTACTS, BUDDIES and FAVORITES in that order. BUDDIES visibility is computed
     * once here and afterwards only changes through onSettingsChanged.
     */
    private fun initializeTeamsTabs() {

        //TEAM TAB
        var contactTabItem = ContactTabItem(
            EContactsFilterType.TEAM,
            R.string.tSwitchToTeamTab,
            false,
            true,
            R.string.tContactsLoading,
            false,
            BuddyPresenceMatcher(context, buddies),
            BriaTeamsDataProvider(xmppBuddies, BriaGraph.teams, buddyComparator, accounts),
            "",
            false,
            false,
            false,
            true,
            R.drawable.contacts_screen_tab_team,
            false
        )
        tabList?.add(contactTabItem)

        // CONTACTS
        contactTabItem = ContactTabItem(
            EContactsFilterType.CONTACTS,
            R.string.tSwitchToContacts,
            true,
            false,
            R.string.tContactsLoading,
            false,
            ContactPresenceMatcher(context, sipBuddies),
            ContactDataProviderV2(
                context,
                settings,
                contactChangedObservable,
                contactsApi,
                BriaGraph.contactsDB,
                buddies,
                sipBuddyAccounts,
                licenseController
            ),
            "",
            false,
            false,
            false,
            true,
            R.drawable.team_tab_contact_selector,
            false
        )
        tabList?.add(contactTabItem)

        //BUDDIES TAB
        contactTabItem = ContactTabItem(
            EContactsFilterType.BUDDIES,
            R.string.tSwitchToBuddies,
            false,
            true,
            R.string.tBuddiesLoading,
            false,
            BuddyPresenceMatcher(context, buddies),
            BuddyDataProvider(
                buddies,
                sipBuddyAccounts,
                buddyComparator,
                teams,
                accounts
            ),
            "",
            false,
            false,
            false,
            calculateForBuddyTabVisibility(),
            R.drawable.team_tab_buddies_selector,
            false
        )
        tabList?.add(contactTabItem)

        //FAV TAB
        contactTabItem = ContactTabItem(
            EContactsFilterType.FAVORITES,
            R.string.tFavorites,
            true,
            false,
            R.string.tContactsLoading,
            false,
            FavoritePresenceMatcher(context, sipBuddies),
            FavoriteDataProvider(favoritesApi, buddies),
            "",
            false,
            false,
            true,
            true,
            R.drawable.team_tab_favorite_selector,
            true
        )
        tabList?.add(contactTabItem)

        // Index 1 is CONTACTS because TEAM was added first, so this layout opens on contacts
        // rather than the team tab.
        activeTab = tabList?.get(1)!!

    }

    /**
     * Adds CONTACTS, FRIENDS, DIRECTORY and FAVORITES in that order. Building it throws
     * NullPointerException when BriaGraph.genbandContactModule is null, at the FRIENDS provider.
     */
    private fun initializeGenbandTabs() {

        var item = ContactTabItem(
            EContactsFilterType.CONTACTS, // Filter Name
            R.string.tSwitchToContacts, // Tab Title
            true,
            false,  //isRefreshEnabled, isBuddyPresenceEnabled
            R.string.tContactsLoading,
            false,
            ContactPresenceMatcher(context, sipBuddies),
            ContactDataProviderV2(
                context,
                settings,
                contactChangedObservable,
                contactsApi,
                BriaGraph.contactsDB,
                buddies,
                sipBuddyAccounts,
                licenseController
            ),
            "",
            false,
            false,
            false,
            true,
            0,
            false
        )
        tabList?.add(item)

        // FriendPresenceMatcher receives the module before the elvis check below, which is where a
        // null module throws.
        item = ContactTabItem(
            EContactsFilterType.FRIENDS, // Filter Name
            R.string.tFriends, // Tab Title
            false,
            true,  //isRefreshEnabled, isBuddyPresenceEnabled
            R.string.tFriendsLoading,
            false,
            FriendPresenceMatcher(context, BriaGraph.genbandContactModule),
            GenbandFriendsDataProvider(
                BriaGraph.genbandContactModule
                        ?: throw NullPointerException(), buddies
            ),
            "",
            false,
            false,
            false,
            true,
            0,
            false
        )
        tabList?.add(item)


        // With no SIP account configured yet, DIRECTORY starts hidden; otherwise it starts
        // visible only when the account is already Registered.
        val sipAccount: Account? = accounts.getAccount(AccountsFilter.SIP)

        // The null presence matcher means this tab has no presence matching. Its visibility is
        // later driven by onChannelStateChanged.
        item = ContactTabItem(
            EContactsFilterType.DIRECTORY, // Filter Name
            R.string.tDirectory, // Tab Title
            false,
            false,  //isRefreshEnabled, isBuddyPresenceEnabled
            R.string.tDirectoryLoading,
            false,
            null,
            GenbandDirectoryDataProvider(
                BriaGraph.genbandContactModule
                        ?: throw NullPointerException()
            ),
            "",
            true,
            true,
            false,
            sipAccount?.getState() === ERegistrationState.Registered,
            0,
            false
        )
        tabList?.add(item)

        // FAVORITES is the last tab in every layout.
        item = ContactTabItem(
            EContactsFilterType.FAVORITES, // Filter Name
            R.string.tFavorites, // Tab Title
            true,
            false,  //isRefreshEnabled, isBuddyPresenceEnabled
            R.string.tContactsLoading,
            false,
            FavoritePresenceMatcher(context, sipBuddies),
            FavoriteDataProvider(favoritesApi, buddies),
            "",
            false,
            false,
            true,
            true,
            0,
            true
        )
        tabList?.add(item)

        // Index 0 is CONTACTS, the default tab for Genband.
        activeTab = tabList?.get(0)!!

    }

    /**
     * Produces three to five tabs: CONTACTS, BUDDIES, then BROADWORKS if full Broadworks is
     * enabled, LDAP if both LDAP settings are on, and FAVORITES last. For example, with LDAP on
     * and Broadworks off, the order is CONTACTS, BUDDIES, LDAP, FAVORITES.
     */
    private fun initializeGenericTabs() {

        //Contacts tab
        var item = ContactTabItem(
            EContactsFilterType.CONTACTS, // Filter Name
            R.string.tSwitchToContacts, // Tab Title
            true,
            false,  //isRefreshEnabled, isBuddyPresenceEnabled
            R.string.tContactsLoading,
            false,
            ContactPresenceMatcher(context, sipBuddies),
            ContactDataProviderV2(
                context,
                settings,
                contactChangedObservable,
                contactsApi,
                BriaGraph.contactsDB,
                buddies,
                sipBuddyAccounts,
                licenseController
            ),
            "",
            false,
            false,
            false,
            true,
            0,
            false
        )
        tabList?.add(item)

        item = ContactTabItem(
            EContactsFilterType.BUDDIES, // Filter Name
            R.string.tSwitchToBuddies, // Tab Title
            false,
            true,  //isRefreshEnabled, isBuddyPresenceEnabled
            R.string.tBuddiesLoading,
            false,
            BuddyPresenceMatcher(context, buddies),
            BuddyDataProvider(
                buddies,
                sipBuddyAccounts,
                buddyComparator,
                teams,
                accounts
            ),
            "",
            false,
            false,
            false,
            calculateForBuddyTabVisibility(),
            0,
            false
        )
        tabList?.add(item)


        // Inside this branch the visibility argument re-reads the same check, so a newly built
        // BROADWORKS tab always starts visible.
        if (BriaGraph.broadWorksModule.isBroadworksFullEnabled()) {
            item = ContactTabItem(
                EContactsFilterType.BROADWORKS, // Filter Name
                R.string.tDirectory, // Tab Title
                false,
                false,  //isRefreshEnabled, isBuddyPresenceEnabled
                R.string.tContactsLoading,
                false,
                null,
                BroadworksDataProvider(BriaGraph.broadWorksModule),
                "",
                false,
                false,
                false,
                BriaGraph.broadWorksModule.isBroadworksFullEnabled(),
                0,
                false
            )
            tabList?.add(item)
        }

        // As with Broadworks, the LDAP tab is only created when visible; if LdapEnabled later
        // turns on without a rebuild, setTabVisibility finds no LDAP tab and nothing changes.
        if (isLdapFeature) {

            item = ContactTabItem(
                EContactsFilterType.LDAP, // Filter Name
                R.string.tDirectory, // Tab Title
                false,
                false,  //isRefreshEnabled, isBuddyPresenceEnabled
                R.string.tBuddiesLoading,
                false,
                null,
                LdapDataProvider(BriaGraph.ldapModule),
                "",
                true,
                false,
                false,
                isLdapFeature,
                0,
                false
            )
            tabList?.add(item)
        }

        item = ContactTabItem(
            EContactsFilterType.FAVORITES, // Filter Name
            R.string.tFavorites, // Tab Title
            true,
            false,  //isRefreshEnabled, isBuddyPresenceEnabled
            R.string.tContactsLoading,
            false,
            FavoritePresenceMatcher(context, sipBuddies),
            FavoriteDataProvider(favoritesApi, buddies),
            "",
            false,
            false,
            true,
            true,
            0,
            true
        )
        tabList?.add(item)

        // Index 0 is CONTACTS regardless of which optional tabs were added.
        activeTab = tabList?.get(0)!!

    }

    fun getBuddyReqestDataProvider(): BuddyRequestDataProvider = mBuddyRequestDataProvider

    /**
     * Routes to the request provider only for BUDDIES or FRIENDS with sub-filter 2. For example,
     * BUDDIES with SUBTYPE_REQUESTS yields mBuddyRequestDataProvider, while CONTACTS with
     * SUBTYPE_REQUESTS still yields the CONTACTS tab's own provider.
     */
    fun getActiveDataProvider(): IContactActionDataProvider<IPersonListItem> =
        if ((activeTab.tagName == EContactsFilterType.BUDDIES || activeTab.tagName == EContactsFilterType.FRIENDS)
            && subFilterType == SUBTYPE_REQUESTS
        ) {
            mBuddyRequestDataProvider
        } else activeTab.dataProvider


    /**
     * Returns the live tabList reference, so callers see and can alter the same list, and it
     * reflects a later rebuild.
     */
    val allTabList: ArrayList<ContactTabItem>?
        get() = tabList

    /**
     * Keeps the current active tab when the tag is absent from the current layout, for example
     * TEAM outside the FeatureX layout. The scan never stops early, so the last matching tab would
     * win.
     */
    fun setActiveTab(activeTab: EContactsFilterType) {
        tabList?.forEach {
            if (it.tagName == activeTab) {
                this.activeTab = it
            }
        }
    }

    fun getActiveTab(): ContactTabItem {
        return activeTab
    }

    /**
     * Returns null when the tag is not part of the current layout, for example DIRECTORY in the
     * generic layout.
     */
    fun getContactTabItem(tagName: EContactsFilterType): ContactTabItem? {
        tabList?.forEach {
            if (it.tagName == tagName) {
                return it
            }
        }
        return null
    }

    /**
     * Stores any integer without checking it against the SUBTYPE_* values.
     */
    fun setSubFilterType(subFilterType: Int) {
        this.subFilterType = subFilterType
    }

    fun getSubFilterType(): Int {
        return subFilterType
    }

    /**
     * True only when both the LDAP feature flag and the LDAP-enabled setting are on, each read
     * fresh from Settings.get(context) on every access.
     */
    private val isLdapFeature: Boolean
        get() = Settings.get(context).getBool(ESetting.FeatureLdap)
                && Settings.get(context).getBool(ESetting.LdapEnabled)


    /**
     * Mutates the matching ContactTabItem in place and emits nothing; callers signal listeners
     * themselves. Unknown tags are silently ignored. The !! throws if tabList were ever null.
     */
    fun setTabVisibility(tag: EContactsFilterType, value: Boolean) {
        allTabList!!.forEach {
            if (it.tagName == tag) {
                it.visibility = value
            }
        }
    }

    /**
     * Collects one provider per tab in tab order and appends the request provider last, so the
     * teams layout yields five providers. The request provider is not tied to any tab.
     */
    fun getAllDataProviders(): ArrayList<IContactActionDataProvider<IPersonListItem>> {
        val dataProviderList: ArrayList<IContactActionDataProvider<IPersonListItem>> =
            ArrayList()
        tabList?.forEach {
            dataProviderList.add(it.dataProvider)
        }

        //manual add buddyRequestProvider
        dataProviderList.add(mBuddyRequestDataProvider)

        return dataProviderList
    }


    /**
     * IMPS must be both feature-enabled and enabled. Without FeatureX that alone decides the
     * result. With FeatureX at least one usable account is also needed. For example, with IMPS on
     * and only a single hardwired XMPP account and no IM-enabled SIP account, onlyHardwiredXmpp is
     * true, isXmppAccount is false and hasSipAccount is false, so the result is false. Accounts
     * are read through Accounts.get(context), not the injected accounts.
     */
    fun calculateForBuddyTabVisibility(): Boolean {
        var impsEnabled = false
        if (ImpsUtils.isImpsFeatureEnabled()
            && ImpsUtils.isImpsEnabled()
        ) {
            impsEnabled = true
        }
        if (Settings.get(context).getBool(ESetting.FeatureX)) {
            val xmppAccounts = Accounts.get(context).getAccounts(AccountsFilter.XMPP)
            // SIP accounts with IM/presence enabled
            val sipAccountList = Accounts.get(context).getAccounts(IAccountsFilter {
                it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsIMPresence)
            })
            // A lone hardwired XMPP account does not count as an XMPP account; two XMPP accounts
            // count even if one of them is hardwired.
            val onlyHardwiredXmpp = (xmppAccounts.size == 1
                    && xmppAccounts[0].getBool(EAccountSetting.Hardwired))
            val isXmppAccount = !onlyHardwiredXmpp && !xmppAccounts.isEmpty()
            val hasSipAccount: Boolean =
                !sipAccountList.isEmpty()
            return impsEnabled && (isXmppAccount || hasSipAccount)
        }
        return impsEnabled
    }

    /**
     * Each matching group emits its own signal, so a change set holding both ImPresence and
     * LdapEnabled notifies subscribers twice.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        if (changedSettings.contains(ESetting.FeatureImps)
            || changedSettings.contains(ESetting.ImPresence)
        ) {
            setTabVisibility(EContactsFilterType.BUDDIES, calculateForBuddyTabVisibility())
            updateTabVisibilityObservable.onNext(Any())
        }
        if (changedSettings.contains(ESetting.LdapEnabled)) {
            setTabVisibility(EContactsFilterType.LDAP, isLdapFeature)
            updateTabVisibilityObservable.onNext(Any())
        }
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {

    }

    /**
     * Acts only on the SIP channel of SIP accounts. Any state other than Registered hides
     * DIRECTORY, and a signal is emitted even in layouts that have no DIRECTORY tab, where
     * setTabVisibility changes nothing.
     */
    override fun onChannelStateChanged(
        account: Account,
        channel: AbstractRegistrationManager.RegistrationChannelId,
        state: IRegistrationChannelState
    ) {

        if (account.type == EAccountType.Sip) {
            if (channel.channel == ERegistrationChannel.Sip) {
                if (state === ESipRegistrationState.Registered) {
                    setTabVisibility(EContactsFilterType.DIRECTORY, true)

                } else {
                    setTabVisibility(EContactsFilterType.DIRECTORY, false)
                }
                updateTabVisibilityObservable.onNext(Any())
            }
        }
    }

    override fun onUpdateRequested(account: Account?, changedSettings: MutableSet<EAccountSetting>?) {

    }

    /**
     * Rebuilds tabs and providers, resets the active tab to the layout default and resets the
     * sub-filter to SUBTYPE_ALL; no signal is emitted on the visibility subject here.
     */
    override fun onOwnerChanged() {
        reInit()
    }


}
