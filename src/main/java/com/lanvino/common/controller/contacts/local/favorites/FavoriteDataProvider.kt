/*
 * Supplies the favorites list to a filterable list UI and rebuilds it from the favorites store
 * whenever a favorite changes or the buddy list updates. Each full or filtered load first clears
 * the alphabet index, then passes every item through calculateAlphabetIndexer in list order, so
 * the index always describes the latest load. Presence changes don't reload anything; they only
 * tell the extra listener which displayed row changed. Removal turns a row into a stored favorite
 * and deletes it through the store.
 */
package com.lanvino.common.controller.contacts.local.favorites

import com.lanvino.common.R
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem

class FavoriteDataProvider(private val mFavoritesApi: FavoritesApi, buddies: Buddies) : AbstractFilterableListDataProvider<IPersonListItem>(), FavoritesApiListener,
    IContactActionDataProvider<IPersonListItem> {

    /**
     * Holds one listener at a time: attachWeakListenerV2 replaces it, and any detach clears it.
     */
    private var mExtraFilterableListener: IExtraFilterableDataProviderListener? = null
    private lateinit var alphabetStrings: ArrayList<String>
    /**
     * Parallel to alphabetStrings: entry i is the list position of the first item whose section
     * key is alphabetStrings[i].
     */
    private var alphabetPositions: ArrayList<Int>? = null
    /**
     * Position that the next indexed item will get, and clearIndexerContent resets it to 0.
     */
    private var counterSelectionsPosition = 0

    // Declared before init so it is set when attached to the buddies observable
    private val mBuddyObserver: Buddies.IObserver = object : Buddies.IObserver {
        override fun onBuddyListUpdated() {
            refilter()
        }

        override fun onBuddyPresenceChanged(buddy: Buddy) {
            if (buddy is SipBuddy) {
                val contactSipUniqueId = buddy.contactId

                // Only a displayed row whose uniqueIdentifier equals the buddy's contactId gets
                // refreshed; if none matches, nothing happens and no refilter runs.
                val iPersonListItem =
                    mDisplayedData.find { item -> item.uniqueIdentifier == contactSipUniqueId }
                if (iPersonListItem != null) {
                    if (mExtraFilterableListener != null) mExtraFilterableListener?.updatedItem(
                        mDisplayedData.indexOf(iPersonListItem)
                    )
                }
            }
        }
    }

    init {
        alphabetStrings = ArrayList()
        alphabetPositions = ArrayList(20)
        // Registration happens during construction, and the buddy attachment is weak, so the
        // observer must stay referenced by its field.
        mFavoritesApi.addListener(this)
        buddies.observable.attachWeakObserver(mBuddyObserver)
    }

    override fun getErrorDataString(): Int {
        return R.string.tFavoritesEmpty
    }

    override fun initializeLoadingData() {
        filterData("")
    }

    override fun provideFullDataSet(): List<IPersonListItem?> {
        clearIndexerContent()
        val list: MutableList<IPersonListItem?> = ArrayList()
        for (localFavorite in mFavoritesApi.listOfAllFavorite) {
            // The !! throws NullPointerException if the store returns a null entry.
            list.add(localFavorite!!)
            calculateAlphabetIndexer(localFavorite)
        }
        return list
    }

    override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem?>, query: String): List<IPersonListItem?> {
        // Filtered results come straight from the favorites store rather than from the full data
        // set, so the alphabet index is rebuilt here to describe the filtered list.
        clearIndexerContent()
        val filtered: List<IPersonListItem?> = ArrayList(
            mFavoritesApi.getListOfAllFavorite(query)
        )
        for (item in filtered) {
            calculateAlphabetIndexer(item)
        }
        return filtered
    }

    override fun filterDataProvider(subFilter: BuddyAvailability) {
        //Doesn't support this type of filtering.
    }

    override fun filterDataProvider(query: CharSequence) {
        filterData(query)
    }

    override fun checkIMAvailableForContact(position: Int): Boolean {
        return false
    }

    override fun makeKeyForSendIm(position: Int): String {
        return ""
    }

    override fun onFavoriteUpdated(favorite: FavoriteDataItem) {
        refilter()
    }

    override fun onFavoriteAdded(favorite: FavoriteDataItem) {
        refilter()
    }

    override fun onFavoriteRemoved(favorite: FavoriteDataItem) {
        refilter()
    }

    override fun onFavoritesCleared() {
        refilter()
    }

    override fun removeActiveItem(position: Int) {
        // Rows that aren't FavoriteDataItem are resolved by parsing their uniqueIdentifier as an
        // int id; a null or empty id becomes -1, and a non-numeric one makes toInt throw
        // NumberFormatException.
        var favorite = getItemAt(position) as? FavoriteDataItem
        if (favorite == null) {
            val item = getItemAt(position)
            val uniqueId =
                item?.uniqueIdentifier
            val id =
                if (uniqueId != null && !uniqueId.isEmpty()) uniqueId.toInt() else -1
            favorite = mFavoritesApi.getFavorite(id)
        }
        if (favorite != null) {
            // No refilter is run here; the list only refreshes when the store calls
            // onFavoriteRemoved.
            mFavoritesApi.removeFavorite(favorite)
        }
    }

    override fun canDeleteActiveItem(position: Int): Boolean {
        return true
    }

    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        // The cast throws ClassCastException unless the listener also implements
        // DataProviderListener.
        attachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
        mExtraFilterableListener = iExtraFilterableDataProviderListener
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        detachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
        mExtraFilterableListener = null
    }

    fun calculateAlphabetIndexer(item: IPersonListItem?) {
        // The key is the uppercased first character of the display name; a null item or a null or
        // empty name produces the key "null".
        val character = item?.displayName?.firstOrNull()?.uppercaseChar()

        val key = character.toString()
        // Keys are de-duplicated but not sorted. For example, Anna, bob, Al give strings [A, B]
        // and positions [0, 1], and the counter ends at 3.
        if (!alphabetStrings.contains(key)) {
            alphabetStrings.add(key)
            alphabetPositions?.add(counterSelectionsPosition)
        }
        counterSelectionsPosition++
    }

    private fun clearIndexerContent() {
        alphabetStrings.clear()
        alphabetPositions?.clear()
        counterSelectionsPosition = 0
    }

    override fun getAlphabetPositions(): ArrayList<Int>? {
        return alphabetPositions
    }

    override fun getAlphabetStrings(): Array<String>? {
        // Each call returns a new array copied from the current keys.
        return alphabetStrings.toTypedArray()
    }

    companion object {
        private const val TAG = "FavoriteDataProviderV2"
    }
}
