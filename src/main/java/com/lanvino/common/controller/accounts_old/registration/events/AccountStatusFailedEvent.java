/*
 * Failed-status event whose constructors only forward to AccountStatusEvent, so its id is either
 * the one given or the account status held by the SIP or XMPP event.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Xmpp;

/**
 * The SDK reported the account status Failed.
 */
public class AccountStatusFailedEvent extends AccountStatusEvent {

    public AccountStatusFailedEvent(int id) {
        super(id);
    }

    public AccountStatusFailedEvent(Account.AccountEvents.AccountStatusChangedEvent event) {
        super(event);
    }

    public AccountStatusFailedEvent(Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
        super(event);
    }
}
