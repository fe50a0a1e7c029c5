/*
 * Statechart event that has only the id the caller chooses and carries no data.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.lanvino.common.util.statecharts.Event;

/**
 * The app asks the account to register (log in).
 */
public class LoginEvent extends Event {

    public LoginEvent(int id) {
        super(id);
    }
}
