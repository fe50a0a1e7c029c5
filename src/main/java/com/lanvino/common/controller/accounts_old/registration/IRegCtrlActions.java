/*
 * The commands for one account's registration: login over a given network type, logout, and abort,
 * which drops the SDK account without waiting.
 */
package com.lanvino.common.controller.accounts_old.registration;

import com.lanvino.common.network.INetworkObserver;

/**
 * What the registration manager asks of one account's registration.
 */
public interface IRegCtrlActions {

    /** Starts registering over the given connection; false when the registration does not take the login now. */
    boolean login(INetworkObserver.ENetworkType eType);

    void logout();

    /** Drops the SDK account without waiting for the unregistration. */
    void abort();
}
