/*
 * Base of the statechart events made from the SDK's SIP and XMPP account status changes. Each
 * constructor hands Event one integer id: given directly, or read from the event's account status.
 * A SIP and an XMPP change with the same status therefore give events with the same id.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.lanvino.common.util.statecharts.Event;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Xmpp;

/**
 * An account status the SDK reported, as a statechart event. Made from an SDK event, its id is
 * the SDK's account status (1 Registered, 2 Failure, 3 Unregistered, 4 Registering,
 * 5 Unregistering, 6 WaitingToRegister, 7 Refreshing), so it triggers the transitions built with
 * that status.
 */
abstract class AccountStatusEvent extends Event {

    AccountStatusEvent(int id) {
        super(id);
    }

    AccountStatusEvent(Account.AccountEvents.AccountStatusChangedEvent event) {
        super(event.getAccountStatus());
    }

    AccountStatusEvent(Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
        super(event.getAccountStatus());
    }
}
