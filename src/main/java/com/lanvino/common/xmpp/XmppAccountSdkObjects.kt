/*
 * Holds one account's XMPP SDK account, roster and vCard objects and passes that account's roster
 * and vCard events to shared aggregators. setXmppAccount stores the account and registers two
 * private handlers on its roster and vCard APIs. invalidate clears all three references and
 * unregisters the handlers, while destroy only unregisters them. The handlers tag forwarded events
 * with accountIdentifier and hand them to ThreadExecutors.scheduleWork instead of calling the
 * aggregators inline. Some event kinds are only logged.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.dumpToString
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppApiRoster
import com.rendator.sdk.XmppApiVCard
import com.rendator.sdk.XmppRoster
import com.rendator.sdk.XmppVCard
import com.rendator.sdk.handler.XmppRosterHandler
import com.rendator.sdk.handler.XmppVCardHandler
import com.rendator.sdk.pb.Xmpproster
import com.rendator.sdk.pb.Xmppvcard

/**
 * accountIdentifier tags every forwarded event. The vCard aggregator is used only inside its
 * handler's initializer, so it is not kept as a property.
 */
class XmppAccountSdkObjects(
        val accountIdentifier: String,
        private val xmppRosterEventAggregator: XmppRosterEventAggregator,
        xmppVCardEventAggregator: XmppVCardEventAggregator
) {

    companion object {
        const val TAG = "XmppSdkObjects"
    }

    /**
     * This is null until setXmppAccount runs and null again after invalidate. destroy leaves it
     * set.
     */
    private var mXmppAccount: XmppAccount? = null
    private var mXmppRoster: XmppRoster? = null
    private var mXmppVCard: XmppVCard? = null

    /**
     * A new XmppSdk is built on every read from the three current fields, so it reflects later
     * setter or invalidate calls.
     */
    val xmppSdk: XmppSdk
        get() = XmppSdk(mXmppAccount, mXmppRoster, mXmppVCard)

    /**
     * Unregisters both handlers from the stored account but keeps all references. With no account
     * stored it does nothing.
     */
    fun destroy() {
        getXmppAccount()?.let { xmppAccount ->
            XmppApiRoster.get(xmppAccount)?.removeHandler(xmppRosterHandler)
            XmppApiVCard.get(xmppAccount)?.removeHandler(xmppVCardHandler)
        }
    }

    /**
     * If either API lookup returns null for this account, that handler is not registered.
     */
    fun setXmppAccount(xmppAccount: XmppAccount) {
        mXmppAccount = xmppAccount
        // Register handlers:
        XmppApiRoster.get(xmppAccount)?.addHandler(xmppRosterHandler)
        XmppApiVCard.get(xmppAccount)?.addHandler(xmppVCardHandler)
    }

    fun invalidate() {
        // Roster and vCard are cleared even when no account is stored.
        mXmppRoster = null
        mXmppVCard = null
        // The account is captured in a local before the field is nulled, so the handlers are
        // removed from the same account they were added to.
        getXmppAccount()?.let { xmppAccount ->
            mXmppAccount = null
            // Remove handlers:
            XmppApiRoster.get(xmppAccount)?.removeHandler(xmppRosterHandler)
            XmppApiVCard.get(xmppAccount)?.removeHandler(xmppVCardHandler)
        }
    }

    fun getXmppAccount(): XmppAccount? {
        return mXmppAccount
    }

    fun setXmppRoster(xmppRoster: XmppRoster) {
        mXmppRoster = xmppRoster
    }

    fun getXmppRoster(): XmppRoster? {
        return mXmppRoster
    }

    fun setXmppVCard(xmppVCard: XmppVCard) {
        mXmppVCard = xmppVCard
    }

    fun getXmppVCard(): XmppVCard? {
        return mXmppVCard
    }

    /**
     * Roster callbacks forward to the aggregator inside scheduled work. xmppSdk is read when that
     * work runs, so an invalidate in between gives an XmppSdk built from null fields.
     */
    private val xmppRosterHandler = object : XmppRosterHandler {
        override fun onXmppRosterSubscriptionRequestEvent(xmppRoster: XmppRoster, xmppRosterSubscriptionRequestEvent: Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {
            Log.d(TAG, "onXmppRosterSubscriptionRequestEvent $accountIdentifier")
            ThreadExecutors.scheduleWork {
                xmppRosterEventAggregator.onXmppRosterSubscriptionRequestEvent(accountIdentifier, xmppSdk, xmppRosterSubscriptionRequestEvent)
            }
        }

        override fun onXmppRosterPresenceEvent(xmppRoster: XmppRoster, xmppRosterPresenceEvent: Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent) {
            ThreadExecutors.scheduleWork {
                xmppRosterEventAggregator.onXmppRosterPresenceEvent(accountIdentifier, xmppSdk, xmppRosterPresenceEvent)
            }
        }

        // Unsubscription requests are only logged and never forwarded.
        override fun onXmppRosterUnsubscriptionRequestEvent(xmppRoster: XmppRoster, xmppRosterUnsubscriptionRequestEvent: Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent) {
            Log.e(TAG, "onXmppRosterUnsubscriptionRequestEvent we do not handle this currently.")
        }

        override fun onXmppRosterUpdateEvent(xmppRoster: XmppRoster, xmppRosterUpdateEvent: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent) {
            ThreadExecutors.scheduleWork {
                xmppRosterEventAggregator.onXmppRosterUpdateEvent(accountIdentifier, xmppSdk, xmppRosterUpdateEvent)
            }
        }

        override fun onXmppRosterUpdateFailedEvent(xmppRoster: XmppRoster, xmppRosterUpdateFailedEvent: Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent) {
            Log.e(TAG, "Unexpected onXmppRosterUpdateFailedEvent " + dumpToString(xmppRosterUpdateFailedEvent))
        }

        // Errors are logged, then forwarded without an XmppSdk.
        override fun onXmppRosterErrorEvent(xmppRoster: XmppRoster, xmppRosterErrorEvent: Xmpproster.XmppRosterEvents.XmppRosterErrorEvent) {
            Log.e(TAG, "onXmppRosterErrorEvent " + dumpToString(xmppRosterErrorEvent))
            ThreadExecutors.scheduleWork {
                xmppRosterEventAggregator.onXmppRosterErrorEvent(accountIdentifier, xmppRosterErrorEvent)
            }
        }

    }

    /**
     * Only fetched vCards reach the aggregator. Operation results and errors are only logged.
     */
    private val xmppVCardHandler: XmppVCardHandler = object : XmppVCardHandler {

        override fun onVCardFetched(xmppVCard: XmppVCard, vCardFetchedEvent: Xmppvcard.XmppVCardEvents.VCardFetchedEvent) {
            ThreadExecutors.scheduleWork {
                xmppVCardEventAggregator.onVCardFetched(accountIdentifier, vCardFetchedEvent)
            }
        }

        override fun onVCardOperationResult(xmppVCard: XmppVCard, vCardOperationResultEvent: Xmppvcard.XmppVCardEvents.VCardOperationResultEvent) {
            Log.w(TAG, "onVCardOperationResult we do not currently handle this event " + dumpToString(vCardOperationResultEvent))
        }

        override fun onError(xmppVCard: XmppVCard, errorEvent: Xmppvcard.XmppVCardEvents.ErrorEvent) {
            Log.e(TAG, "onError we do not currently handle this event " + dumpToString(errorEvent))
        }
    }

    /**
     * Pushes a full list of roster items to the aggregator through the same scheduled path the
     * handlers use, tagged with this account.
     */
    fun onRosterState(rosterItems: List<Xmpproster.RosterItem>) {
        Log.d(TAG, "onXmppRosterSubscriptionRequestEvent $accountIdentifier")
        ThreadExecutors.scheduleWork(object : Runnable {
            override fun run() {
                xmppRosterEventAggregator.onRosterState(accountIdentifier, xmppSdk, rosterItems)
            }
        })
    }


}
