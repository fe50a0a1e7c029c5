/*
 * A read-only view of the accounts, returning those that pass the given filter in a list marked
 * @NonNull.
 */
package com.lanvino.common.controller.accounts_old;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * The accounts, for controllers that only read them.
 */
public interface IAccountsProvider {

    @NonNull
    List<Account> getAccounts(@NonNull IAccountsFilter filter);
}
