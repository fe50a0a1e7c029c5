/*
 * Applies XMPP roster SDK events to the shared buddy state held by XmppBuddies. That state is the
 * in-memory map keyed by account and bare JID, the buddy repository, pending buddy requests and
 * the observer list. Roster updates and presence events are queued on the buddies executor, while
 * subscription requests and roster state snapshots run on the calling thread. An update pass
 * handles adds first, then pruning on a full update, then removals, then updates. It ends with one
 * list-updated notification. Presence events only change buddies that are already in the map.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.buddy.XmppBuddyObservables
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest.EBuddyRequestType
import com.lanvino.common.controller.contacts.buddy.XmppBuddies.Companion.LOG_TAG
import com.lanvino.common.controller.contacts.buddy.XmppBuddies.Companion.convertXmppRosterResourceItemsToPresence
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.Log
import com.lanvino.common.util.executeSafe
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppSdk
import com.lanvino.common.xmpp.XmppSubscriptionState
import com.rendator.sdk.pb.Xmpproster.RosterItem
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent

/**
 * Holds no state of its own; every read and write goes through the XmppBuddies instance passed in.
 */
internal class XmppBuddiesRosterObserver(private val buddies: XmppBuddies) : XmppRosterEventAggregator.IObserver {
    override fun onXmppRosterUpdateEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterUpdateEvent) {
        // The whole update is handled as one task submitted to the buddies executor rather than on
        // the caller's thread.
        buddies.executor.executeSafe {


            Log.d(LOG_TAG, "onXmppRosterUpdateEvent - " + accountIdentifier
                    + ", full update: " + evt.fullUpdate
                    + ", added: " + evt.addedCount
                    + ", removed: " + evt.removedCount
                    + ", updated: " + evt.updatedCount)


            // An unknown account aborts the whole event: nothing is added, removed or updated, and
            // no list notification is sent.
            val account = buddies.accounts.getAccount(accountIdentifier)
            if (account == null) {
                Log.w(LOG_TAG, "Account not found: $accountIdentifier")
                return@executeSafe
            }


            //
            // Add or update Jids
            //

            for (i in 0 until evt.addedCount) {

                val added = evt.getAdded(i)
                val item = added.item

                val jid = BareJid.from(item.address)
                if (jid == null) {
                    CrashInDebug.with(LOG_TAG, "Could not create bare jid: " + item.address)
                    continue
                }

                // An existing buddy object is reused, so fields not set below keep their values; a
                // new one is stored under its own key.
                var buddy = buddies.mXmppBuddyMap[XmppChatParticipantKey(account.identifier, jid)]
                if (buddy == null) {
                    buddy = XmppBuddy(XmppChatParticipantKey(account.identifier, jid))
                    buddies.mXmppBuddyMap[buddy.key] = buddy
                }

                buddy.subscription = XmppSubscriptionState.fromSdkValue(item.subscription)
                buddy.imAddress = jid.rawValue
                buddy.displayName = item.displayName
                // Presence is reset on every add: Offline if the user is subscribed to this buddy,
                // otherwise Blocked. Real status comes later from onXmppRosterPresenceEvent.
                buddy.presence = BuddyPresence(
                    if (buddy.userIsSubscribedToThisBuddy()) EPresenceStatus.Offline else EPresenceStatus.Blocked, ""
                )

                // A vCard is requested for any subscription other than None; the ?. call does
                // nothing when xmppVCard is null.
                if (buddy.subscription != XmppSubscriptionState.None) {
                    sdk.xmppVCard?.fetchVCard(jid.rawValue)
                }

                // On a full update, per-buddy new notifications are suppressed; observers only get
                // the single list-updated notification at the end.
                if (!evt.fullUpdate) {
                    XmppBuddyObservables.notifyNewBuddy(buddy)
                }

                Log.inDebug(LOG_TAG, "onXmppRosterUpdateEvent - added " + jid + ", subscription: " + buddy.subscription)
            }

            // Execute state cleanup methods after roster full update
            if (evt.fullUpdate) {

                // Keys are rebuilt from the same added list, dropping addresses that fail to parse
                // just as the loop above skipped them. The in-memory prune runs before the local
                // database prune.
                val jids = evt.addedList.mapNotNull { BareJid.from(it.item.address) }
                val keys = jids.map { jid -> XmppChatParticipantKey(account.identifier, jid) }

                buddies.pruneInMemoryMap(account, keys)
                buddies.pruneLocalXmppDb(account)
            }

            for (i in 0 until evt.removedCount) {
                val removed = evt.getRemoved(i)
                val jid = BareJid.from(removed.address)
                Log.inDebug(LOG_TAG, "onXmppRosterUpdateEvent - removing " + jid!!)

                val key = XmppChatParticipantKey(account.identifier, jid)

                // Removing a key that is not in the map is only logged; the repository delete
                // still runs for it.
                val removedFromRoster = buddies.mXmppBuddyMap.remove(key)

                if (removedFromRoster == null) {
                    Log.e(LOG_TAG, "onXmppRosterUpdateEvent - unexpected case, $key NOT in buddy list, could be a local delete")
                }

                buddies.mXmppBuddyRepository.deleteBuddy(key)
            }

            //
            // Update in Memory Set of Buddies
            //

            for (i in 0 until evt.updatedCount) {

                val updated = evt.getUpdated(i)
                val item = updated.item

                // Null or empty addresses are skipped silently, before BareJid.from would report
                // them through CrashInDebug.
                if (item.address.isNullOrEmpty()) {
                    continue
                }

                val jid = BareJid.from(item.address)
                if (jid == null) {
                    CrashInDebug.with(LOG_TAG, "Could not create bare jid: " + item.address)
                    continue
                }

                val subscription = XmppSubscriptionState.fromSdkValue(item.subscription)

                val buddy = buddies.mXmppBuddyMap[XmppChatParticipantKey(account.identifier, jid)]
                // An update for a buddy not in the map creates no entry; only the vCard fetch
                // below still happens.
                if (buddy != null) {

                    buddy.subscription = subscription
                    buddy.displayName = item.displayName
                    // Presence is forced to Blocked only when the new subscription no longer lets
                    // the user see this buddy; otherwise the current presence is kept.
                    if (!buddy.userIsSubscribedToThisBuddy()) {
                        buddy.presence = BuddyPresence(EPresenceStatus.Blocked, "")
                    }
                }

                if (subscription != XmppSubscriptionState.None) {
                    sdk.xmppVCard?.fetchVCard(jid.rawValue)
                }

                Log.inDebug(LOG_TAG, "onXmppRosterUpdateEvent - updated " + jid + ", subsription: " + subscription)
            }

            // Sent once after all three loops, whether or not this was a full update.
            buddies.mObservable.notifyObservers(XmppBuddyListUpdatedNotification)
        }
    }

    override fun onXmppRosterPresenceEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterPresenceEvent) {
        buddies.executor.executeSafe {


            val rosterItem = evt.rosterItem
            val remoteAddress = ImpsUtils.getRemoteAddress(rosterItem.address)
            var status = EPresenceStatus.Offline
            var note = ""
            // A composite canned presence takes precedence over aggregating the individual
            // resources.
            if (evt.compositeCannedPresence != null) {
                val compositeCannedPresence = evt.compositeCannedPresence
                status = ImpsUtils.getXmppUIPresenceStatusFromSDKCannedStatus(compositeCannedPresence.status)
                note = compositeCannedPresence.note
                Log.d(LOG_TAG, "onXmppRosterPresenceEvent - acc:$accountIdentifier jid:$remoteAddress ${compositeCannedPresence.status} $status $note")
            } else {
                Log.d(LOG_TAG, "jid: $remoteAddress , res: ${evt.resource}, resCount: ${rosterItem.resourceCount}")
                // Without a canned presence, status and note are derived from all of the roster
                // item's resources together.
                val (first, second) = convertXmppRosterResourceItemsToPresence(rosterItem.resourceList)
                status = first
                note = second
            }

            // AppearOffline is shown to the UI as plain Offline.
            if (status == EPresenceStatus.AppearOffline) {
                status = EPresenceStatus.Offline
            }
            val jid = BareJid.from(remoteAddress)
            if (jid == null) {
                CrashInDebug.with(LOG_TAG, "Failed to create BareJid: $remoteAddress")
                return@executeSafe
            }
            // Unlike the update path, the key uses accountIdentifier directly, with no account
            // lookup.
            val buddy = buddies.mXmppBuddyMap[XmppChatParticipantKey(accountIdentifier, jid)]

            // Presence for a buddy that is not in the list is ignored
            if (buddy != null) {
                buddy.presence = BuddyPresence(status, note)
                // Only the per-buddy presence callback fires, not a full list-updated
                // notification.
                buddies.mObservable.notifyObservers(INotificationAction<XmppBuddies.IObserver> { observer -> observer.onBuddyPresenceChanged(buddy) })
            }
        }
    }

    override fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterSubscriptionRequestEvent) {
        // Runs on the calling thread, not on the buddies executor.
        Log.d(LOG_TAG, "onXmppRosterSubscriptionRequestEvent " + evt.address)

        val jid = BareJid.from(evt.address)
        if (jid == null) {
            CrashInDebug.with(LOG_TAG, "Could not create bare jid from:" + evt.address)
            return
        }

        val buddyAid = jid.rawValue
        val account = buddies.accounts.getAccount(accountIdentifier)
        if (account == null) {
            CrashInDebug.with(LOG_TAG, "Account not found for: $accountIdentifier")
            return
        }
        val myAid = account.nickname

        // A buddy missing from the map is built only for this request and is not added to
        // mXmppBuddyMap, so its display name is never filled in from the roster here.
        var buddy = buddies.mXmppBuddyMap[XmppChatParticipantKey(account.identifier, jid)]
        if (buddy == null) {

            buddy = XmppBuddy(XmppChatParticipantKey(account.identifier, jid))
            buddy.imAddress = buddyAid
        }

        // A default Blocked presence is set only when none exists, so a known buddy's current
        // presence is left alone.
        if (buddy.presence == null) {
            buddy.presence = BuddyPresence(EPresenceStatus.Blocked, "")
        }

        val displayName = buddy.displayName
        // The request records the buddy's JID, its display name, and the account nickname as the
        // local side.
        val request = BuddyRequest(buddyAid, displayName, myAid, EBuddyRequestType.Xmpp, true)
        buddies.buddyRequests.addNewBuddyRequest(request, true)

        buddies.mObservable.notifyObservers(XmppBuddyListUpdatedNotification)
    }

    /**
     * Full roster snapshots go straight to updateBuddyList on the calling thread.
     */
    override fun onRosterState(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<RosterItem>) {
        Log.d(LOG_TAG, "onRosterState")
        buddies.updateBuddyList(accountIdentifier, sdk, rosterItems)
    }
}
