/*
 * Supplies the BroadWorks contact list to a filterable list view and builds an alphabet section
 * index for it. It registers itself with the module at construction, so each contact-list update
 * from the module calls refilter. Building the full data set clears the index, then passes each
 * item in list order to calculateAlphabetIndexer. Filtering keeps the items whose first or last
 * name the query matcher accepts.
 */
package com.lanvino.common.controller.broadworks

import com.lanvino.common.R
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.datatypes.IPersonListItem

class BroadworksDataProvider(val broadworksModule: BroadworksModule) :
    AbstractFilterableListDataProvider<IPersonListItem>(),
    IContactActionDataProvider<IPersonListItem>,
    IBroadworksObserver {

    private var mExtraFilterableListener: IExtraFilterableDataProviderListener? = null
    private val alphabetStrings = ArrayList<String>()
    /**
     * Holds the list index of the first item for each initial, at the same index as that initial
     * in alphabetStrings.
     */
    private val alphabetPositions: ArrayList<Int>? = ArrayList(20)
    /**
     * Index of the next item calculateAlphabetIndexer will see; clearIndexerContent resets it
     * before each rebuild.
     */
    private var counterSelectionsPosition = 0

    init {
        // The module keeps this provider only as a weak observer, so its updates reach
        // onBWContactListUpdated only while the provider is referenced elsewhere.
        broadworksModule.attachWeakObserver(this)
    }

    override fun getErrorDataString(): Int = R.string.tNoResults

    override fun initializeLoadingData() {
        // An empty query starts the first load through the same path as any filter.
        filterData("")
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        // The index is cleared before the walk; otherwise positions from the last load would
        // remain. For "Anna", "alex", "Bob" the strings become [A, B] and the positions [0, 2].
        clearIndexerContent()
        val list = broadworksModule.getFullData()
        for (x in list) {
            calculateAlphabetIndexer(x)
        }
        return list
    }

    override fun canDeleteActiveItem(position: Int): Boolean = true

    override fun checkIMAvailableForContact(position: Int): Boolean = true

    override fun removeActiveItem(position: Int) {
        //NOP
    }

    override fun filterDataProvider(query: CharSequence) {
        filterData(query)
    }

    override fun filterDataProvider(buddyAvailability: BuddyAvailability) {
        //NOP
    }

    override fun makeKeyForSendIm(position: Int): String {
        val item = getItemAt(position)
        // A missing item gives an empty key instead of null.
        return item?.uniqueIdentifier ?: ""
    }

    /**
     * Records the first position of each new initial, so the strings and positions lists stay
     * index-aligned. Items must arrive in display order. A null item, a null name or an empty
     * display name gives the key "null".
     */
    fun calculateAlphabetIndexer(item: IPersonListItem?) {
        // uppercaseChar puts "alex" and "Anna" under the same key "A".
        val char = item?.displayName?.firstOrNull()?.uppercaseChar()
        val key = char.toString()
        if (!alphabetStrings.contains(key)) {
            alphabetStrings.add(key)
            alphabetPositions?.add(counterSelectionsPosition)
        }
        counterSelectionsPosition++
    }

    override fun getAlphabetPositions(): ArrayList<Int>? {
        return alphabetPositions
    }

    override fun getAlphabetStrings(): Array<String> {
        return alphabetStrings.toTypedArray()
    }

    override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem>, query: String): List<IPersonListItem> {
        val fcm = FilterQueryMatcher(query)
        return fullDataSet.filter { bwContactDataObject ->
            fcm.isMatch(bwContactDataObject.firstName,
                bwContactDataObject.lastName)
        }.toMutableList()
    }

    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        attachWeakListener(iExtraFilterableDataProviderListener)
        // Only the most recent listener is stored, and detaching any listener clears it.
        mExtraFilterableListener = iExtraFilterableDataProviderListener
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        detachWeakListener(iExtraFilterableDataProviderListener)
        mExtraFilterableListener = null
    }

    private fun clearIndexerContent() {
        alphabetStrings.clear()
        alphabetPositions?.clear()
        counterSelectionsPosition = 0
    }

    override fun onBWContactListUpdated() {
        refilter()
    }
}
