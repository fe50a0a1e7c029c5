package com.lanvino.voip.ui.main.contacts

import android.os.Bundle

import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.xmpp.BareJid
import com.lanvino.voip.R

class ChooseNumberOfXmppBuddyPresenter : AbstractPresenter() {

    private val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies
    private val crashlytics: ICrashlytics
        get() = BriaGraph.crashlytics
    private val coordinatedEventAggregatorPublishSide: ICoordinatedEventAggregatorPublishSide
        get() = BriaGraph.coordinatedEventAggregatorPublishSide
    /**
     * Placeholder key used until init succeeds; it is not meant to match a real buddy.
     */
    var buddyKey: XmppChatParticipantKey = XmppChatParticipantKey("invalid account", BareJid.from("a@b.c")!!)
    var numbers = emptyList<String>()

    /**
     * Returns false when the key is null, matches no buddy, or the buddy has no numbers; buddyKey
     * and numbers are set only when a buddy is found.
     */
    fun init(buddyKey: XmppChatParticipantKey?): Boolean {
        if (buddyKey == null) {
            crashlytics.logContextInfo(TAG, "xmppChatParticipantKey is null")
            return false
        }
        val buddy = xmppBuddies.allBuddies
                .firstOrNull {
                    it.key == buddyKey
                }
        if (buddy == null) {
            crashlytics.logContextInfo(TAG, "buddy not found, key: $buddyKey")
            return false
        }
        this.buddyKey = buddyKey
        numbers = getNumbers(buddy)
        // With no numbers a toast event is posted for the user, and false is still returned, so
        // callers should not show a picker.
        if (numbers.isEmpty()) {
            crashlytics.logContextInfo(TAG, "no numbers for buddy")
            Bundle().run {
                putString("SHOW_TOAST_KEY", getString(R.string.tBuddyHasNoNumbers))
                coordinatedEventAggregatorPublishSide.sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, this)
            }
            return false
        }
        return true
    }



    companion object {
        const val TAG = "ChooseNumberOfXmppBuddyPresenter"

        /**
         * Phone-list numbers come first, then the vCard softphone if not blank, e.g. two phones
         * plus a softphone give three entries. Duplicates are not removed.
         */
        fun getNumbers(buddy: XmppBuddy): List<String> {
            val numbers = mutableListOf<String>()
            buddy.vCard?.let {
                it.phoneList?.let {
                    numbers.addAll(it.map { it.number })
                }
            }
            val vSoftphone = buddy.vCard?.softphone
            if (vSoftphone?.isNotBlank() == true) {
                numbers.add(vSoftphone)
            }
            return numbers
        }
    }
}
