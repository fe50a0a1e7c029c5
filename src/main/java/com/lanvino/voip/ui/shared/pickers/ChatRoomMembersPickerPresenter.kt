/*
 * Drives a picker of chat-room member candidates by supplying a filterable buddy list provider and
 * a chips provider, and by reacting to buddy and network changes. Observers on the buddy list and
 * the network module are attached in onSubscribe and detached in onUnsubscribe, so callbacks only
 * arrive while subscribed. Buddy-list updates and network changes trigger refilter. Presence
 * changes either refilter or fire PRESENCE_CHANGED carrying the matching row index. Filter
 * settings are forwarded to the data provider, which must be the one created here.
 */
package com.lanvino.voip.ui.shared.pickers

import android.support.annotation.MainThread
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter

class ChatRoomMembersPickerPresenter : AbstractAdvancedPickerPresenter<Buddy>() {

    /**
     * Events sent to the view; PRESENCE_CHANGED carries the affected row index as a Long.
     */
    enum class ChatRoomMembersPickerPresenterEvents : IPresenterEventTypeEnum {
        NETWORK_CONNECTION_LOST,
        PRESENCE_CHANGED;
    }

    private val mNetworkModule: NetworkModule = BriaGraph.networkModule
    /**
     * These three are read from the graph on every access rather than cached, unlike
     * mNetworkModule.
     */
    private val buddies: Buddies get() = BriaGraph.buddies
    private val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
    private val buddyComparator: BuddyComparator get() = BriaGraph.buddyComparator
    private val mBuddyCtrlObserver: BuddyCtrlObserver = BuddyCtrlObserver()
    private val mNetworkObserver: NetworkObserver = NetworkObserver()
    /**
     * Built once, on first request, and reused for every later chips lookup.
     */
    private val mChatRoomMembersPickerChipsProvider: ChatRoomMembersPickerChipsProvider by lazy {
        ChatRoomMembersPickerChipsProvider(BriaGraph.xmppBuddies)
    }

    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()
        buddies.observable.attachWeakObserver(mBuddyCtrlObserver)
        mNetworkModule.attachWeakObserver(mNetworkObserver)
    }

    @MainThread
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        buddies.observable.detachObserver(mBuddyCtrlObserver)
        mNetworkModule.detachObserver(mNetworkObserver)
    }

    override fun createDataProvider(): IFilterableDataProvider<Buddy>? {
        return ChatRoomMembersPickerProvider(xmppBuddies, buddyComparator)
    }

    override fun getChipsDataProvider(): IChipsViewDataProvider<Buddy> {
        return mChatRoomMembersPickerChipsProvider;
    }

    /**
     * No background transformation; the list is passed through unchanged.
     */
    override fun processDataInBackground(data: List<Buddy>): Any = data

    /**
     * Casts the base class's provider, which holds only because createDataProvider returns a
     * ChatRoomMembersPickerProvider; any other provider would throw ClassCastException.
     */
    private val specificDataProvider: ChatRoomMembersPickerProvider
        get() = dataProvider as ChatRoomMembersPickerProvider

    fun setOnlineStatusFilter(onlineStatus: BuddyAvailability) {
        specificDataProvider.onlineStatus = onlineStatus
    }

    /**
     * If members are specified then they are removed from listing.
     */
    fun setMembers(fixedMembers: Set<String>) {
        // The provider excludes these ids from its full set and refilters at once.
        specificDataProvider.setAlreadyPresentBuddyIds(fixedMembers)
    }

    fun isNetworkAvailable(): Boolean = mNetworkModule.connectionType != INetworkObserver.ENetworkType.NONE

    inner class BuddyCtrlObserver : Buddies.IObserver {
        override fun onBuddyListUpdated() {
            refilter()
        }

        override fun onBuddyPresenceChanged(buddy: Buddy) {

            // With an Online filter, a presence change can add or remove this buddy from the list,
            // so the whole list is rebuilt.
            if (specificDataProvider.onlineStatus == BuddyAvailability.Online) {
                refilter()
            } else {

                // Otherwise list membership is unchanged, so each visible row is scanned and
                // PRESENCE_CHANGED is fired for every matching index; for example, a match at row
                // 3 fires with 3L.
                val itemsCount = dataProvider.itemsCount
                for (i in 0 until itemsCount) {
                    val itemAt = dataProvider.getItemAt(i)

                    if (buddy.uniqueIdentifier == itemAt.uniqueIdentifier) {
                        firePresenterEvent(ChatRoomMembersPickerPresenterEvents.PRESENCE_CHANGED, i.toLong())
                    }
                }
            }
        }
    }

    /**
     * Both network transitions rebuild the list through refilter.
     */
    inner class NetworkObserver : INetworkObserver {
        override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
            refilter()
        }

        override fun onNetworkDisconnected() {
            refilter()
        }
    }

}
