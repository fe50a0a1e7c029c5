/*
 * Supplies the sorted buddy list for the contacts screen and builds an alphabet section index
 * alongside it. The full set is every buddy that is not from a team and passes the current
 * availability filter, sorted with the comparator. The index is rebuilt during that pass. A text
 * query then narrows the full set by first name, last name or IM address. The buddy observer
 * refilters when the list changes, and on a presence change it notifies the extra listener about
 * that one row, refiltering too when the filter is Online. Index positions refer to the sorted
 * full set, not the query-filtered list.
 */
package com.lanvino.common.controller.contacts.buddy.v2

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.Log
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class BuddyDataProvider(
    private val buddies: Buddies,
    private val sipBuddyAccounts: SipBuddyAccounts,
    private val buddyComparator: BuddyComparator,
    private val teams: TeamsModule,
    private val accounts: IAccounts,
) : AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem> {

    /**
     * Running position in the sorted full set while the index is built; clearIndexerContent resets
     * it to zero.
     */
    private var counterSelectionsPosition = 0
    private val TAG = "BuddyDataProvider"
    var buddyFilterType: BuddyAvailability = BuddyAvailability.All
    /**
     * Section letters in first-seen order; alphabetPositions holds their start positions at
     * matching indexes.
     */
    private var alphabetStrings = ArrayList<String>()
    private var alphabetPositions: ArrayList<Int>? = ArrayList(20)

    private val mBuddyObserver: Buddies.IObserver = object : Buddies.IObserver {
        override fun onBuddyListUpdated() {
            refilter()
        }

        override fun onBuddyPresenceChanged(buddy: Buddy) {
            // Locates the changed buddy's row by unique identifier; the result is -1 when it is
            // not displayed, so no row update is sent.
            val indexOfFirst = mDisplayedData.indexOfFirst { (it as IPersonListItem).uniqueIdentifier == buddy.uniqueIdentifier }
            if (indexOfFirst >= 0)
                mExtraFilterableListener?.updatedItem(indexOfFirst)

            // Under the Online filter a presence change can add or drop the buddy, so the whole
            // list is filtered again.
            if (buddyFilterType == BuddyAvailability.Online)
                refilter()
        }
    }

    init {
        buddies.observable.attachWeakObserver(mBuddyObserver)
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        // The index lists are appended to and the counter only grows, so they must be emptied
        // before each rebuild.
        clearIndexerContent()
        return buddies.allBuddies
            .filterNot { teams.isBuddyFromTeam(it) }
            .filter { buddyFilterType.accept(it) }
            .sortedWith(buddyComparator)
            .map {
                // Runs after sorting, so positions follow sorted order: Adam, Anna, Bob give
                // letters [A, B] and positions [0, 2].
                calculateAlphabetIndexer(it)
                it
            }
    }

    /**
     * Records the upper-cased first letter of each new section together with
     * the list position where that section starts.
     */
    fun calculateAlphabetIndexer(item: IPersonListItem?) {
        // If the item or its display name is null, toString on the null Char gives the text
        // "null", which then forms its own section.
        val s = item?.displayName?.let { it[0].uppercaseChar() }.toString()
        if (!alphabetStrings.contains(s)) {
            alphabetStrings.add(s)
            alphabetPositions?.add(counterSelectionsPosition)
        }
        // Advances for every item, not only section starts, so it always equals the item's index
        // in the full set.
        counterSelectionsPosition++
    }

    override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem>, query: String): MutableList<IPersonListItem> {
        val queryMatcher = FilterQueryMatcher(query)
        return fullDataSet.filterTo(ArrayList()) {
            // Matching reads name and IM address fields that exist on Buddy, so each item is cast
            // first.
            val contact = it as Buddy
            queryMatcher.isMatch(
                contact.firstName, contact.lastName, contact.imAddress
            )
        }.toMutableList()
    }

    override fun removeActiveItem(position: Int) {
        if (itemsCount >= position) {
            val contact = getItemAt(position) as? Buddy
            contact?.let {
                // SIP buddies are deleted through the contacts API on the io scheduler, with
                // errors only logged. Other buddies are removed directly from buddies.
                if (it is SipBuddy) {
                    BriaGraph.contactsApi.removeContact(it.contactId)
                        .subscribeOn(Schedulers.io())
                        .subscribeBy(onError = { err ->
                            Log.e(TAG, "ContactsApi error", err)
                        })
                } else
                    buddies.removeBuddy(contact)
            }
        }
    }

    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        super.attachWeakListener(iExtraFilterableDataProviderListener)
        // Also kept here so presence changes can call updatedItem; only one such listener is held,
        // and a later attach replaces it.
        mExtraFilterableListener = iExtraFilterableDataProviderListener
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        detachWeakListener(iExtraFilterableDataProviderListener)
        // Cleared whichever listener is passed in.
        mExtraFilterableListener = null
    }

    /**
     * Used for displaying chat button. We can create chat only with buddy from
     * Xmpp account or with a sip buddy whose server has a registered account.
     */
    private fun checkIMAvailableForContact(contact: IPersonListItem?): Boolean {
        if (null == contact) return false
        return if (contact is XmppBuddy) {
            true
        } else if (contact is SipBuddy) {
            // A SIP buddy can chat only when a registered account exists for the server in its
            // key.
            return sipBuddyAccounts.findRegisteredAccountForServer((contact.key).server).hasValue
        } else {
            throw RuntimeException("Unexpected buddy type")
        }
    }

    override fun filterDataProvider(query: CharSequence) {
        filterData(query)
    }

    override fun filterDataProvider(buddyAvailability: BuddyAvailability) {
        // Stored before refiltering, because provideFullDataSet reads buddyFilterType.
        buddyFilterType = buddyAvailability
        refilter()
    }

    override fun makeKeyForSendIm(position: Int): String {
        val buddy = getItemAt(position)
        // An empty key is returned when no item exists at that position.
        return buddy?.uniqueIdentifier ?: ""
    }

    override fun checkIMAvailableForContact(position: Int): Boolean {
        val buddy = getItemAt(position)
        return checkIMAvailableForContact(buddy)
    }

    override fun getAlphabetPositions(): ArrayList<Int>? {
        return alphabetPositions
    }

    override fun getAlphabetStrings(): Array<String> {
        return alphabetStrings.toTypedArray()
    }

    override fun getErrorDataString(): Int? {
        return getErrorDataStringRes()
    }

    override fun initializeLoadingData() {
        // An empty query shows the whole full set and triggers the first data load.
        filterData("")
    }


    private var mExtraFilterableListener: IExtraFilterableDataProviderListener? = null
    private fun clearIndexerContent() {
        alphabetStrings.clear()
        alphabetPositions?.clear()
        counterSelectionsPosition = 0
    }

    override fun canDeleteActiveItem(position: Int): Boolean {
        val contact = getItemAt(position)
        return if (null == contact) {
            false
        } else if (contact is XmppBuddy) {
            // An XMPP buddy can be deleted only when its account exists and is Registered. Any
            // other non-null item can always be deleted.
            val account = accounts.getAccount((contact.key).accountIdentifier) ?: return false
            account.state == ERegistrationState.Registered
        } else true
    }

    fun getErrorDataStringRes(): Int {
        return R.string.tBuddiesEmpty
    }
}
