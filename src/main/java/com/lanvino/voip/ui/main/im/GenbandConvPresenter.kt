/*
 * Runs a conversation with a Genband contact. It resolves the remote party from the friend list by
 * participant key, or falls back to the directory contact at an index the screen supplies. It
 * takes the action-bar icon and subtitle from that friend's presence, and it dials the friend's
 * softphone address through the phone controller. The observer is attached in onCreate and
 * detached in onDestroy; while attached, a presence change of any participant fires
 * UPDATE_ACTION_BAR. setDirectoryIndex must run before the friend is looked up for the directory
 * fallback to pick the intended entry.
 */
package com.lanvino.voip.ui.main.im

import android.graphics.drawable.Drawable
import android.text.TextUtils
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandObserverAdapter
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.Log
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.voip.R

class GenbandConvPresenter : ConvPresenter() {

    override val TAG = "GenbandConvPresenter"
    /**
     * Position in the directory list, used only when the participant key matches no known friend;
     * it stays 0 until setDirectoryIndex is called.
     */
    private var directory_list_index: Int = 0

    /**
     * These getters read BriaGraph on every access instead of caching the instance.
     */
    private val accounts: IAccounts
        get() {
            return BriaGraph.accounts
        }

    private val phoneCtrl: PhoneController
        get() {
            return BriaGraph.phoneCtrl
        }

    private val genbandContactModule: GenbandContactModule?
        get() {
            return BriaGraph.genbandContactModule
        }

    private val mGenbandObserverAdapter = object : GenbandObserverAdapter() {
        override fun onFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject?) {
            // Presence updates for friends who are not in this created conversation are ignored,
            // so unrelated contacts cause no refresh.
            if (genbandFriendDataObject != null && conversationData.isCreated()
                && conversationData.getParticipantsSet().containsRemoteAddress(genbandFriendDataObject.getSoftphone())
            ) {
                firePresenterEvent(ConvPresenter.Events.UPDATE_ACTION_BAR)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        genbandContactModule!!.attachWeakObserver(mGenbandObserverAdapter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the attach in onCreate, so the adapter stops receiving presence callbacks
        // after destruction.
        genbandContactModule!!.detachObserver(mGenbandObserverAdapter)
    }

    override val presenceIcon: Drawable get() {
        // SMS conversations always show the SMS icon, whatever the friend's presence.
        if (conversationData.isSmsType()) {
            return resources.getDrawable(R.drawable.im_sms_icon)
        }

        val icon = conversationFriend?.presence?.status?.getIcon(context)
        // Falls back to the base icon when the friend, presence, status or status icon is missing.
        return icon ?: super.presenceIcon
    }

    override val subtitleText: String get() {
    	// SMS conversations, and friends without presence, get an empty subtitle.
    	if (!conversationData.isSmsType() && conversationFriend?.presence != null) {
            return conversationFriend!!.presence.getPresenceNote(context)
        }
        Log.i(TAG, "Presence status is  null")
        return ""
    }

    override fun canCall(): Boolean {
        val accountList: List<Account> = accounts.getAccounts(AccountsFilter.ACTIVE_SIP)

        // Calling needs a created conversation, at least one active SIP account, and a SIP or SMS
        // conversation; any other conversation type cannot call.
        return (conversationData.isCreated() && accountList != null && !accountList.isEmpty() && (conversationData.isSipType() || conversationData.isSmsType()))
    }

    override fun callSipNumber() {
        if (conversationFriend != null) {
            val to = conversationFriend?.getSoftphone()
            val displayName = conversationFriend?.getDisplayName()
            val title = conversationFriend?.getNickName()
            // The nickname may be null, but no call is placed without both a softphone address and
            // a display name.
            if (to != null && displayName != null) {
                BIAnalytics.get().reportUIClick("dial-from-IM")
                // On failure, the controller's last error is passed to the view as ON_IM_ERROR.
                if (!phoneCtrl.call(to, displayName, title, CallData.ECallType.Generic)) {
                    val error = phoneCtrl.getLastError()
                    firePresenterEvent(ConvPresenter.Events.ON_IM_ERROR, error)
                }
            }
        }
    }

    /**
     * Recomputed on every read, so each access repeats the friend lookup and may return a
     * different object.
     */
    private val conversationFriend: GenbandFriendDataObject?
        get() {

        val participantKey = conversationData.getParticipantKey()

        // A null or empty key returns null without consulting the directory.
        if (TextUtils.isEmpty(participantKey)) return null

        var friend = FriendUtils.getFriendByKey(participantKey)

        if (friend != null)
            return friend

            // Not a known friend: fall back to the directory contact at the index set by the screen
            try {
                // Returns null if the module is absent; an index past the end of the directory
                // throws IndexOutOfBoundsException, handled below as null.
                return BriaGraph.genbandContactModule?.getDirectoryContactByIndexPosition(directory_list_index)
            } catch (e: IndexOutOfBoundsException) {
                android.util.Log.i(TAG, "getConversationFriend: faild to get friend");
                e.printStackTrace()
                return null
            }
        }

    internal fun setDirectoryIndex(index: Int) {
        directory_list_index = index
    }
}
