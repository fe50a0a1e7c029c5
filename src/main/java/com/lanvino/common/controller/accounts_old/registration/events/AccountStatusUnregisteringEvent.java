/*
 * Unregistering-status event that only forwards its constructors to AccountStatusEvent; the id is
 * the one given or the account status carried by the SIP or XMPP event.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Xmpp;

/**
 * The SDK reported the account status Unregistering.
 */
public class AccountStatusUnregisteringEvent extends AccountStatusEvent {

    public AccountStatusUnregisteringEvent(int id) {
        super(id);
    }

    public AccountStatusUnregisteringEvent(Account.AccountEvents.AccountStatusChangedEvent event) {
        super(event);
    }

    public AccountStatusUnregisteringEvent(Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
        super(event);
    }
}
