/*
 * Refreshing-status event; all three constructors forward to AccountStatusEvent, which takes the
 * id as given or from the account status of the SIP or XMPP event.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Xmpp;

/**
 * The SDK reported the account status Refreshing.
 */
public class AccountStatusRefreshingEvent extends AccountStatusEvent {

    public AccountStatusRefreshingEvent(int id) {
        super(id);
    }

    public AccountStatusRefreshingEvent(Account.AccountEvents.AccountStatusChangedEvent event) {
        super(event);
    }

    public AccountStatusRefreshingEvent(Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
        super(event);
    }
}
