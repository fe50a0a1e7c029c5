/*
 * Statechart event with only a caller-chosen id and no data of its own.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.lanvino.common.util.statecharts.Event;

/**
 * The app asks the account to unregister (log out).
 */
public class LogoutEvent extends Event {

    public LogoutEvent(int id) {
        super(id);
    }
}
