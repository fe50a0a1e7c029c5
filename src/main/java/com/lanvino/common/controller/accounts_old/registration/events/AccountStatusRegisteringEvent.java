/*
 * Registering-status event; each of its constructors forwards to AccountStatusEvent, so the id is
 * the one given or the SIP or XMPP event's account status.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Xmpp;

/**
 * The SDK reported the account status Registering.
 */
public class AccountStatusRegisteringEvent extends AccountStatusEvent {

    public AccountStatusRegisteringEvent(int id) {
        super(id);
    }

    public AccountStatusRegisteringEvent(Account.AccountEvents.AccountStatusChangedEvent event) {
        super(event);
    }

    public AccountStatusRegisteringEvent(Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
        super(event);
    }
}
