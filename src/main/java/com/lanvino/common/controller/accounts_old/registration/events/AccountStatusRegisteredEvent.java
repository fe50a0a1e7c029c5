/*
 * Registered-status event that adds nothing to AccountStatusEvent; the id comes from the caller or
 * from the account status in the SIP or XMPP event.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Xmpp;

/**
 * The SDK reported the account status Registered.
 */
public class AccountStatusRegisteredEvent extends AccountStatusEvent {

    public AccountStatusRegisteredEvent(int id) {
        super(id);
    }

    public AccountStatusRegisteredEvent(Account.AccountEvents.AccountStatusChangedEvent event) {
        super(event);
    }

    public AccountStatusRegisteredEvent(Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
        super(event);
    }
}
