/*
 * Three callbacks for an account's push tunnel, each carrying the SDK tunnel handle. Deletion and
 * failure also give the push session id, and failure adds a reason number and a description.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts_old.Account;

/**
 * Told when the push tunnel of an account is created, deleted or fails; handle is the SDK's
 * tunnel handle and the session id that of the push session.
 */
public interface IRegistrationTunnelObserver {

    void onTunnelCreatedForAccount(Account account, int handle);

    void onTunnelDeletedForAccount(Account account, int handle, String sessionId);

    void onTunnelFailureForAccount(Account account, int handle, int reason, String description, String sessionId);
}
