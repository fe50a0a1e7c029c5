/*
 * Supplies chat room members to a filterable list. setBuddies stores the raw list; the full data
 * set removes duplicates and sorts it by the configured order, and the filtered set keeps members
 * whose first or last name matches the query. Changes reported by the buddy controller are passed
 * on to this provider's own observers, presence changes only for displayed members, together with
 * their position.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IDataChangeListener
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate

class ChatRoomMembersDataProvider(
        private val contactsSortBy: ContactsSortBy,
        xmppBuddies: XmppBuddies
) : AbstractFilterableListDataProvider<XmppBuddy>() {

    /**
     * Raw input, which may contain duplicates; it is read only through provideFullDataSet.
     */
    private var buddies = emptyList<XmppBuddy>()
    val observable: IObservable<IDataChangeListener>
        get() = mObservers

    /**
     * The observable property above exposes this object typed only as IObservable.
     */
    private val mObservers = SyncObservableDelegate<IDataChangeListener>()

    private val mBuddyCtrlObserver = object : XmppBuddies.IObserver {

        override fun onBuddyPresenceChanged(buddy: XmppBuddy) {
            // The position is looked up in mDisplayedData by equality; a member that is filtered
            // out or absent gives -1 and sends no notification.
            val position = mDisplayedData.indexOfFirst { it == buddy }
            if (position >= 0) {
                mObservers.notifyObservers(BuddyPresenceChangedAction(position))
            }
        }

        override fun onBuddyListUpdated() {
            // Passed on as is; this calls no refilter, which only setBuddies does.
            mObservers.notifyObservers(BuddyListUpdatedAction)
        }
    }

    init {
        xmppBuddies.observable.attachWeakObserver(mBuddyCtrlObserver)
    }

    fun setBuddies(buddies: List<XmppBuddy>) {
        this.buddies = buddies
        refilter()
    }

    /**
     * distinct keeps the first of any equal members, so [B, A, B] becomes [B, A]; BuddyComparator
     * then orders the result using the sort order fixed at construction.
     */
    override fun provideFullDataSet() =
            buddies.distinct().sortedWith(BuddyComparator(contactsSortBy))

    override fun provideFilteredDataSet(fullDataSet: MutableList<XmppBuddy>, query: String): MutableList<XmppBuddy> {
        // Only the first and last names are tested against the query.
        val matcher = FilterQueryMatcher(query)
        return fullDataSet
                .filter { matcher.isMatch(*arrayOf(it.firstName, it.lastName)) }
                .toMutableList()
    }
}
