/*
 * Process-wide PublishSubject that relays buddies passed to notifyNewBuddy; subscribers see only
 * buddies sent after they subscribed, with no replay of earlier ones.
 */
package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Emits each XMPP buddy as it is added to a roster. */
object XmppBuddyObservables {

    private val mNewBuddies = PublishSubject.create<XmppBuddy>()

    val observable: Observable<XmppBuddy>
        get() = mNewBuddies

    fun notifyNewBuddy(buddy: XmppBuddy) {
        mNewBuddies.onNext(buddy)
    }
}
