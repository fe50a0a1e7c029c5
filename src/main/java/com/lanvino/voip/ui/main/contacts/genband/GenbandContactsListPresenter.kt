/*
 * Presenter for the Genband contact tabs: it turns the selected row of the friends or directory
 * tab into a Bundle that screens pass on to edit or action screens. It also checks in the
 * background whether a directory entry is already a friend, and reports network loss. It registers
 * as a weak network observer in onCreate; a disconnect produces an event only while the directory
 * tab is active. Incoming buddy requests move the tab manager to the friends tab and the requests
 * sub-filter, which isRequestSubFilter then detects and getActiveItemData relies on.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.annotation.SuppressLint
import android.os.Bundle

import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.BUDDIES
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.DIRECTORY
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.FRIENDS
import com.lanvino.voip.ui.main.contacts.ContactListPresenter

import io.reactivex.disposables.Disposable

class GenbandContactsListPresenter : ContactListPresenter(), INetworkObserver {

    /**
     * Holds the subscription of the latest already-friend check and is replaced on each call.
     */
    private var calculateIsAlreadyFriendDisposable: Disposable? = null

    override fun onCreate() {
        super.onCreate()
        BriaGraph.networkModule.attachWeakObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        BriaGraph.networkModule.attachWeakObserver(this)
    }

    /**
     * CONTACT_TYPE first gets the active tab name and is then overwritten per case. For example, a
     * SIP friend ends with CONTACT_TYPE BUDDIES, CONTACT_SUB_TYPE and FRIEND_SIP both set to
     * "SIP", and CONTACT_ID from the matching buddy; the edit screen tests FRIEND_SIP only by
     * containsKey.
     */
    override fun getActiveItemData(): Bundle {
        val bundle = Bundle()
        bundle.putSerializable("CONTACT_TYPE", mContactTabManager.activeTab.tagName)
        when (mContactTabManager.activeTab.tagName) {
            EContactsFilterType.FRIENDS -> {
                // In the requests sub-filter, the row position indexes the buddy request provider
                // instead, and the bundle carries only CONTACT_TYPE and REQUEST_BUDDY_ID.
                if (isRequestSubFilter()) {
                    bundle.putSerializable("REQUEST_BUDDY_ID", mContactTabManager.getBuddyReqestDataProvider().getItemAt(mActiveItemPosition) as BuddyRequest)
                    return bundle
                }
                val friendData = activeTab.dataProvider.getItemAt(mActiveItemPosition) as GenbandFriendDataObject
                if (friendData.type === GenbandFriendDataObject.ContactType.eSip) {
                    // The SIP buddy is found by the friend's unique identifier, and its contact id
                    // is what the edit screen receives.
                    val buddy = BriaGraph.buddies.getBuddyByNewKey(friendData.uniqueIdentifier) as SipBuddy
                    bundle.putSerializable("CONTACT_TYPE", BUDDIES)
                    bundle.putString("CONTACT_SUB_TYPE", "SIP")
                    bundle.putString("CONTACT_ID", buddy.getContactId())
                    bundle.putString("FRIEND_SIP", "SIP")
                }
                // PAB and XMPP friends are identified by key and type rather than by a contact id;
                // any other type leaves just CONTACT_TYPE.
                if (friendData.type === GenbandFriendDataObject.ContactType.ePab || friendData.type === GenbandFriendDataObject.ContactType.eXmpp) {
                    bundle.putSerializable("CONTACT_TYPE", FRIENDS)
                    bundle.putString("FRIEND_KEY", friendData.uniqueIdentifier)
                    bundle.putSerializable("FRIEND_TYPE", friendData.type)
                }
            }
            DIRECTORY -> {
                val friendData = activeTab.dataProvider.getItemAt(mActiveItemPosition) as GenbandFriendDataObject
                bundle.putSerializable("CONTACT_TYPE", DIRECTORY)
                // Directory entries also carry their list position as DIRECTORY_LIST_INDEX.
                bundle.putInt("DIRECTORY_LIST_INDEX", mActiveItemPosition)
                bundle.putString("FRIEND_KEY", friendData.uniqueIdentifier)
                bundle.putSerializable("FRIEND_TYPE", friendData.type)
            }
            else -> {
                // Other tabs fall back to the base class, so the bundle built above is discarded.
                return super.getActiveItemData()
            }
        }
        return bundle
    }

    @SuppressLint("RxSubscribeOnError")
    fun calculateIsAlreadyFriend(){
        // Reads the same active position as getActiveItemData, and casts it, so it must run while
        // a directory or friend row is active.
        val friendData = activeTab.dataProvider.getItemAt(mActiveItemPosition) as GenbandFriendDataObject
        // Any emitted item fires the event with true, and an error fires it with false through
        // doOnError. The empty error consumer keeps that error from reaching RxJava's global
        // handler.
        calculateIsAlreadyFriendDisposable = BriaGraph.genbandContactModule!!
                .calculateIsAlreadyFriend(friendData.softphone)
                .doOnError{ firePresenterEvent(Events.UPDATE_CALCULATE_ALREADY_FRIEND, false) }
                .subscribe({ _ -> firePresenterEvent(Events.UPDATE_CALCULATE_ALREADY_FRIEND, true)
        }, { _ -> })
    }

    enum class Events : IPresenterEventTypeEnum {
        UPDATE_CALCULATE_ALREADY_FRIEND,
        NETWORK_LOST,
    }

    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {}

    override fun onNetworkDisconnected() {
        if (activeTab.tagName == DIRECTORY) {
            firePresenterEvent(Events.NETWORK_LOST)
        }
    }

    /**
     * Only the new-request count matters; zero leaves the current tab and filter untouched.
     */
    override fun handleBuddyRequestNumberChanged(newRequestCount: Int, allRequestsCount: Int) {
        if (newRequestCount > 0) {
            mContactTabManager.setActiveTab(FRIENDS)
            mContactTabManager.subFilterType = mContactTabManager.SUBTYPE_REQUESTS
        }
    }

    /**
     * Both conditions are compared by reference, and the requests sub-filter counts only while the
     * friends tab is active.
     */
    override fun isRequestSubFilter() : Boolean {
        return mContactTabManager.subFilterType === mContactTabManager.SUBTYPE_REQUESTS
                && mContactTabManager.activeTab.tagName === FRIENDS
    }

}
