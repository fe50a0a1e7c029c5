/*
 * Adapts an LdapModule to the filterable list data provider, with the directory search done by the
 * module rather than by filtering a local list. Because the provider observes the module, each
 * directory-list update calls refilter, and both the full and the filtered data sets are read
 * straight from the module's current list. startRemoteProcess connects the module and either
 * reuses the results already shown or passes the query on, and stopRemoteProcess disconnects it.
 * With a null module, the lists are empty, loading is false and the calls do nothing, except
 * errorDataStringFromModule, which needs a module.
 */
package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IRemotePerson

class LdapDataProvider(val ldapModule: LdapModule?) : AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem>,
    ILdapModuleObserver, IRemotePerson
{
    init
    {
        // Registers weakly so that onDirectoryListUpdated runs when the module's list changes;
        // with a null module no updates ever arrive.
        ldapModule?.attachWeakObserver(this)
    }

    // Goes through errorDataStringFromModule, so it has the same non-null module precondition.
    override fun getErrorDataString(): Int = errorDataStringFromModule()

    override fun onDirectoryListUpdated()
    {
        refilter()
    }

    override fun getAlphabetStrings(): Array<String>? = null
    override fun getAlphabetPositions(): ArrayList<Int>? = null

    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener)
    {
        // The listener must also implement DataProviderListener; otherwise the cast throws
        // ClassCastException.
        attachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener)
    {
        detachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
    }

    override fun filterDataProvider(query: CharSequence)
    {
        // Do nothing. We have remote process instead.
    }

    override fun initializeLoadingData()
    {
        // The initial load filters with an empty query, which reads whatever list the module
        // holds.
        filterData("")
    }

    override fun provideFullDataSet(): List<IPersonListItem> =
        ldapModule?.getLdapList() ?: emptyList()

    // Ignores both fullDataSet and query, because the module's list is already the result of the
    // remote search for the last query.
    override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem>,
        query: String): List<IPersonListItem> =
        ldapModule?.getLdapList() ?: emptyList()

    override fun isDataLoading(): Boolean =
        ldapModule?.isDataLoading ?: false

    override fun clearAllSearchData()
    {
        ldapModule?.clearAllCollections()
    }

    override fun startRemoteProcess(query: CharSequence)
    {
        ldapModule?.connect()
        // connect runs on every call. If the query, for example "smith", equals the module's last
        // searched query and rows are displayed, it refilters locally and clears the loading flag
        // instead of searching again. Any other query is handed to the module.
        if (query.toString() == ldapModule?.lastSearchedQuery() && mDisplayedData.isNotEmpty())
        {
            filterData(query)
            ldapModule?.isDataLoading = false
        }
        else
        {
            ldapModule?.setDirectorySearchString(query.toString())
        }
    }

    override fun stopRemoteProcess()
    {
        ldapModule?.disconnect()
    }

    override fun canDeleteActiveItem(position: Int): Boolean
    {
        return true
    }

    override fun removeActiveItem(position: Int)
    {
        // Do nothing.
    }

    override fun makeKeyForSendIm(position: Int): String = ""
    override fun checkIMAvailableForContact(position: Int): Boolean = false

    // Requires a non-null ldapModule; the !! throws NullPointerException otherwise.
    fun errorDataStringFromModule(): Int = ldapModule!!.getErrorDataString()

    override fun filterDataProvider(subFilter: BuddyAvailability?)
    {
        // Do nothing.
    }
}
