/*
 * Supplies the friends list for a filterable list view. The list comes from the Genband contact
 * module, narrowed by a BuddyAvailability type and a name query. Each full data pass rebuilds a
 * section index of first letters and their starting rows, which getAlphabetStrings and
 * getAlphabetPositions expose. Friend-list events trigger refilter, while presence changes tell
 * the extra listener about just the affected displayed row. Deleting a row removes a SIP friend
 * from Buddies or deletes the address book entry through the module.
 */
package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.genband.FriendUtils

class GenbandFriendsDataProvider(val genbandContactModule: GenbandContactModule, val buddies: Buddies)
    : AbstractFilterableListDataProvider<IPersonListItem>(),
        IContactActionDataProvider<IPersonListItem>, IGenbandContactModuleObserver {

    /**
     * Index letters in first-seen order; alphabetPositions holds, at the same index, the row where
     * each letter starts.
     */
    private var alphabetStrings = ArrayList<String>()
    private var alphabetPositions: ArrayList<Int>? = ArrayList(20)

    var buddyFilterType: BuddyAvailability = BuddyAvailability.All
    private var counterSelectionsPosition = 0
    /**
     * Kept only so presence changes can report a single updated row; it is cleared on detach.
     */
    private var mExtraFilterableListener: IExtraFilterableDataProviderListener? = null

    init {
        genbandContactModule.attachWeakObserver(this)
    }

    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        attachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
        this.mExtraFilterableListener = iExtraFilterableDataProviderListener
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        detachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
        mExtraFilterableListener = null
    }

    override fun initializeLoadingData() {
        filterData("")
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        // The index is cleared first so that letters from an earlier pass don't carry over.
        clearIndexerContent()

        // A null list from the module becomes an empty list, which leaves the index empty.
        val dataToDisplay = genbandContactModule.getFriendList(buddyFilterType)
                ?: ArrayList()

        dataToDisplay.forEach{ calculateAlphabetIndexer(it)}


        return dataToDisplay
    }

    // Records the list position where each new upper-cased initial first appears
    private fun calculateAlphabetIndexer(item: IPersonListItem?) {
        // A null item, a null name or an empty name yields the string "null" as its index letter.
        val character = item?.displayName?.firstOrNull()?.let { Character.toUpperCase(it) }
        // For the names Anna, adam and Bob, the letters become A and B with positions 0 and 2,
        // because adam also upper-cases to A.
        if (!alphabetStrings.contains(character.toString())) {
            alphabetStrings.add(character.toString())
            alphabetPositions?.add(counterSelectionsPosition)
        }
        counterSelectionsPosition++

    }

    /**
     * Keeps only the items that FilterQueryMatcher accepts for their first and last names.
     */
    override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem>, query: String): List<IPersonListItem> {
        val matcher = FilterQueryMatcher(query)
        return fullDataSet
                .filter { item -> matcher.isMatch(item.firstName, item.lastName) }
                .toList()
    }

    override fun filterDataProvider(query: CharSequence?) {
        filterData(query!!)
    }

    override fun filterDataProvider(filterType: BuddyAvailability?) {
        // The type is stored before refilter because provideFullDataSet reads it when asking the
        // module for matching friends.
        this.buddyFilterType = filterType!!
        refilter()
    }

    override fun onFriendListUpdated() {
        refilter()
    }

    override fun onFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject?) {
        // Elvis binds tighter than ==, so a null argument compares each identifier with false, no
        // row matches and nothing is reported.
        val updated = mDisplayedData.find {
            it.uniqueIdentifier == genbandFriendDataObject?.uniqueIdentifier ?: false
        }
        if (updated != null) {
            mExtraFilterableListener?.updatedItem(mDisplayedData.indexOf(updated))
        }
    }

    override fun onDirectoryContactListUpdated() {}

    override fun removeActiveItem(position: Int) {
        // Rows that aren't GenbandFriendDataObject are left untouched.
        val genbandFriendDataObject = mDisplayedData[position] as? GenbandFriendDataObject ?: return
        if (genbandFriendDataObject.type == GenbandFriendDataObject.ContactType.eSip) {
            // A SIP friend is removed through Buddies after a lookup by its identifier; if no
            // buddy is found, nothing is removed.
            val buddy = buddies.getBuddyByNewKey(genbandFriendDataObject.uniqueIdentifier)
            if (buddy != null) {
                buddies.removeBuddy(buddy)
            }
        } else {
            genbandContactModule.deleteAddrBookEntry(genbandFriendDataObject)
        }
    }

    override fun canDeleteActiveItem(position: Int): Boolean {
        return true
    }

    override fun checkIMAvailableForContact(position: Int): Boolean {
        // IM is reported for every row only while a SIP account exists, is registered and has IM
        // presence enabled; the position is never consulted.
        val sip = BriaGraph.accounts.getAccount(AccountsFilter.SIP)
        return (sip != null && sip.getState() == ERegistrationState.Registered
                && sip.getBool(EAccountSetting.IsIMPresence))
    }

    override fun getAlphabetPositions(): ArrayList<Int>? {
        return alphabetPositions
    }

    override fun getAlphabetStrings(): Array<String>? {
        return alphabetStrings.toTypedArray()
    }

    override fun getErrorDataString(): Int {
        return R.string.tFriendsEmpty
    }

    override fun makeKeyForSendIm(position: Int): String {
        val data = mDisplayedData[position] as? GenbandFriendDataObject
        // A row that isn't a GenbandFriendDataObject passes null to FriendUtils, and a null key
        // becomes an empty string.
        return FriendUtils.getFriendKey(data)?:""
    }

    private fun clearIndexerContent() {
        alphabetStrings.clear()
        alphabetPositions?.clear()
        counterSelectionsPosition = 0

    }


}
