package com.lanvino.common.controller.presence

import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.presence.SipBuddyPresenceController.PresenceSubInfo
import com.rendator.sdk.SipPresenceSubscription
import com.rendator.sdk.pb.Presence

object PresenceControllerCompanion
{
    // Returns every subscription whose remote address is no longer valid, whatever its type.
    fun getSubscriptionsToCancel(
        validRemoteAddresses: Set<SipChatParticipantKey>,
        subscriptions: MutableMap<SipPresenceSubscription, PresenceSubInfo>
    ) : List<MutableMap.MutableEntry<SipPresenceSubscription, PresenceSubInfo>> =
            subscriptions.entries.filter { !validRemoteAddresses.contains(it.component2().mRemoteAddress) }

    // Only outgoing subscriptions (SubscriptionType_Outgoing) count as existing, so a valid address
    // held only by another type is still returned for creation. For example, valid {a, b} with an
    // outgoing subscription to a gives {b}.
    fun getSubscriptionsToCreate(
        validRemoteAddresses: Set<SipChatParticipantKey>,
        subscriptions: MutableMap<SipPresenceSubscription, PresenceSubInfo>
    ) : Set<SipChatParticipantKey> =
        (validRemoteAddresses - subscriptions.values
            .filter { it.mType == Presence.SubscriptionType_Outgoing }
            .map { it.mRemoteAddress }
            .filterNotNull()
            .toSet()).toSet()
}
