/*
 * Feeds a filterable list with directory search results held by the Genband contact module. A
 * search starts in startRemoteProcess, which passes the query to the module. The module later
 * signals onDirectoryContactListUpdated, and refilter then pulls the module's current directory
 * list again. The local filter step returns the module's list unchanged, and clearing or stopping
 * empties the module's directory collection.
 */
package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.R
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IRemotePerson

class GenbandDirectoryDataProvider(
        val genbandContactModule: GenbandContactModule)
    : AbstractFilterableListDataProvider<IPersonListItem>(),
        IContactActionDataProvider<IPersonListItem>, IGenbandContactModuleObserver, IRemotePerson {

    /**
     * Registers with the module at construction so its directory updates reach this provider.
     */
    init {
        genbandContactModule.attachWeakObserver(this)
    }

    /**
     * The cast requires the listener to also implement DataProviderListener; any other listener
     * throws ClassCastException.
     */
    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        attachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        detachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
    }

    /**
     * Runs a filter pass with an empty query, which pulls whatever directory list the module holds
     * at that moment.
     */
    override fun initializeLoadingData() {
        filterData("")
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        return genbandContactModule.getGenbandDirectoryList()!!
    }

    /**
     * Ignores both the full set and the query and returns the module's list, which already
     * reflects the search string sent in startRemoteProcess.
     */
    override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem>, query: String): List<IPersonListItem> {
        return genbandContactModule.getGenbandDirectoryList()!!
    }

    override fun isDataLoading(): Boolean {
        return genbandContactModule.isDirectoryDataLoading()
    }

    override fun onDirectoryContactListUpdated() {
        refilter()
    }

    /**
     * Friend list and presence events have no effect on directory results, so both are ignored.
     */
    override fun onFriendListUpdated() {}

    override fun onFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject?) {}

    override fun getErrorDataString(): Int {
        return R.string.tNoResults
    }

    override fun clearAllSearchData() {
        genbandContactModule.clearDirectoryCollection()
    }

    override fun startRemoteProcess(query: CharSequence) {
        genbandContactModule.setDirectorySearchString(query.toString())
    }

    override fun stopRemoteProcess() {
        genbandContactModule.clearDirectoryCollection()
    }

    override fun canDeleteActiveItem(position: Int): Boolean {
        return true
    }

    override fun removeActiveItem(position: Int) {}

    override fun checkIMAvailableForContact(position: Int): Boolean {
        return false
    }

    override fun makeKeyForSendIm(position: Int): String {
        return ""
    }

    override fun filterDataProvider(query: CharSequence) {}

    override fun filterDataProvider(buddyAvailability: BuddyAvailability?) {}

    override fun getAlphabetPositions(): ArrayList<Int>? {
        return null
    }

    override fun getAlphabetStrings(): Array<String>? {
        return null
    }
}
