/*
 * Merges the SIP and XMPP buddy stores into one view: allBuddies joins both lists, lookups and
 * removals go to the store that matches the buddy's type, and events from both stores are passed
 * on to this class's own observers. List updates from either store go through
 * buddyListChangedSubject and are debounced, so a burst yields one onBuddyListUpdated, while
 * presence changes are sent on right away. The constructor attaches to both stores and starts the
 * debounced subscription, and shutdown undoes both. An instance can't be restarted, since the
 * subscription is made only in init.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.chatroom.userAtDomain
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.xmpp.BareJid
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.TimeUnit

class Buddies(private val accounts: IAccounts,
              private val sipBuddies: SipBuddies,
              private val xmppBuddies: XmppBuddies) {

    companion object {
        private const val TAG = "Buddies"
    }

    private val mObservable = SyncObservableDelegate<IObserver>()
    private val mSubscriptions = CompositeDisposable()
    /**
     * Each value pushed here is a bare tick; subscribeOnBuddyListChanged turns these ticks into
     * debounced observer notifications.
     */
    internal val buddyListChangedSubject: Subject<Any> = PublishSubject.create()

    /**
     * Detaches from both stores and disposes the debounced subscription, so pending or later list
     * ticks no longer reach observers; nothing subscribes again afterwards.
     */
    fun shutdown() {
        sipBuddies.observable.detachObserver(mSipBuddiesObserver)
        xmppBuddies.observable.detachObserver(mXmppBuddiesObserver)
        mSubscriptions.dispose()
    }

    val observable: IObservable<IObserver>
        get() = mObservable

    private fun fireOnBuddyListUpdated() {
        Log.inDebug(TAG, "fireOnBuddyListUpdated: internally")
        buddyListChangedSubject.onNext(Any())
    }

    private fun subscribeOnBuddyListChanged() {
        // debounce holds each tick until 300 ms pass with no newer one, so ticks at 0, 100 and 250
        // ms produce a single notification at 550 ms.
        buddyListChangedSubject
                .debounce(300, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .subscribe(object : Observer<Any> {
                    override fun onSubscribe(d: Disposable) {
                        // Kept so that shutdown can cancel this subscription.
                        mSubscriptions.add(d)
                    }

                    override fun onNext(o: Any) {
                        Log.d(TAG, "fireOnBuddyListUpdated: ")
                        mObservable.notifyObservers { observer -> observer.onBuddyListUpdated() }
                    }

                    override fun onError(e: Throwable) {}
                    override fun onComplete() {}
                })
    }

    /**
     * Not routed through the subject, so presence changes reach observers at once and are never
     * merged.
     */
    private fun fireOnBuddyPresenceChanged(buddy: Buddy) {
        mObservable.notifyObservers { observer: IObserver -> observer.onBuddyPresenceChanged(buddy) }
    }

    // buddy list listener
    private val mSipBuddiesObserver = @Suppress("UNCHECKED_CAST") object : SipBuddies.IObserver {
        override fun onBuddyListUpdated() {
            fireOnBuddyListUpdated()
        }

        override fun onBuddyPresenceChanged(buddy: SipBuddy) {
            fireOnBuddyPresenceChanged(buddy)
        }
    }

    // buddy list listener
    private val mXmppBuddiesObserver = @Suppress("UNCHECKED_CAST") object : XmppBuddies.IObserver {
        override fun onBuddyListUpdated() {
            fireOnBuddyListUpdated()
        }

        override fun onBuddyPresenceChanged(buddy: XmppBuddy) {
            fireOnBuddyPresenceChanged(buddy)
        }
    }

    interface IObserver {
        /**
         * No parameters indicating that something changes
         * in all added buddies. Observers need to just call
         * allBuddies to get the actual new values.
         */
        fun onBuddyListUpdated()
        fun onBuddyPresenceChanged(buddy: Buddy)
    }

    /**
     * Property initializers and init blocks run in declaration order, so the two observer fields
     * above are already set when they are attached here.
     */
    init {
        sipBuddies.observable.attachWeakObserver(mSipBuddiesObserver)
        xmppBuddies.observable.attachWeakObserver(mXmppBuddiesObserver)
        subscribeOnBuddyListChanged()
    }

    /**
     * XMPP buddies come first, then SIP; a new combined collection is built on each read.
     */
    val allBuddies: Collection<Buddy>
        get() = xmppBuddies.allBuddies + sipBuddies.allBuddies
    /**
     * Returns null when the key's type is unknown, when no matching account exists, or when the
     * address can't be parsed.
     */
    fun getBuddyByNewKey(newBuddyKey: String): Buddy? {
        var result: Buddy? = null
        val buddyClass = BuddyKeyUtils.getBuddyClassFromBuddyKey(newBuddyKey)
        if (buddyClass == XmppBuddy::class.java) {
            val accountFromBuddyKey = BuddyKeyUtils.getAccountFromNewBuddyKey(newBuddyKey)
            // An XMPP key names its account by user@domain text, so the matching XMPP account is
            // searched for and its identifier is paired with the bare JID to build the lookup key;
            // SIP keys need no account.
            val account = accounts.getAccounts().filter { it.getType() == EAccountType.Xmpp }.firstOrNull { account ->
                account.userAtDomain == accountFromBuddyKey
            }
            if (account != null) {
                val imAdress = BuddyKeyUtils.getImAdressFromNewBuddyKey(newBuddyKey)
                val bareJid = BareJid.from(imAdress)
                if (bareJid != null) {
                    result = xmppBuddies.getBuddy(XmppChatParticipantKey(account.getIdentifier(), bareJid))
                } else {
                    CrashInDebug.with(TAG, "Could not create bare jid for: $imAdress")
                }
            } else {
                Log.w(TAG, "Could not find account for: $accountFromBuddyKey")
            }
        } else if (buddyClass == SipBuddy::class.java) {
            val imAdress = BuddyKeyUtils.getImAdressFromNewBuddyKey(newBuddyKey)
            val sipKey = SipChatParticipantKey.tryCreateFromString(imAdress)
            if (sipKey != null) {
                result = sipBuddies.getBuddy(sipKey)
            } else {
                CrashInDebug.with(TAG, "Could not create sip key for: $imAdress")
            }
        } else {
            CrashInDebug.with(TAG, "Unknown buddy type: $buddyClass key: $newBuddyKey")
        }
        return result
    }

    /**
     * Dispatches on the runtime type; any other Buddy subtype is reported and nothing is removed.
     */
    fun removeBuddy(buddy: Buddy){
        if(buddy is XmppBuddy)
            xmppBuddies.removeBuddy(buddy)
        else if(buddy is SipBuddy)
            sipBuddies.removeBuddy(buddy)
        else CrashInDebug.with(TAG, "Buddy: $buddy")
    }
}
