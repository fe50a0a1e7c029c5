/*
 * Unregistered-status event with no state of its own; its id is either passed in directly or read
 * from the account status of the SIP or XMPP event.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Xmpp;

/**
 * The SDK reported the account status Unregistered.
 */
public class AccountStatusUnregisteredEvent extends AccountStatusEvent {

    public AccountStatusUnregisteredEvent(int id) {
        super(id);
    }

    public AccountStatusUnregisteredEvent(Account.AccountEvents.AccountStatusChangedEvent event) {
        super(event);
    }

    public AccountStatusUnregisteredEvent(Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
        super(event);
    }
}
