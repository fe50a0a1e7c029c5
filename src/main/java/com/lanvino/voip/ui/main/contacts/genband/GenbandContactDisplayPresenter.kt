/*
 * Shows one contact and extends the base contact display presenter with two extra modes: Genband
 * friend or directory entries, and SIP buddies. prepareContact chooses the mode. A FRIENDS or
 * DIRECTORY bundle sets isFriend and loads the entry from the Genband contact module. Other
 * bundles go to the base class, and a FRIEND_SIP key sets friendIsSip. Most overrides branch on
 * these two flags and otherwise defer to super. onCreate must run first, since it sets
 * networkModule and attaches the presence observer that onDestroy detaches.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandObserverAdapter
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.util.ArrayList

class GenbandContactDisplayPresenter : ContactDisplayPresenter() {

    /**
     * FIRE_UPDATE_CALCULATE carries a boolean payload: true when the already-friend check
     * succeeds, false when it errors.
     */
    enum class Events : IPresenterEventTypeEnum {
        FIRE_UPDATE_CALCULATE
    }


    /**
     * Set by getGenbandContact before the contact stream is built. calculateIsAlreadyFriend
     * dereferences it with !!, so that method needs a successful lookup first.
     */
    private var mGenbandFriendDataObject: GenbandFriendDataObject? = null

    private var friendKey: String? = null
    /**
     * Becomes true for any FRIENDS or DIRECTORY bundle, even if the lookup then fails and
     * handleContactChanged receives null.
     */
    var isFriend: Boolean = false
        private set
    /**
     * Read from FRIEND_TYPE and compared by identity against ContactType constants. ePab and eGab
     * select the bundle shape in getCurrentContactInfo.
     */
    private var friendType: Serializable? = null

    private var networkModule: NetworkModule? = null
    private var calculateIsAlreadyFriendDisposable: Disposable? = null

    /**
     * True whenever the FRIEND_SIP key is present, whatever its value. handleDeleteContact checks
     * it before isFriend, but getCurrentContactInfo checks it after the ePab and eGab friend
     * branches.
     */
    private var friendIsSip: Boolean = false
    private var directoryListIndex: Int = 0

    /**
     * Resolved from BriaGraph on every access rather than cached.
     */
    private val ownPresenceManager: OwnPresenceManager
        get() = BriaGraph.ownPresenceManager

    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies


    fun isDirectoryContact(): Boolean = friendType === GenbandFriendDataObject.ContactType.eGab

    private fun isXmppFriend(): Boolean = friendType === GenbandFriendDataObject.ContactType.eXmpp

    /**
     * A missing own presence counts as offline, the same as an offline status.
     */
    fun isPresenceOffline(): Boolean {
        val ownPresence = ownPresenceManager.presence

        return ownPresence == null || ownPresence.isStatusOffline
    }

    private val genbandContactModuleObserver = object : GenbandObserverAdapter() {
        // Does nothing unless this screen shows a friend. The presence is copied only when the
        // identifier matches the shown contact's friendKey, but updatePresence runs on every
        // friend presence change.
        override fun onFriendPresenceChanged(friend: GenbandFriendDataObject?) {
            if (isFriend) {
                if (friend != null && mContact != null && mContact!!.friendKey == friend.uniqueIdentifier) {
                    mContact?.presence = friend.presence
                }
                updatePresence()
            }
        }
    }

    fun isNetworkOffline(): Boolean {
        // Throws if called before onCreate, because networkModule is only assigned there.
        return networkModule!!.connectionType === INetworkObserver.ENetworkType.NONE
    }

    override fun onCreate() {
        super.onCreate()
        networkModule = BriaGraph.networkModule

        // The observer is held in a field of this presenter and detached in onDestroy.
        BriaGraph.genbandContactModule!!.attachWeakObserver(genbandContactModuleObserver)
    }

    override fun sendIm() {
        if (isFriend) {
            showImScreenWithData()
        } else {
            super.sendIm()
        }
    }

    override fun start(bundle: Bundle?) {
        // When FORCE_GO_UP is present, no contact is loaded; GO_UP is fired with a delay argument
        // of 1 instead.
        if (bundle != null && bundle.containsKey("FORCE_GO_UP")) {
            firePresenterEventDelayed(ContactDisplayPresenter.Events.GO_UP, 1)
        } else {
            super.start(bundle)
        }
    }


    override fun prepareContact(arguments: Bundle) {
        friendIsSip = arguments.containsKey("FRIEND_SIP")
        if (validKeyForScreen(arguments)) {
            isFriend = true
            // The module lookups in getGenbandContact run on the calling thread; only the
            // conversion inside fromCallable runs on the io scheduler. Any error, including the
            // NullPointerException used for "not found", becomes handleContactChanged(null) on the
            // main thread.
            mContactDisposable = getGenbandContact(arguments)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { handleContactChanged(it) }, Consumer { handleContactChanged(null) })
        } else {
            isFriend = false
            super.prepareContact(arguments)
        }
    }

    override fun validBundle(info: Bundle): Boolean = validKeyForScreen(info) || super.validBundle(info)

    private fun validKeyForScreen(arguments: Bundle?): Boolean {
        return (arguments != null
                && (arguments.getSerializable("CONTACT_TYPE") === EContactsFilterType.FRIENDS
                || arguments.getSerializable("CONTACT_TYPE") === EContactsFilterType.DIRECTORY))
    }

    private fun getGenbandContact(arguments: Bundle): Observable<Contact> {
        // A DIRECTORY entry also needs a non-empty FRIEND_KEY, but it is fetched by
        // DIRECTORY_LIST_INDEX. Bundle.getInt returns 0 when that key is absent, so index 0 would
        // be used.
        if (arguments.containsKey("CONTACT_TYPE")) {
            mContactFilterType = arguments.getSerializable("CONTACT_TYPE") as EContactsFilterType
            directoryListIndex = arguments.getInt("DIRECTORY_LIST_INDEX")
            friendKey = arguments.getString("FRIEND_KEY")
            friendType = arguments.getSerializable("FRIEND_TYPE")

            when (mContactFilterType) {
                EContactsFilterType.FRIENDS -> {
                    if (!TextUtils.isEmpty(friendKey)) {
                        mGenbandFriendDataObject = BriaGraph.genbandContactModule!!.getFriendContactByFriendKey(friendKey!!)

                        if (mGenbandFriendDataObject != null) {
                            return Observable.fromCallable {
                                GenbandContactDataConversion.getFriendsContact(mGenbandFriendDataObject!!)
                            }
                        }
                    }
                }
                EContactsFilterType.DIRECTORY -> {
                    if (!TextUtils.isEmpty(friendKey)) {
                        mGenbandFriendDataObject = BriaGraph.genbandContactModule!!.getDirectoryContactByIndexPosition(directoryListIndex)

                        if (mGenbandFriendDataObject != null) {
                            return Observable.fromCallable {
                                GenbandContactDataConversion.getDirectoryContact(mGenbandFriendDataObject!!)
                            }
                        }
                    }
                }
                else -> {}
            }
        }
        // Reached when CONTACT_TYPE is missing, the key is empty, the type is neither FRIENDS nor
        // DIRECTORY, or the module returned null.
        return Observable.error(NullPointerException())
    }

    /**
     * Rebuilds a bundle that prepareContact can accept again. An ePab friend maps to FRIENDS plus
     * its key. An eGab entry maps to DIRECTORY plus key and index. Other friend types, such as
     * eXmpp, fall through to the SIP check and then to the base class.
     */
    override fun getCurrentContactInfo(destination: Bundle?): Bundle {
        val returnBundle = Bundle()
        if (isFriend) {
            if (friendType === GenbandFriendDataObject.ContactType.ePab) {
                returnBundle.putSerializable("CONTACT_TYPE", EContactsFilterType.FRIENDS)
                returnBundle.putSerializable("FRIEND_TYPE", friendType)
                returnBundle.putString("FRIEND_KEY", friendKey)
                return returnBundle
            } else if (friendType === GenbandFriendDataObject.ContactType.eGab) {
                returnBundle.putSerializable("CONTACT_TYPE", EContactsFilterType.DIRECTORY)
                returnBundle.putSerializable("FRIEND_TYPE", friendType)
                returnBundle.putInt("DIRECTORY_LIST_INDEX", directoryListIndex)
                returnBundle.putString("FRIEND_KEY", friendKey)
                return returnBundle
            }
        }
        if (friendIsSip) {
            returnBundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
            returnBundle.putString("CONTACT_SUB_TYPE", "SIP")
            // Requires mContact to be loaded, otherwise the !! throws.
            returnBundle.putString("CONTACT_ID", mContact!!.id)
            returnBundle.putString("FRIEND_SIP", "SIP")
            return returnBundle
        }
        return super.getCurrentContactInfo(destination)
    }

    override fun updatePresence() {
        if (isFriend) {
            mContactPresence = null
            // The presence resets to null when the contact or its presence is missing, so a stale
            // value is not kept.
            if (mContact != null && mContact!!.presence != null) mContactPresence = mContact!!.presence
            firePresenterEvent(ContactDisplayPresenter.Events.PRESENCE_UPDATED)
        } else {
            super.updatePresence()
        }
    }

    override fun showImScreenWithData() {
        if (isFriend) {
            // The key is derived from the loaded friend object, not from the FRIEND_KEY argument.
            // The IM conversation type is then computed from that key, and the key becomes the
            // single entry in BUDDY_IDS.
            val friendKey = FriendUtils.getFriendKey(mGenbandFriendDataObject)
            val arguments = Bundle()
            if (isDirectoryContact())
                arguments.putInt("DIRECTORY_LIST_INDEX", directoryListIndex)

            arguments.putInt("CONVERSATION_TYPE", FriendUtils.getImTypeFromNewFriendKey(friendKey!!))
            val buddyIds = ArrayList<String>()
            buddyIds.add(friendKey)
            arguments.putStringArrayList("BUDDY_IDS", buddyIds)
            firePresenterEvent(ContactDisplayPresenter.Events.SHOW_IM_CONVERSATION, arguments)
        } else {
            super.showImScreenWithData()
        }
    }

    override fun shouldDisplayDeleteContactMenu(): Boolean {
        // Does not look at isFriend: non-directory contacts get the delete menu on tablets only.
        return AndroidUtils.Screen.isTablet(context) && !isDirectoryContact()
    }

    override fun shouldDisplayEditContactMenu(): Boolean {
        // Editing is hidden for directory entries and XMPP friends; other friends defer to the
        // base rule.
        return if (isFriend && (isDirectoryContact() || isXmppFriend())) false else super.shouldDisplayEditContactMenu()
    }

    override fun canDisplayFavoriteToggle(): Boolean {
        return if (isFriend) false else super.canDisplayFavoriteToggle()
    }


    override fun handleDeleteContact() {
        if (friendIsSip) {
            handleDeleteBuddy()
        }else if (isFriend) {
            handleDeleteFriend()
        } else {
            super.handleDeleteContact()
        }
    }

    private fun handleDeleteBuddy() {
        // Proceeds only when at least one buddy exists and a contact is loaded. The matching SIP
        // buddy is removed only if the lookup by contact id found one.
        if (BriaGraph.buddies.allBuddies.size > 0 && mContact != null) {
            val buddyToDelete = sipBuddies.getSipBuddyByContactId(mContact!!.id)
            if (buddyToDelete.hasValue) {
                BriaGraph.buddies.removeBuddy(buddyToDelete.value)
            }
            firePresenterEvent(ContactDisplayPresenter.Events.SHOW_INFO_LONG, getString(R.string.tContactDeleted))
            firePresenterEvent(ContactDisplayPresenter.Events.GO_UP)
            Log.i(TAG, "handleDeleteBuddy: successful")
        } else {
            Log.d(TAG, "handleDeleteBuddy: NOT DELETED")
        }
    }

    override val isSendImButtonVisible: Boolean get() {
        if (isFriend) {
            return true
        }
        return super.isSendImButtonVisible
    }

    private fun handleDeleteFriend() {
        // Looks the friend up again by friendKey rather than reusing mGenbandFriendDataObject. The
        // !! throws if no key was supplied.
        val friend = BriaGraph.genbandContactModule!!.getFriendContactByFriendKey(friendKey!!)

        if (friend != null) {
            BriaGraph.genbandContactModule!!.deleteAddrBookEntry(friend)
            firePresenterEvent(ContactDisplayPresenter.Events.SHOW_INFO_LONG, getString(R.string.tContactDeleted))
            firePresenterEvent(ContactDisplayPresenter.Events.GO_UP)
            android.util.Log.i(TAG, "handleDeleteFriend: successful")

        } else
            firePresenterEvent(ContactDisplayPresenter.Events.SHOW_INFO_LONG, getString(R.string.tCannotDeleteContact))
    }

    /**
     * The result value is ignored; any emission fires true. On error, doOnError fires false and
     * the empty error consumer stops the error from propagating. The disposable is kept so
     * onDestroy can cancel it.
     */
    @SuppressLint("RxSubscribeOnError")
    fun calculateIsAlreadyFriend() {
        calculateIsAlreadyFriendDisposable = BriaGraph.genbandContactModule!!
                .calculateIsAlreadyFriend(mGenbandFriendDataObject!!.softphone)
                .doOnError { firePresenterEvent(Events.FIRE_UPDATE_CALCULATE, false) }
                .subscribe(Consumer { x -> firePresenterEvent(Events.FIRE_UPDATE_CALCULATE, true) }, Consumer { })
    }

    /**
     * True only for a directory entry opened through the friend path, since isFriend is required.
     */
    fun canAddFiend() = isFriend && isDirectoryContact()

    override fun onDestroy() {
        // The pending check is cancelled and the observer detached before the base teardown runs.
        dispose(calculateIsAlreadyFriendDisposable)
        BriaGraph.genbandContactModule!!.detachObserver(genbandContactModuleObserver)
        super.onDestroy()
    }

    companion object {
        private var TAG = "GenbandContactDisplayPresenter"
    }

}
