/*
 * WaitingToRegister-status event; all three constructors forward to AccountStatusEvent, so its id
 * is given by the caller or taken from the account status of the SIP or XMPP event.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Xmpp;

/**
 * The SDK reported the account status WaitingToRegister: it will register again after a while.
 */
public class AccountStatusWaitingToRegisterEvent extends AccountStatusEvent {

    public AccountStatusWaitingToRegisterEvent(int id) {
        super(id);
    }

    public AccountStatusWaitingToRegisterEvent(Account.AccountEvents.AccountStatusChangedEvent event) {
        super(event);
    }

    public AccountStatusWaitingToRegisterEvent(Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
        super(event);
    }
}
