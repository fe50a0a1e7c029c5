/*
 * Supplies a filterable list of team buddies from XmppBuddies, limited by availability and team
 * membership and sorted by the comparator. provideFullDataSet builds that list and, in the same
 * pass, an alphabet index of first letters and the rows where they start. provideFilteredDataSet
 * then narrows the list by a name query. Buddy list and presence events from the observer lead
 * either to a full refilter or to a single-row update sent through the one extra listener held.
 * Changing the availability filter stores the new value first and then refilters.
 */
package com.lanvino.common.controller.contacts.buddy.v2

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.datatypes.IPersonListItem

class BriaTeamsDataProvider(
    private val xmppBuddies: XmppBuddies,
    private val teamsModule: TeamsModule,
    private val buddyComparator: BuddyComparator,
    private val accounts: IAccounts
) : AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem> {

    /**
     * Running row index while the indexer walks the sorted list; it is reset to zero before each
     * build.
     */
    private var counterSelectionsPosition: Int = 0
    private var mExtraFilterableListener: IExtraFilterableDataProviderListener? =
        null

    /**
     * Read on every full rebuild and by the presence observer, so setting it directly only takes
     * effect at the next refilter.
     */
    var buddyFilterType: BuddyAvailability = BuddyAvailability.All

    override fun checkIMAvailableForContact(position: Int): Boolean {
        return true
    }

    /**
     * Kept in a field because it is attached weakly, so it stays reachable for as long as this
     * provider does.
     */
    private val mBuddyObserver = object : XmppBuddies.IObserver {
        override fun onBuddyListUpdated() {
            refilter()
        }

        override fun onBuddyPresenceChanged(buddy: XmppBuddy) {
            // Under the Online filter a presence change can move a buddy into or out of the list,
            // so only then is the whole list rebuilt.
            if (buddyFilterType != BuddyAvailability.Online) {
                // Only the changed row needs redrawing; a buddy without an identifier matches nothing
                mDisplayedData.find {
                    it.uniqueIdentifier == (buddy.uniqueIdentifier ?: false)
                }?.let { item ->
                    mExtraFilterableListener?.updatedItem(mDisplayedData.indexOf(item))
                }
            } else {
                refilter()
            }
        }

    }

    override fun getErrorDataString(): Int = R.string.tContactsEmpty

    private val alphabetStrings = ArrayList<String>()
    private val alphabetPositions = ArrayList<Int>(20)

    init {
        xmppBuddies.observable.attachWeakObserver(mBuddyObserver)
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        clearIndexerContent()
        val data =
            xmppBuddies.allBuddies.filter {
                buddyFilterType.accept(it)
            }
                .filter {
                    teamsModule.isBuddyFromTeam(it)
                }
                .sortedWith(buddyComparator)
        // Rows are indexed after sorting so each recorded position matches the row order. For a
        // sorted list Adam, Alice, Ben the letters are A and B, with positions 0 and 2. These
        // positions refer to the full data set, not to the query-filtered one.
        data.forEach { xmppBuddy ->
            calculateAlphabetIndexer(xmppBuddy)
        }
        return data
    }

    override fun provideFilteredDataSet(
        fullDataSet: MutableList<IPersonListItem>,
        query: String
    ): MutableList<IPersonListItem> {
        // Matches the query against first and last name only; the alphabet index is not recomputed
        // here.
        val matcher = FilterQueryMatcher(query)
        return fullDataSet.filter {
            matcher.isMatch(it.firstName, it.lastName)
        }.toMutableList()
    }

    override fun getAlphabetStrings(): Array<String> {
        return alphabetStrings.toTypedArray()
    }

    override fun removeActiveItem(position: Int) {
        TODO("not implemented")
    }

    /**
     * A buddy can be deleted only when its account exists and is registered. Other item types
     * always can be deleted, and a position with no item cannot.
     */
    override fun canDeleteActiveItem(position: Int): Boolean {
        val item = getItemAt(position) ?: return false
        return when (item) {
            is XmppBuddy ->
                accounts.getAccount(item.key.accountIdentifier)?.let { account ->
                    account.state == ERegistrationState.Registered
                } ?: false
            else -> true
        }
    }

    /**
     * A direct reference is kept alongside the weak registration so that presence changes can
     * report a single updated row.
     */
    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        attachWeakListener(iExtraFilterableDataProviderListener)
        mExtraFilterableListener = iExtraFilterableDataProviderListener
    }

    override fun detachWeakListenerV2(
        iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener
    ) {
        detachWeakListener(iExtraFilterableDataProviderListener)
        mExtraFilterableListener = null
    }

    override fun initializeLoadingData() {
        filterData("")
    }

    override fun filterDataProvider(query: CharSequence) {
        filterData(query)
    }

    override fun filterDataProvider(subFilter: BuddyAvailability) {
        buddyFilterType = subFilter
        refilter()
    }

    override fun makeKeyForSendIm(position: Int): String {
        val item = getItemAt(position)
        return item?.uniqueIdentifier ?: ""
    }

    override fun getAlphabetPositions(): ArrayList<Int> = alphabetPositions

    private fun calculateAlphabetIndexer(item: IPersonListItem) {
        // Letters are uppercased, so "amy" and "Adam" share the A entry; only the first row with
        // each new letter records a position.
        val firstLetter = Character.toUpperCase(item.displayName[0]).toString()
        if (!alphabetStrings.contains(firstLetter)) {
            alphabetStrings.add(firstLetter)
            alphabetPositions.add(counterSelectionsPosition)
        }
        counterSelectionsPosition++
    }

    private fun clearIndexerContent() {
        alphabetStrings.clear()
        alphabetPositions.clear()
        counterSelectionsPosition = 0
    }

}
