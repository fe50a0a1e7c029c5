/*
 * Supplies the pending buddy-request list with no search, availability filter, alphabet index,
 * chat or removal. The list is refiltered whenever the request-count observable reports a change,
 * and the base class then shows the request list exactly as buddyRequests holds it. Both filter
 * entry points are no-ops, and the filtered set is the full set unchanged.
 */
package com.lanvino.common.controller.contacts.buddy.v2

import com.lanvino.common.R
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.datatypes.IPersonListItem

class BuddyRequestDataProvider(private val buddyRequests: BuddyRequests) : AbstractFilterableListDataProvider<IPersonListItem>(),
    IContactActionDataProvider<IPersonListItem> {

    private val mBuddyRequestNumberObserver: IBuddyRequestNumberObserver = object : IBuddyRequestNumberObserver {
        override fun onBuddyRequestNumberChanged(newRequestCount: Int, allRequestsCount: Int) {
            // Both counts are ignored; any change just reloads the list.
            refilter()
        }
    }

    init {
        buddyRequests.buddyRequestNumberObservable.attachWeakObserver(mBuddyRequestNumberObserver)
    }

    override fun provideFullDataSet(): MutableList<IPersonListItem> {
        // The cast returns the same list object held by buddyRequests, not a copy.
        return buddyRequests.buddyRequestsList as MutableList<IPersonListItem>
    }

    /**
     * Buddy requests never offer the chat button.
     */
    override fun checkIMAvailableForContact(position: Int) = false

    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        super.attachWeakListener(iExtraFilterableDataProviderListener)
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        detachWeakListener(iExtraFilterableDataProviderListener)
    }

    override fun filterDataProvider(query: CharSequence) { }

    override fun filterDataProvider(subFilter: BuddyAvailability?) {}

    override fun makeKeyForSendIm(position: Int): String {
        return ""
    }

    /**
     * Null tells callers there is no alphabet index for this list.
     */
    override fun getAlphabetPositions(): ArrayList<Int>? {
        return null
    }

    override fun getAlphabetStrings(): Array<String>? {
        return null
    }

    override fun getErrorDataString(): Int? {
        return getErrorDataStringRes()
    }

    override fun initializeLoadingData() {
        // Loads the list once; the query is not used by provideFilteredDataSet.
        filterData("")
    }

    override fun provideFilteredDataSet(fullDataSet: MutableList<IPersonListItem>, query: String): MutableList<IPersonListItem> {
        // The query is ignored, so every request stays visible.
        return fullDataSet
    }

    override fun removeActiveItem(position: Int) {}

    override fun canDeleteActiveItem(position: Int) = true

    fun getErrorDataStringRes(): Int {
        return R.string.tBuddiesEmpty
    }
}
